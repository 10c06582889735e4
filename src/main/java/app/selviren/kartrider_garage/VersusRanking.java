/*
 * Shows a paged 1vs1 ranking read from the Kart ranking web page with jsoup, with a rider search,
 * and opens GarageActivity for a tapped rider. On start, SpinnerTask reads the year list and that
 * year's mode list into the buttons and dialogs. Once a mode is picked, VersusTask reads five
 * result pages per run into vsData, and reaching the list end runs it again for the next five.
 * Text in the search box switches to a single search request whose rows go to searchData. The
 * tasks and handlers share the fields page, pos, isSearch, vs_year and vs_code, and each task
 * shows its own progress dialog while it runs.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class VersusRanking extends AppCompatActivity {

    ListView listView;
    ProgressDialog dialog;
    /**
     * Base ranking page. Year, season code, page number or search name are appended to it as query
     * parameters.
     */
    String versus_url = "https://kart.nexon.com/Kart/Ranking/Mode1vs1/List.aspx";
    /**
     * Empty until SpinnerTask takes the first listed year. While it is empty, SpinnerTask also
     * fetches the year list.
     */
    String vs_year = "";
    /**
     * Season code of the chosen mode. It stays empty until a mode is picked in the dialog, and
     * pull-to-refresh does nothing while it is empty.
     */
    String vs_code = "";
    String srName = "";
    /**
     * vsData holds the paged ranking and searchData holds search results. isSearch picks which of
     * the two the adapter, the click handler and onPostExecute use.
     */
    ArrayList<VersusData> vsData = new ArrayList<>();
    ArrayList<VersusData> searchData = new ArrayList<>();
    VSListAdapter listAdapter = null;
    /**
     * After a load this is the last page read, so the next scroll load starts at page + 1.
     */
    int page = 1;
    /**
     * Row count before a paged load, so the list can jump back to the first new row afterwards.
     */
    int pos = 0;
    boolean lastitemVisibleFlag = false;
    boolean isSearch = false;
    Button btn;

    Button year_sp;
    Button name_sp;

    VersusTask versusTask;

    ArrayList<String> arrName = new ArrayList<>();
    ArrayList<String> arrCode = new ArrayList<>();
    ArrayList<String> arrYear = new ArrayList<>();

    SpinnerTask spinnerTask;

    SwipeRefreshLayout swipe;
    EditText edit;

    /**
     * Sprite sheet of grade icons, fetched at the start of each VersusTask run and cut into 20x20
     * tiles per row.
     */
    Bitmap gradeSprite = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versus_ranking);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        year_sp = findViewById(R.id.btn_year);
        name_sp = findViewById(R.id.btn_name);
        btn = findViewById(R.id.vsSearch);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            year_sp.setTextColor(Color.BLACK);
            name_sp.setTextColor(Color.BLACK);
            btn.setTextColor(Color.BLACK);
        }

        edit = findViewById(R.id.editText);

        listView = findViewById(R.id.listView);

        listView.setFastScrollEnabled(true);

        listAdapter = new VSListAdapter(this);

        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Taken before any load starts. With 100 rows shown, pos is 100, and after the
                // append the selection lands on index 100, the first new row.
                pos = listView.getAdapter().getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    // A load starts only when scrolling stops with the last row in view, so one
                    // stop starts at most one load.
                    if (lastitemVisibleFlag) {
                        // The task reads pages page..page+4 and then leaves page on the last one.
                        // For example, page 5 becomes 6 here, pages 6 to 10 are read, and page
                        // ends at 10.
                        page++;
                        versusTask = new VersusTask();
                        versusTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 10 plus 5 visible rows gives 15 >= 15 total, so the end
                // is in view. The totalItemCount > 0 check keeps an empty list from counting as
                // scrolled to the end.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VersusRanking.this, GarageActivity.class);
                // Reads from the same list the adapter is showing, so position matches the tapped
                // row.
                if (!isSearch)
                    intent.putExtra("nickname", vsData.get(position).userName);
                else
                    intent.putExtra("nickname", searchData.get(position).userName);
                startActivity(intent);
            }
        });

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is ignored until a mode has been chosen, since vs_code is needed in the
                // request.
                if (vs_code.length() != 0) {
                    page = 1;
                    pos = 0;
                    // Refresh always returns to the paged ranking from page 1, dropping any search
                    // results.
                    isSearch = false;
                    searchData = new ArrayList<>();
                    vsData = new ArrayList<>();
                    versusTask = new VersusTask();
                    versusTask.execute();
                    // The swipe spinner stops at once, and the task's progress dialog shows the
                    // load instead.
                    swipe.setRefreshing(false);
                }
            }
        });

        // Fills the year and mode lists. No ranking loads until a mode is chosen.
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

    public void rankSearch(View v) {
        srName = edit.getText().toString();
        // A blank box returns to the paged ranking, which is rebuilt from page 1. A non-blank box
        // keeps vsData and clears searchData in onPreExecute.
        if (srName.length() != 0) isSearch = true;
        else isSearch = false;
        if (!isSearch) vsData = new ArrayList<>();
        page = 1;
        pos = 0;
        versusTask = new VersusTask();
        versusTask.execute();
    }

    public void makeDialog(String title, String message) {
        // Error alert whose only button closes the whole screen.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // makeDialog is called from doInBackground, so the show is posted to the main thread. It
        // is skipped if the activity is already closing.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    alert.show();
            }
        });
    }

    public void selectYearDialog() {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("1vs1 년도 선택");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_singlechoice,
                arrYear);
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The year list was built once on the first SpinnerTask run and is never refilled.
                vs_year = arrYear.get(which);
                year_sp.setText(vs_year);
                // The new year's modes come without a chosen one, as on the first load.
                vs_code = "";
                // vs_year is now set, so the task skips the year list and only reloads that year's
                // modes.
                spinnerTask = new SpinnerTask();
                spinnerTask.execute();
            }
        });
        builder.show();
    }

    public void selectTitleDialog() {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("1vs1 모드 선택");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_singlechoice,
                arrName);

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // arrName and arrCode are filled together, option by option, so the same index
                // gives a mode's label and its code.
                vs_code = arrCode.get(which);
                name_sp.setText(arrName.get(which));
                // Picking a mode loads pages 1 to 5, since selectTitle reset page and the list
                // before opening the dialog.
                versusTask = new VersusTask();
                versusTask.execute();
            }
        });

        builder.show();
    }

    public void selectYear(View v) {
        page = 1;
        pos = 0;
        // Cleared and reported to the adapter before the dialog opens, so the old mode's rows are
        // gone while a new choice is made.
        vsData = new ArrayList<>();
        listAdapter.notifyDataSetChanged();
        selectYearDialog();
    }

    public void selectTitle(View v) {
        page = 1;
        pos = 0;
        vsData = new ArrayList<>();
        listAdapter.notifyDataSetChanged();
        selectTitleDialog();
    }

    /**
     * Downloads and decodes an image over HTTPS with a 3 s connect and 2 s read timeout. It does
     * network I/O, so it must run off the main thread, as it does from doInBackground. It returns
     * null on any I/O failure or if the data does not decode.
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

            Bitmap bitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return bitmap;
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Row views found once per inflated row and kept in the row's tag, so recycled rows skip the
     * lookups.
     */
    class ViewHolder {
        public TextView mRank;
        public TextView mName;
        public TextView mPoint;
        public ImageView mImage;
        public ImageView mImageTop; //순위이미지
    }

    public class VSListAdapter extends BaseAdapter {

        private Context mContext = null;

        public VSListAdapter(Context mContext) {
            super();
            this.mContext = mContext;
        }

        /**
         * The count follows isSearch, so switching modes and calling notifyDataSetChanged swaps
         * the shown list.
         */
        @Override
        public int getCount() {
            if (!isSearch)
                return vsData.size();
            else
                return searchData.size();
        }

        @Override
        public Object getItem(int position) {
            if (!isSearch)
                return vsData.get(position);
            else
                return searchData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every visual property set here is reset on the other branch as
         * well. Otherwise a reused row would keep the highlight, medal or image of its previous
         * item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.versus_item, null);

                holder.mRank = convertView.findViewById(R.id.textRank);
                holder.mName = convertView.findViewById(R.id.textName);
                holder.mPoint = convertView.findViewById(R.id.textPoint);
                holder.mImage = convertView.findViewById(R.id.rankImage);
                holder.mImageTop = convertView.findViewById(R.id.topImage);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VersusData item;

            if (!isSearch) {
                item = vsData.get(position);
                convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                item = searchData.get(position);

                // In search results the row whose name equals the search text, ignoring case, is
                // highlighted yellow. All other rows are set back to white.
                if (item.userName.toLowerCase(Locale.ROOT).equals(srName.toLowerCase(Locale.ROOT))) {
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#f8d300"));
                } else
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
            }

            // Ranks 1 to 3 show a gold, silver or bronze medal in place of the rank text. Other
            // ranks hide the medal and show the number, so "12" shows as "12위".
            if (item.userRank.equals("1")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_gold));
                holder.mRank.setVisibility(View.GONE);
            } else if (item.userRank.equals("2")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_silver));
                holder.mRank.setVisibility(View.GONE);
            } else if (item.userRank.equals("3")) {
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_bronze));
                holder.mRank.setVisibility(View.GONE);
            } else {
                holder.mImageTop.setVisibility(View.GONE);
                holder.mRank.setVisibility(View.VISIBLE);
                holder.mRank.setText(item.userRank + "위");
            }

            // Points of the top three are shown bold. The flags overload of Html.fromHtml exists
            // only from API 24 (N), so older versions use the one-argument form.
            if (item.userRank.equals("1") || item.userRank.equals("2") || item.userRank.equals("3")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.userPoint + "VP</b>"));
                } else {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.userPoint + "VP</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            } else {
                holder.mPoint.setText(item.userPoint + "VP");
            }

            // A non-empty record is appended in bold parentheses after the name, as HTML markup.
            // An empty record shows the plain name.
            if (item.userRecord.length() != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mName.setText(Html.fromHtml(item.userName + "<b>" + "(" + item.userRecord + ")" + "</b>"));
                } else {
                    holder.mName.setText(Html.fromHtml(item.userName + "<b>" + "(" + item.userRecord + ")" + "</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            } else {
                holder.mName.setText(item.userName);
            }

            // A row without a grade tile clears the image, so a recycled row does not keep an old
            // one.
            if (item.rankImage != null) {
                holder.mImage.setImageBitmap(item.rankImage);
            } else {
                holder.mImage.setImageBitmap(null);
            }

            return convertView;
        }
    }

    /**
     * One ranking row as text read from the page, plus its cut-out grade icon. rankImage is null
     * when the grade had no matching tile.
     */
    public class VersusData {
        public String userName;
        public String userRecord;
        public String userRank;
        public String userPoint;
        public Bitmap rankImage;

        public VersusData(String userName, String userRecord, String userRank, String userPoint, Bitmap rankImage) {
            this.userName = userName;
            this.userRecord = userRecord;
            this.userRank = userRank;
            this.userPoint = userPoint;
            this.rankImage = rankImage;
        }
    }

    /**
     * Loads one batch of rows. In ranking mode it reads five pages from page onward, and in search
     * mode it makes one name search. Rows are gathered in the background and only added to the
     * shown list on the main thread in onPostExecute, because the adapter reads those lists there.
     */
    public class VersusTask extends AsyncTask<String, Void, String> {

        public String result;
        /**
         * Rows read in the background. onPostExecute hands them to the list the adapter shows.
         */
        ArrayList<VersusData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared field, so onDestroy and onPostExecute dismiss this dialog.
            dialog = new ProgressDialog(VersusRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();

            // A search replaces earlier results rather than adding to them. The notify empties the
            // shown list before loading.
            if (isSearch)
                searchData = new ArrayList<>();
            listAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... strings) {
            Connection connection;
            Document document;

            String url;

            try {
                // If this fails it returns null, and the first graded row then throws in
                // createBitmap.
                gradeSprite = getBitmapFromURL("https://ssl.nexon.com/s2/game/kart/v2/rank/sp_vs_grade.png");
                if (!isSearch) {
                    for (int i = 0; i < 5; i++) {
                        // Example: year Y, code C and page 3 give
                        // ...List.aspx?n4Mode1vs1Year=Y&n4Mode1vs1Season=C&n4PageNo=3.
                        url = versus_url + "?n4Mode1vs1Year=" + vs_year + "&n4Mode1vs1Season=" + vs_code + "&n4PageNo=" + page;
                        connection = Jsoup.connect(url).timeout(3000);
                        document = connection.get();
                        // Each table body row is one rider.
                        Elements contents = document.select("table.tb_list > tbody > tr");

                        // A page with no rows adds one placeholder row with rank "0", shown as
                        // "0위". Loading continues with the next page.
                        if (contents.isEmpty()) {
                            loaded.add(new VersusData("-", "-", "0", "0", null));
                        } else {
                            for (Element e : contents) {
                                String name = e.select("div.list_td.rider_name > span.user_name > a").text();
                                String record = e.select("div.list_td.vs_record").text();
                                // The rank is the first cell's text with the 등 suffix removed, so
                                // "12등" becomes "12".
                                String rank = e.select("div.list_td").get(0).text().replace("등", "");
                                String point = e.select("div.list_td.vs_vp").text();
                                String grade = e.select("td.vs_grade > span.ico_vsg > span.blind").text();
                                Bitmap bitmap = null;

                                // Each grade is a 20x20 tile at x=0 of the sprite, at y 0, 36, 72,
                                // 107, 143 and 179 for SS, AAA, AA, A, B and C. Any other label
                                // leaves bitmap null and the row shows no grade image. If the
                                // sprite failed to load, gradeSprite is null and the first graded row
                                // throws, ending the whole run.
                                switch (grade) {
                                    case "C":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 179, 20, 20);
                                        break;
                                    case "B":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 143, 20, 20);
                                        break;
                                    case "A":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 107, 20, 20);
                                        break;
                                    case "AA":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 72, 20, 20);
                                        break;
                                    case "AAA":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 36, 20, 20);
                                        break;
                                    case "SS":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 0, 20, 20);
                                        break;
                                }

                                loaded.add(new VersusData(name, record, rank, point, bitmap));
                            }
                        }
                        // Runs for every page, even empty ones, so after five pages page is five
                        // higher than at the start.
                        page++;
                    }
                } else {
                    if (isSearch) {
                        // The search has no page number. The name is URL-encoded as UTF-8, so a
                        // space becomes "+".
                        url = versus_url + "?n4Mode1vs1Year=" + vs_year + "&n4Mode1vs1Season=" + vs_code + "&strSearchRider=" + URLEncoder.encode(srName, "UTF-8");
                        connection = Jsoup.connect(url).timeout(3000);
                        document = connection.get();
                        Elements contents = document.select("table.tb_list > tbody > tr");
                        // Unlike the paged loop, no rows means nothing is added and the list stays
                        // empty.
                        if (!contents.isEmpty()) {
                            for (Element e : contents) {
                                String name = e.select("div.list_td.rider_name > span.user_name > a").text();
                                String record = e.select("div.list_td.vs_record").text();
                                String rank = e.select("div.list_td").get(0).text().replace("등", "");
                                String point = e.select("div.list_td.vs_vp").text();
                                String grade = e.select("td.vs_grade > span.ico_vsg > span.blind").text();
                                Bitmap bitmap = null;

                                // Same grade-to-tile mapping as in the paged loop.
                                switch (grade) {
                                    case "C":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 179, 20, 20);
                                        break;
                                    case "B":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 143, 20, 20);
                                        break;
                                    case "A":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 107, 20, 20);
                                        break;
                                    case "AA":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 72, 20, 20);
                                        break;
                                    case "AAA":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 36, 20, 20);
                                        break;
                                    case "SS":
                                        bitmap = Bitmap.createBitmap(gradeSprite, 0, 0, 20, 20);
                                        break;
                                }
                                loaded.add(new VersusData(name, record, rank, point, bitmap));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Rows read before the failure stay in loaded and are still appended in
                // onPostExecute, while the alert offers only to close the screen.
                makeDialog(getString(R.string.error_text), getString(R.string.error_network));
                e.printStackTrace();
            } catch (Exception e) {
                // Other failures, such as a row without a first cell, are only logged. The rows
                // gathered so far are still shown.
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
            // Appending rather than replacing lets scroll loads grow the list. Searches start
            // empty because onPreExecute cleared searchData.
            if (isSearch) searchData.addAll(loaded);
            else vsData.addAll(loaded);
            // Returns page from one past the last page read to that last page, ready for the next
            // scroll's page++. In search mode, page was not moved in the background, so this
            // undoes the scroll handler's page++.
            page--;
            listAdapter.notifyDataSetChanged();
            // Keeps the view at the first new row instead of jumping back to the top.
            listView.setSelection(pos);
        }
    }

    /**
     * Fetches the year choices once and then the mode choices for vs_year. Both come from option
     * lists in the page's select boxes.
     */
    public class SpinnerTask extends AsyncTask<String, Void, String> {

        public String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(VersusRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The base page, with no parameters, is only needed for its year options when no
                // year is known yet.
                Connection connection = Jsoup.connect(versus_url).timeout(3000);
                Document document = connection.get();

                if (vs_year.length() == 0) {
                    Elements year = document.select("div.grand_choice > select.grand_sel > option");
                    // The first listed year becomes the default. If there are no options, first()
                    // returns null and the throw ends this run with arrName left as it was.
                    vs_year = year.first().text();
                    for (Element e : year) {
                        arrYear.add(e.text());
                    }
                }

                // vs_code is empty on the first run and after a year change, so the page for that
                // year is asked for without a season.
                String titleURL = versus_url + "?n4Mode1vs1Year=" + vs_year + "&n4Mode1vs1Season=" + vs_code;
                Connection title_con = Jsoup.connect(titleURL).timeout(2000);
                Document titleDoc = title_con.get();

                // The lists are replaced in the background while the dialogs read them on the main
                // thread. Any failure before this line leaves the old lists in place.
                arrName = new ArrayList<>();
                arrCode = new ArrayList<>();
                // Each option gives a visible mode name and its value, which is the season code
                // used in ranking requests.
                Elements name = titleDoc.select("div.grand_choice > select.grand_sel2 > option");
                for (Element e : name) {
                    arrName.add(e.text());
                    arrCode.add(e.attr("value"));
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
            // The mode label shows the first mode, but vs_code is not set here. Rankings load only
            // after a mode is picked in the dialog.
            dialog.dismiss();
            super.onPostExecute(result);
            if (arrYear.contains(vs_year))
                year_sp.setText(arrYear.get(arrYear.indexOf(vs_year)));
            // arrName stays empty when the page could not be loaded
            if (arrName != null && arrName.size() != 0)
                name_sp.setText(arrName.get(0));
        }
    }
}
