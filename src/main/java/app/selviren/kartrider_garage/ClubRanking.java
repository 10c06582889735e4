/*
 * Shows a club ranking list scraped from a web ranking page, with one year and season picker, a
 * name search and paging on scroll. SpinnerTask fetches the year and season options with jsoup
 * into arrYear, arrName and arrCode, and the picker dialogs turn a choice into club_year and
 * club_code. ClubTask then downloads ranking rows and emblem bitmaps in the background, appends
 * them to clubData, or to searchData in search mode, and ClubListAdapter draws whichever list
 * isSearch selects. The tasks and the UI share page, pos, isSearch, the two lists and the one
 * dialog field, so a ranking load only makes sense after a season code has been chosen.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClubRanking extends AppCompatActivity {
    ListView listView;
    EditText edit;
    ClubTask clubTask;
    SpinnerTask spinnerTask;
    CaulyInterstitialAd fullAd;

    Button btn, year_sp, name_sp;

    SwipeRefreshLayout swipe;
    ProgressDialog dialog;
    /**
     * Base address for every request; year, season, page number and search name are appended as
     * query parameters.
     */
    String ranking_url = "https://kart.nexon.com/Kart/Guild/Ranking/List.aspx";
    /**
     * club_year and club_code are the query values for the chosen year and season; club_code stays
     * empty until a season is picked, which keeps pull-to-refresh inert. srName holds the last
     * search text.
     */
    String club_year = "", club_code = "", srName = "";
    /**
     * page holds the last ranking page already fetched once a load ends, and pos the row count
     * before a load, used to scroll to the first new row.
     */
    int page = 1, pos = 0;

    /**
     * Set by onScroll and read when scrolling stops; isSearch picks which list the adapter reads
     * and which query ClubTask builds.
     */
    boolean lastitemVisibleFlag = false;
    boolean isSearch = false;

    Bitmap gradeSprite = null;

    /**
     * Ranking rows across all loaded batches; searchData holds only the current search result.
     */
    ArrayList<ClubData> clubData = new ArrayList<>();
    ArrayList<ClubData> searchData = new ArrayList<>();
    /**
     * All three start empty, so a failed first load leaves empty pickers. SpinnerTask replaces
     * arrCode and arrName.
     */
    ArrayList<String> arrCode = new ArrayList<>(), arrName = new ArrayList<>(), arrYear = new ArrayList<>();

    ClubListAdapter listAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_ranking);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        year_sp = findViewById(R.id.btn_year);
        name_sp = findViewById(R.id.btn_name);
        btn = findViewById(R.id.clubSearch);
        // Below API 21 the three button labels are forced to black; newer versions keep the
        // layout's colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            year_sp.setTextColor(Color.BLACK);
            name_sp.setTextColor(Color.BLACK);
            btn.setTextColor(Color.BLACK);
        }
        edit = findViewById(R.id.editText);

        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);

        listAdapter = new ClubListAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Remembered here so that onPostExecute can jump to the first row of the batch
                // that this scroll triggers, e.g. with 100 rows shown it selects index 100.
                pos = listView.getAdapter().getCount();
                // The next load starts only once scrolling stops with the last row in view.
                if(scrollState == SCROLL_STATE_IDLE) {
                    if (lastitemVisibleFlag) {
                        // Moves past the last fetched page, e.g. after a first load page is 5, so
                        // this load starts at page 6.
                        page++;
                        clubTask = new ClubTask();
                        clubTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. first visible 10 plus 8 visible
                // reaches a total of 18; an empty list never counts.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Does nothing until a season is chosen; otherwise both lists are dropped, search
                // mode is left and ranking paging restarts from page 1.
                if(club_code.length() != 0) {
                    page = 1;
                    pos = 0;
                    isSearch = false;
                    searchData = new ArrayList<>();
                    clubData = new ArrayList<>();
                    clubTask = new ClubTask();
                    clubTask.execute();
                    // The spinner is hidden at once because ClubTask shows its own progress
                    // dialog.
                    swipe.setRefreshing(false);

                }
            }
        });

        spinnerTask = new SpinnerTask();
        spinnerTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes would otherwise leave its progress dialog
        // behind.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
    public void clubSearch(View view) {
        // Empty text leaves search mode and reloads the ranking from page 1 into a fresh clubData;
        // any other text runs a name search whose results replace searchData.
        srName = edit.getText().toString();
        if(srName.length() == 0) isSearch = false;
        else isSearch = true;
        if(!isSearch) clubData = new ArrayList<>();

        page = 1;
        pos = 0;
        clubTask = new ClubTask();
        clubTask.execute();
    }
    /**
     * Builds an error alert whose only button closes the screen. It is posted to the main looper
     * because ClubTask calls it from its background thread, and it is skipped when the activity is
     * already finishing.
     */
    public void makeDialog(String title, String msg) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });
    }

    public void selectYearDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("클럽전 년도 선택");

        // The list view reads arrYear directly, so the choices are whatever SpinnerTask has
        // appended so far.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrYear);

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                club_year = arrYear.get(item);
                year_sp.setText(club_year);
                // The new year's seasons come without a chosen one, as on the first load.
                club_code = "";
                spinnerTask = new SpinnerTask();
                spinnerTask.execute();
            }
        });

        builder.show();
    }
    public void selectTitleDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("클럽전 시즌 선택");

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrName);

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // arrCode and arrName are filled in step by SpinnerTask, so the same index gives
                // the code for the shown season name.
                club_code = arrCode.get(item);
                name_sp.setText(arrName.get(item));
                // Choosing a season starts a ranking load at once, using the page and pos reset by
                // selectTitle.
                clubTask = new ClubTask();
                clubTask.execute();
            }
        });

        builder.show();
    }

    public void selectYear(View view) {
        // The list is emptied before the dialog opens, so old rows are gone even if the choice is
        // cancelled.
        page = 1;
        pos = 0;
        clubData = new ArrayList<>();
        listAdapter.notifyDataSetChanged();
        selectYearDialog();
    }
    public void selectTitle(View view) {
        page = 1;
        pos = 0;
        clubData = new ArrayList<>();
        listAdapter.notifyDataSetChanged();
        selectTitleDialog();
    }

    /**
     * Downloads and decodes one image synchronously, with a 3 s connect and 2 s read timeout; any
     * I/O failure, including a bad URL, yields null, which the adapter shows as an empty image.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return myBitmap;
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests a full-screen ad through the Cauly library and shows it as soon as it arrives; a
     * failed request is ignored. It runs after every SpinnerTask, so each year change asks again.
     */
    private void showFull() {
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE").build();
        fullAd = new CaulyInterstitialAd();
        fullAd.setAdInfo(adInfo);

        fullAd.setInterstialAdListener(new CaulyInterstitialAdListener() {
            @Override
            public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
                fullAd.show();
            }

            @Override
            public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errCode, String errMsg) {
            }

            @Override
            public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
            }

            @Override
            public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {
            }
        });
        fullAd.requestInterstitialAd(ClubRanking.this);
    }

    /**
     * Serves rows from clubData or searchData depending on isSearch, so both count and item
     * lookups change together when the mode flips.
     */
    public class ClubListAdapter extends BaseAdapter {
        private Context mContext = null;
        public ClubListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            if(!isSearch) return clubData.size();
            else return searchData.size();
        }

        @Override
        public Object getItem(int position) {
            if(!isSearch) return clubData.get(position);
            else return searchData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are inflated once and their child views stored in a ViewHolder tag, so recycled
            // rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.club_item,null);
                holder.layout = convertView.findViewById(R.id.lettercv);
                holder.expand = convertView.findViewById(R.id.expandLayout);
                holder.mRank = convertView.findViewById(R.id.textRank);
                holder.mName = convertView.findViewById(R.id.textName);
                holder.mPoint = convertView.findViewById(R.id.textPoint);
                holder.mImage = convertView.findViewById(R.id.rankImage);
                holder.mImageTop = convertView.findViewById(R.id.topImage);
                holder.mLevel = convertView.findViewById(R.id.textLevel);
                holder.mRecord = convertView.findViewById(R.id.textRecord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ClubData data;

            // The background is set on every bind because recycled rows keep the colour of the row
            // they last showed.
            if(!isSearch) {
                data = clubData.get(position);
                convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                data = searchData.get(position);

                // Highlight the club whose name matches the search exactly
                if(data.clubName.toLowerCase(Locale.ROOT).equals(srName.toLowerCase(Locale.ROOT))) {
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#f8d300"));
                } else {
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
            // Ranks "1" to "3" show a medal image in place of the rank text; any other value,
            // including "0", shows the number with a suffix.
            if(data.clubRank.equals("1")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_gold));
                holder.mRank.setVisibility(View.GONE);
            } else if(data.clubRank.equals("2")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_silver));
                holder.mRank.setVisibility(View.GONE);
            } else if(data.clubRank.equals("3")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_bronze));
                holder.mRank.setVisibility(View.GONE);
            } else {
                holder.mImageTop.setVisibility(View.GONE);
                holder.mRank.setVisibility(View.VISIBLE);
                holder.mRank.setText(data.clubRank + "위");
            }
            // Only the top three get bold points; fromHtml without flags is used below API 24,
            // where the flag overload does not exist.
            if(data.clubRank.equals("1") || data.clubRank.equals("2") || data.clubRank.equals("3")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mPoint.setText(Html.fromHtml("<b>" + data.clubCs + "CS</b>"));
                } else {
                    holder.mPoint.setText(Html.fromHtml("<b>" + data.clubCs + "CS</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            } else {
                holder.mPoint.setText(data.clubCs + "CS");
            }
            holder.mName.setText(data.clubName);
            holder.mLevel.setText(data.clubLevel);
            holder.mRecord.setText(data.clubRecord);
            if (data.clubImage != null) {
                holder.mImage.setImageBitmap(data.clubImage);
            } else {
                holder.mImage.setImageBitmap(null);
            }

            // Tapping a row toggles its detail area between shown and hidden; the listener is
            // reattached on each bind so it refers to this row's holder.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.expand.getVisibility() == View.VISIBLE) {
                        holder.expand.setVisibility(View.GONE);
                    } else if(holder.expand.getVisibility() == View.GONE) {
                        holder.expand.setVisibility(View.VISIBLE);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Holds a row's views so getView can find them through the row's tag.
     */
    class ViewHolder {
        public LinearLayout layout, expand;
        public TextView mRank, mName, mPoint, mLevel, mRecord;
        public ImageView mImage, mImageTop;

    }
    /**
     * One ranking row as read from the page. The rank stays a string so the adapter can compare it
     * with "1", "2" and "3", and the image is null when its download failed.
     */
    public class ClubData {
        public String clubName;
        public String clubCs;
        public String clubRank;
        public String clubRecord;
        public String clubLevel;
        public Bitmap clubImage;

        public ClubData(String name, String cs, String rank, String record, String level, Bitmap image) {
            this.clubName = name;
            this.clubCs = cs;
            this.clubRank = rank;
            this.clubRecord = record;
            this.clubLevel = level;
            this.clubImage = image;
        }
    }
    /**
     * Loads one batch of ranking rows, or one search result, off the UI thread and hands them to
     * the adapter's list on completion.
     */
    public class ClubTask extends AsyncTask<String, Void, String> {
        public String result;
        /**
         * Rows read in the background. onPostExecute hands them to the list the adapter shows.
         */
        ArrayList<ClubData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The new dialog replaces the shared field, which onPostExecute and onDestroy later
            // dismiss.
            dialog = new ProgressDialog(ClubRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
            // A search always replaces its results, while ranking rows keep accumulating across
            // batches.
            if(isSearch) {
                searchData = new ArrayList<>();
            }
            listAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Fetched anew on each load; null if the download fails.
                gradeSprite = getBitmapFromURL("https://ssl.nx.com/s2/game/kart/v2/rank/sp_vs_grade.png");
                if(!isSearch) {
                    // Fetch five ranking pages per load
                    for (int i = 0; i < 5; i++) {
                        Connection conn1 = Jsoup.connect(ranking_url + "?n4Year=" + club_year + "&n4Season=" + club_code + "&n4PageNo=" + page).timeout(3000);
                        Document main = conn1.get();

                        Elements rows = main.select("table.tb_list > tbody > tr");

                        // A page with no rows adds a placeholder row with rank "0", so paging past
                        // the end shows such rows instead of stopping.
                        if(rows.isEmpty()) {
                            loaded.add(new ClubData("-", "0", "0", "-", "Lv.0", null));
                        } else {
                            for (Element row : rows) {
                                // The first cell with the left class holds the club name and
                                // emblem; cells 0, 2, 3 and 4 hold rank, record, level and points,
                                // and the rank text loses its suffix character.
                                String title = row.select("div.list_td.left").first().wholeText().trim();
                                String rank = row.select("div.list_td").get(0).text().replace("등", "");
                                String record = row.select("div.list_td").get(2).text();
                                String level = row.select("div.list_td").get(3).text();
                                String cs = row.select("div.list_td").get(4).text();
                                String imgUrl = row.select("div.list_td.left > img").attr("src");
                                // Each row's emblem is downloaded in sequence, so one batch costs
                                // a page request plus one image request per row.
                                Bitmap bitmap = getBitmapFromURL(imgUrl);
                                loaded.add(new ClubData(title, cs, rank, record, level, bitmap));
                            }
                        }
                        page++;
                    }
                } else if(isSearch) {
                    // A search sends the URL-encoded name without a page number, so only the first
                    // result page is read.
                    Connection conn1 = Jsoup.connect(ranking_url + "?n4Year=" + club_year + "&n4Season=" + club_code + "&strSearchClub=" + URLEncoder.encode(srName, "UTF-8")).timeout(3000);
                    Document main = conn1.get();

                    Elements rows = main.select("table.tb_list > tbody > tr");

                    if(!rows.isEmpty()) {
                        for (Element row : rows) {
                            String title = row.select("div.list_td.left").first().wholeText().trim();
                            String rank = row.select("div.list_td").get(0).text().replace("등", "");
                            String record = row.select("div.list_td").get(2).text();
                            String level = row.select("div.list_td").get(3).text();
                            String cs = row.select("div.list_td").get(4).text();
                            String imgUrl = row.select("div.list_td.left > img").attr("src");
                            Bitmap bitmap = getBitmapFromURL(imgUrl);
                            loaded.add(new ClubData(title, cs, rank, record, level, bitmap));
                        }
                    }
                }
            } catch (IOException e) {
                // IOException also covers jsoup timeouts and HTTP error statuses; the alert closes
                // the screen when confirmed. Other exceptions, such as a missing cell, are only
                // logged, and the rows parsed before the failure are still shown.
                makeDialog(getString(R.string.error_text), getString(R.string.error_network));
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // Rows are added here on the UI thread so the adapter never sees its list change
            // during a draw.
            if (isSearch) searchData.addAll(loaded);
            else clubData.addAll(loaded);
            // Brings page back to the last fetched page after the loop's final increment. In
            // search mode page is not advanced in the background, so it ends one lower, e.g. 1
            // becomes 0.
            page--;
            listAdapter.notifyDataSetChanged();
            // Scrolls to the first row of the new batch, or to the top when pos was reset to 0.
            listView.setSelection(pos);
        }
    }
    /**
     * Loads the year options once and the season options of club_year on each run, then updates
     * the picker buttons.
     */
    public class SpinnerTask extends AsyncTask<String, Void, String> {
        public String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(ClubRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The root page without query parameters lists the available years.
                Connection conn1 = Jsoup.connect(ranking_url).timeout(3000);
                Document main = conn1.get();
                // Only on the first run, when no year is chosen yet: the first listed year becomes
                // the current one and all years are appended, so later runs never add duplicates.
                // An empty year list makes first() return null, and the resulting exception leaves
                // the season lists as they were.
                if(club_year.length() == 0) {
                    Elements years = main.select("div.grand_choice > select.grand_sel > option");
                    club_year = years.first().text();
                    for (Element elem : years) {
                        arrYear.add(elem.text());
                    }
                }
                Document doc;
                // When a year is known, the season options come from that year's page; otherwise
                // the root page is reused.
                if(!club_year.equals("")) {
                    Connection conn2 = Jsoup.connect(ranking_url + "?n4Year=" + club_year).timeout(2000);
                    doc = conn2.get();
                } else {
                    doc = main;
                }
                Elements seasons = doc.select("div.grand_choice > select.grand_sel2 > option");
                // New lists are assigned on every run, so seasons from a previous year never mix
                // in.
                arrName = new ArrayList<>();
                arrCode = new ArrayList<>();
                // Names and codes are added at the same index, which selectTitleDialog relies on.
                for(Element elem : seasons) {
                    arrName.add(elem.text());
                    arrCode.add(elem.attr("value"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);

            // The year button is only updated when club_year is one of the loaded options.
            if(arrYear.contains(club_year)) {
                year_sp.setText(arrYear.get(arrYear.indexOf(club_year)));
            }
            // The first season's name is shown, but club_code stays empty, so no ranking loads
            // until a season is picked in the dialog.
            if(arrName.size() != 0) {
                name_sp.setText(arrName.get(0));
            }
            showFull();
        }
    }
}
