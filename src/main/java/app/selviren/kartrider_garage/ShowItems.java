/*
 * Loads a rider's garage page, picks out three representative items and two emblems, and shows
 * their images, names, remaining-time counts and ratings. onCreate starts ItemsTask and then looks
 * up the views. onPreExecute resets the shared fields. doInBackground scrapes the page with Jsoup
 * and downloads each image over HTTPS into the bitmap and text fields. onPostExecute copies those
 * fields into the views on the main thread. makeDialog lets the background pass report errors: it
 * posts the alert to the main looper.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fsn.cauly.CaulyAdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows three representative items and two emblems scraped from the rider's garage page. The
 * fields carry results from the background task to the UI thread.
 */
public class ShowItems extends AppCompatActivity {

    /**
     * Each request appends the URL-encoded GarageActivity.nickname to one of these two bases;
     * GarageActivity.accountType picks which.
     */
    private String url = "https://kart.nexon.com/Garage/Main?strRiderID=";
    private String url_NAVER = "https://kart.nexon.game.naver.com/Garage/Main?strRiderID=";
    private ItemsTask asyncTask;
    /**
     * Raw src attributes of the item images; onPreExecute replaces this list before each run.
     */
    List<String> images = new ArrayList<>();
    /**
     * Raw src attributes of the emblem images; only the first two are downloaded.
     */
    List<String> emImage = new ArrayList<>();
    ProgressDialog mDialog;
    CaulyAdView adView;
    /**
     * doInBackground writes these and onPostExecute reads them. A null value leaves the matching
     * ImageView empty.
     */
    public Bitmap bitmap1, bitmap2, bitmap3, emBit1, emBit2;
    public URL img1, img2, img3, em1, em2;
    public ImageView image1, image2, image3, emImg1, emImg2;
    public TextView item1, item2, item3, emb1, emb2, count1, count2, count3, rating1, rating2;
    /**
     * In this declaration only textEmblem2 and textRating2 get an initial ""; the rest stay null
     * until onPreExecute sets them all to "", and onPostExecute relies on that because it calls
     * equals on each.
     */
    public String textItem1, textItem2, textItem3, textEmblem1, textEmblem2 = "", textCount1, textCount2, textCount3, textRating1, textRating2 = "";
    /**
     * Scraped item names and date strings, indexed by position in the page's selector results.
     */
    List<String> item = new ArrayList<>();
    List<String> count = new ArrayList<>();
    /**
     * Scraped emblem names and rating texts; like emImage, these are not reset in onPreExecute.
     */
    List<String> emblem = new ArrayList<>();
    List<String> rating = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.typical_item);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = findViewById(R.id.ad_banner);

        // The task starts before the views below are looked up. This works because onPostExecute
        // runs on the main thread only after onCreate has returned and assigned every view.
        asyncTask = new ItemsTask();
        asyncTask.execute();

        image1 = findViewById(R.id.itemImage);
        // Clears the image slots so nothing shows until onPostExecute fills them.
        image1.setImageBitmap(null);
        image2 = findViewById(R.id.itemImage2);
        image2.setImageBitmap(null);
        image3 = findViewById(R.id.itemImage3);
        image3.setImageBitmap(null);

        item1 = findViewById(R.id.itemName);
        // Placeholder texts shown while loading; onPostExecute always replaces them with either
        // scraped text or a fallback.
        item1.setText("없음");
        item2 = findViewById(R.id.itemName2);
        item2.setText("없음");
        item3 = findViewById(R.id.itemName3);
        item3.setText("없음");

        count1 = findViewById(R.id.itemCount);
        count1.setText("없음");
        count2 = findViewById(R.id.itemCount2);
        count2.setText("없음");
        count3 = findViewById(R.id.itemCount3);
        count3.setText("없음");

        emImg1 = findViewById(R.id.emblemImage);
        emImg2 = findViewById(R.id.emblemImage2);

        emb1 = findViewById(R.id.emblemName);
        emb2 = findViewById(R.id.emblemName2);


        rating1 = findViewById(R.id.emblemRating);
        rating2 = findViewById(R.id.emblemRating2);
    }

    /**
     * Builds a non-cancelable alert with a single OK button and no click action. Because showing
     * is posted to the main looper, the method can be called from doInBackground as well as from
     * the UI thread.
     */
    public void makeDialog(String title, String msg) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setCancelable(false); // 창 밖 터치로 취소 불가능, 버튼 클릭으로만 제어
        alert.setPositiveButton("확인", null);

        // The Builder may be created on the worker thread, but show() has to run on the main
        // thread, so it is queued there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() { // 다이얼로그 생성 후 메인 스레드에서 띄우기
            public void run() {
                alert.show();
            }
        });
    }

    /**
     * Fetches the garage page twice, once for items and once for emblems. Each pass has its own
     * try, so a failure in the item pass does not stop the emblem pass. The Bitmap result is
     * always null; onPostExecute reads the fields instead.
     */
    public class ItemsTask extends AsyncTask<String, Void, Bitmap> {
        public Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            // The dialog is non-cancelable and stays up until onPostExecute dismisses it, so the
            // user waits for the whole fetch.
            mDialog = new ProgressDialog(ShowItems.this);
            mDialog.setMessage("아이템을 가져오는 중...");
            mDialog.setCancelable(false);
            mDialog.show();

            super.onPreExecute();

            // A fresh list per run keeps entries from an earlier execution from shifting the fixed
            // indices used below.
            images = new ArrayList<>();
            item = new ArrayList<>();
            count = new ArrayList<>();
            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            emBit1 = null;
            emBit2 = null;
            textItem1 = "";
            textItem2 = "";
            textItem3 = "";
            textEmblem1 = "";
            textEmblem2 = "";
            textCount1 = "";
            textCount2 = "";
            textCount3 = "";
            textRating1 = "";
            textRating2 = "";
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // If accountType is neither value, doc stays null and the first select throws; the
            // generic catch logs it without a dialog.
            Document doc = null;

            try {
                if (GarageActivity.accountType.equals("NEXON"))
                    doc = Jsoup.connect(url + URLEncoder.encode(GarageActivity.nickname, "UTF-8")).timeout(5 * 1000).get();
                else if (GarageActivity.accountType.equals("NAVER"))
                    doc = Jsoup.connect(url_NAVER + URLEncoder.encode(GarageActivity.nickname, "UTF-8")).timeout(5 * 1000).get();

                // Gathers every item image src in page order; only entries 0, 2 and 4 are
                // downloaded below.
                Elements img = doc.select("div#Item span.ImgItem img");
                for (Element e : img) {
                    images.add(e.attr("src"));
                }

                // Uses indices 0, 2 and 4, so each odd entry is skipped. Example: with 5 srcs,
                // entries 0, 2 and 4 become bitmap1 to bitmap3; with 3, bitmap3 stays null.
                if (images.size() > 0) {
                    if (images.get(0).length() != 0) {
                        img1 = new URL(images.get(0));
                        // The cast requires an https src; any other URL type throws
                        // ClassCastException, which only the generic catch handles.
                        HttpsURLConnection connection = (HttpsURLConnection) img1.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                        connection.connect();

                        // A non-200 response leaves the bitmap null, so that slot shows no image.
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpsURLConnection.HTTP_OK) { // 정상 연결
                            InputStream is = connection.getInputStream();
                            bitmap1 = BitmapFactory.decodeStream(is);
                        } else {
                            bitmap1 = null;
                        }
                        connection.disconnect();
                    }

                    if (images.size() > 2) {
                        if (images.get(2).length() != 0) {
                            img2 = new URL(images.get(2));
                            HttpsURLConnection connection = (HttpsURLConnection) img2.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.setDoOutput(false);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpsURLConnection.HTTP_OK) { // 정상 연결
                                InputStream is = connection.getInputStream();
                                bitmap2 = BitmapFactory.decodeStream(is);
                            } else {
                                bitmap2 = null;
                            }
                            connection.disconnect();
                        }
                    }

                    if (images.size() > 4) {
                        if (images.get(4).length() != 0) {
                            img3 = new URL(images.get(4));
                            HttpsURLConnection connection = (HttpsURLConnection) img3.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.setDoOutput(false);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpsURLConnection.HTTP_OK) { // 정상 연결
                                InputStream is = connection.getInputStream();
                                bitmap3 = BitmapFactory.decodeStream(is);
                            } else {
                                bitmap3 = null;
                            }
                            connection.disconnect();
                        }
                    }
                }

                // Item names in page order; the first three fill textItem1 to textItem3.
                Elements txtItem = doc.select("div#Item span.TxtItem");
                for (Element e : txtItem) {
                    item.add(e.text());
                }

                // With fewer than three names, get throws IndexOutOfBoundsException. Example: two
                // names set textItem1 and textItem2, then get(2) throws, so textItem3 and every
                // count stay "" and the error_no_item dialog appears.
                textItem1 = item.get(0);
                textItem2 = item.get(1);
                textItem3 = item.get(2);

                // Removes the literal "남음" from each date text before storing it.
                Elements txtDate = doc.select("div#Item span.TxtItemDate");
                for (Element e : txtDate) {
                    count.add(e.text().replace("남음", ""));
                }

                // Takes entries 1, 3 and 5. Example: six date spans give the 2nd, 4th and 6th
                // texts. Fewer than six throws IndexOutOfBoundsException, and only the counts
                // already assigned are kept.
                textCount1 = count.get(1);
                textCount2 = count.get(3);
                textCount3 = count.get(5);

            } catch (IndexOutOfBoundsException e) {
                // makeDialog posts to the main looper, so calling it from this worker thread is
                // allowed.
                makeDialog(getString(R.string.error_text), getString(R.string.error_no_item));
                e.printStackTrace();
            } catch (IOException e) {
                // Covers Jsoup timeouts (5 seconds) and image download failures in the item pass.
                makeDialog(getString(R.string.error_text), getString(R.string.error_network));
                e.printStackTrace();
            } catch (Exception e) {
                // Any other failure is only logged, and the fields keep whatever was set before
                // it.
                e.printStackTrace();
            }

            // A separate try means the emblem pass runs even when the item pass failed; it fetches
            // the page again.
            try {

                if (GarageActivity.accountType.equals("NEXON"))
                    doc = Jsoup.connect(url + URLEncoder.encode(GarageActivity.nickname, "UTF-8")).timeout(5 * 1000).get();
                else if (GarageActivity.accountType.equals("NAVER"))
                    doc = Jsoup.connect(url_NAVER + URLEncoder.encode(GarageActivity.nickname, "UTF-8")).timeout(5 * 1000).get();


                // Emblem image srcs in page order; index 0 feeds emBit1 and index 1 feeds emBit2.
                Elements emImg = doc.select("div#Emblem ul > li > span > a > img");
                for (Element e : emImg) {
                    emImage.add(e.attr("src"));
                }

                if (emImage.size() > 0) {
                    if (emImage.get(0).length() != 0) {
                        em1 = new URL(emImage.get(0));
                        HttpsURLConnection connection = (HttpsURLConnection) em1.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                        connection.connect();

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpsURLConnection.HTTP_OK) { // 정상 연결
                            InputStream is = connection.getInputStream();
                            emBit1 = BitmapFactory.decodeStream(is);
                        } else {
                            emBit1 = null;
                        }
                        connection.disconnect();
                    }
                    if (emImage.size() > 1) {
                        if (emImage.get(1).length() != 0) {
                            em2 = new URL(emImage.get(1));
                            HttpsURLConnection connection = (HttpsURLConnection) em2.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.setDoOutput(false);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpsURLConnection.HTTP_OK) { // 정상 연결
                                InputStream is = connection.getInputStream();
                                emBit2 = BitmapFactory.decodeStream(is);
                            } else {
                                emBit2 = null;
                            }
                            connection.disconnect();
                        }
                    }
                }

                // Emblem names are also logged to help compare them with the page.
                Elements txtEm = doc.select("div#Emblem span.TxtEm");
                for (Element e : txtEm) {
                    emblem.add(e.text());
                    Log.i("Emblem Text", e.text());
                }

                // With fewer than two names, get(1) throws and textEmblem2 stays "", which shows
                // the emblem fallback text.
                textEmblem1 = emblem.get(0);
                textEmblem2 = emblem.get(1);

                // Each dd inside the emblem detail list becomes one rating text; the first two are
                // shown.
                Elements txtRating = doc.select("div#Emblem dl.EmblemDetail > dd");
                for (Element e : txtRating) {
                    rating.add(e.text());
                }

                textRating1 = rating.get(0);
                textRating2 = rating.get(1);

            } catch (IndexOutOfBoundsException e) {
                // Unlike the item pass, emblem errors show no dialog and are only logged.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always null; every result travels through the fields.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Runs on the main thread after doInBackground, even when both passes failed, so the
            // progress dialog always closes.
            mDialog.dismiss();

            super.onPostExecute(result);

            // The title and subtitle are set only after loading, with the nickname as the
            // subtitle.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.rep_menu));
                getSupportActionBar().setSubtitle(GarageActivity.nickname);
            }

            // A null bitmap clears the slot, so a failed download never leaves an older image on
            // screen.
            if (bitmap1 != null)
                image1.setImageBitmap(bitmap1);
            else
                image1.setImageBitmap(null);

            if (bitmap2 != null)
                image2.setImageBitmap(bitmap2);
            else
                image2.setImageBitmap(null);

            if (bitmap3 != null)
                image3.setImageBitmap(bitmap3);
            else
                image3.setImageBitmap(null);

            if (emBit1 != null)
                emImg1.setImageBitmap(emBit1);
            else
                emImg1.setImageBitmap(null);

            if (emBit2 != null)
                emImg2.setImageBitmap(emBit2);
            else
                emImg2.setImageBitmap(null);

            // An empty string means the scrape did not reach that field, so a fallback text is
            // shown instead.
            if (!textItem1.equals("")) item1.setText(textItem1);
            else item1.setText("아이템 없음");

            if (!textItem2.equals("")) item2.setText(textItem2);
            else item2.setText("아이템 없음");

            if (!textItem3.equals("")) item3.setText(textItem3);
            else item3.setText("아이템 없음");

            if (!textEmblem1.equals("")) emb1.setText(textEmblem1);
            else emb1.setText("엠블럼 없음");

            if (!textEmblem2.equals("")) emb2.setText(textEmblem2);
            else emb2.setText("엠블럼 없음");

            // Counts and ratings fall back to "-" when they were not scraped.
            if (!textCount1.equals("")) count1.setText(textCount1);
            else count1.setText("-");

            if (!textCount2.equals("")) count2.setText(textCount2);
            else count2.setText("-");

            if (!textCount3.equals("")) count3.setText(textCount3);
            else count3.setText("-");

            if (!textRating1.equals("")) rating1.setText(textRating1);
            else rating1.setText("-");

            if (!textRating2.equals("")) rating2.setText(textRating2);
            else rating2.setText("-");
        }

    }

    /**
     * Opens AllItemsActivity with no extras; the View argument is not read.
     */
    public void showAllItems(View v) {
        Intent intent = new Intent(this, AllItemsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens AllEmblemsActivity with no extras; the View argument is not read.
     */
    public void showAllEmblems(View v) {
        Intent intent = new Intent(this, AllEmblemsActivity.class);
        startActivity(intent);
    }
}
