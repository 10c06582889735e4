/*
 * Shows competitive-ranking tables, scraped from a web ranking page, in a scrolling list. The user
 * can pick a season and a competition, load more pages by scrolling, search for a rider, and tap a
 * row to open that rider's garage screen. SpinnerTask reads the season and competition options
 * with Jsoup into arrChapter, arrName and arrCode. The pick dialogs copy values from those lists
 * into rank_chapter and rank_code, which RankTask puts in its query string. RankTask parses rows
 * in the background and appends them to rankData or searchData, chosen by isSearch, the same flag
 * the adapter reads to pick its list. page and pos carry paging and scroll position from one load
 * to the next.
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

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CompetitiveRanking extends AppCompatActivity {
    ListView listView;
    RankListAdapter listAdapter;
    RankTask rankTask;
    SpinnerTask spinnerTask;
    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each
     * onPostExecute and onDestroy dismisses whichever one is current.
     */
    ProgressDialog dialog;
    SwipeRefreshLayout swipe;
    Button year_sp;
    Button name_sp;

    EditText edit;
    Button btn;
    /**
     * Season labels, filled only by the first SpinnerTask run, when rank_chapter is still empty;
     * later runs leave it unchanged.
     */
    ArrayList<String> arrChapter;
    /**
     * arrName and arrCode are index-aligned: entry i of each comes from the same option element.
     * Both stay empty until the first SpinnerTask finishes its fetch.
     */
    ArrayList<String> arrName;
    ArrayList<String> arrCode;

    /**
     * Base address for every request; the tasks append the query parameters sidx (season), wid
     * (competition), page and strSearchRider.
     */
    String ranking_url = "https://kart.nexon.com/Kart/Ranking/Competitive/List.aspx";
    String rank_chapter = "";
    String rank_name = "";
    /**
     * Stays empty until a competition is picked; pull-to-refresh does nothing while it is empty.
     */
    String rank_code = "";
    String srName = "";
    /**
     * After a load finishes, this holds the last page fetched, so the scroll listener's increment
     * points at the next unfetched page.
     */
    int page=1;
    /**
     * Row count taken when scrolling stops; after the next load, setSelection(pos) keeps the user
     * at the first new row instead of jumping to the top.
     */
    int pos = 0;

    boolean lastitemVisibleFlag = false;

    /**
     * Chooses between rankData and searchData in the adapter, the click handler and RankTask, so
     * all three read the same list.
     */
    boolean isSearch = false;

    Bitmap gradeSprite = null;

    CaulyInterstitialAd fullAd;

    /**
     * One table row as shown in the list; riderRank is the rank number as text with its suffix
     * removed, and rankImage is null when its download failed.
     */
    public class RankData {
        public String riderName;
        public String riderPoint;
        public String riderRank;
        public Bitmap rankImage;

        public RankData(String riderName, String riderPoint, String riderRank, Bitmap rankImage) {
            this.riderName = riderName;
            this.riderPoint = riderPoint;
            this.riderRank = riderRank;
            this.rankImage = rankImage;
        }
    }
    ArrayList<RankData> rankData;
    ArrayList<RankData> searchData;

    /**
     * The lists are created here so that the adapter, the dialogs and the tasks never meet a null
     * list before the first fetch completes.
     */
    public CompetitiveRanking(){
        super();

        this.rankData = new ArrayList<RankData>();
        this.searchData = new ArrayList<RankData>();
        this.arrChapter = new ArrayList<String>();
        this.arrName = new ArrayList<String>();
        this.arrCode = new ArrayList<String>();
        this.listAdapter = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competitive_ranking);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        year_sp = findViewById(R.id.btn_year);
        name_sp = findViewById(R.id.btn_name);
        btn = findViewById(R.id.clubSearch);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            year_sp.setTextColor(Color.BLACK);
            name_sp.setTextColor(Color.BLACK);
            btn.setTextColor(Color.BLACK);
        }

        edit = findViewById(R.id.editText);

        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        listAdapter = new RankListAdapter(this);
        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Recorded on every state change, so it equals the count before the next load
                // starts; e.g. with 100 rows shown, setSelection(100) later lands on the first new
                // row.
                pos = listView.getAdapter().getCount();
                // load the next pages once scrolling stops at the bottom
                if (scrollState == SCROLL_STATE_IDLE && lastitemVisibleFlag){
                    // Moves from the last fetched page to the next one; after the first load page
                    // is 5, so this makes 6 and the task fetches pages 6 to 10.
                    page++;
                    rankTask = new RankTask();
                    rankTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen: with firstVisibleItem 92, 8 visible and 100
                // in total, 92 + 8 ≥ 100. The totalItemCount > 0 test keeps an empty list from
                // counting as scrolled to the end.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes whichever list the adapter is showing, and both are picked by
                // the same isSearch test, so the name matches the tapped row.
                Intent intent = new Intent(CompetitiveRanking.this, GarageActivity.class);
                if(!isSearch)
                    intent.putExtra("nickname", rankData.get(position).riderName);
                else intent.putExtra("nickname", searchData.get(position).riderName);
                startActivity(intent);
            }
        });

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a competition code the ranking address has no wid to send, so a refresh
                // waits until one is picked.
                if(rank_code.length() != 0) {
                    page = 1;
                    pos = 0;
                    isSearch=false;
                    searchData = new ArrayList<RankData>();
                    rankData = new ArrayList<RankData>();
                    rankTask = new RankTask();
                    rankTask.execute();
                    // The swipe spinner stops at once; the task's own progress dialog covers the
                    // load.
                    swipe.setRefreshing(false);
                }
            }
        });

        // First run: rank_chapter is empty, so this reads the season list and takes the first
        // season.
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

    /**
     * Empty text turns search off and reloads the normal ranking from page 1 into a fresh
     * rankData; any other text runs a single search query for srName, leaving rankData untouched.
     */
    public void comSearch(View view){
        srName = edit.getText().toString();
        isSearch = !(srName.length() == 0);
        if(!isSearch) rankData = new ArrayList<RankData>();
        page = 1;
        pos = 0;
        rankTask = new RankTask();
        rankTask.execute();
    }

    /**
     * Callable from a worker thread, as RankTask does, because the show is posted to the main
     * looper; the isFinishing check skips a dialog for a screen already closing, and the only
     * button closes the activity.
     */
    public void makeDialog(String title, String text) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setCancelable(false);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });
    }
    public void selectYearDialog(){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("경쟁전 시즌 선택");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrChapter);
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label becomes rank_chapter and is sent as sidx on the next fetch.
                rank_chapter = arrChapter.get(which);
                year_sp.setText(rank_chapter);
                // The new season's competitions come without a chosen one, as on the first load.
                rank_code = "";

                // rank_chapter is now set, so this run skips the season list and only refreshes
                // the competitions for the chosen season.
                spinnerTask = new SpinnerTask();
                spinnerTask.execute();
            }
        });
        builder.show();
    }

    public void selectTitleDialog(){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("경쟁전 선택");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrName);
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // arrCode and arrName are index-aligned, so which picks the code for the name
                // shown in the dialog.
                rank_code = arrCode.get(which);
                name_sp.setText(arrName.get(which));

                rankTask = new RankTask();
                rankTask.execute();
            }
        });
        builder.show();
    }

    /**
     * Rows are cleared before the dialog opens, so the list stays empty even if the dialog is
     * cancelled, until a new load runs.
     */
    public void selectYear(View view) {
        page = 1;
        pos = 0;
        rankData = new ArrayList<RankData>();
        listAdapter.notifyDataSetChanged();

        selectYearDialog();
    }

    public void selectTitle(View view) {
        page = 1;
        pos = 0;
        rankData = new ArrayList<RankData>();
        listAdapter.notifyDataSetChanged();

        selectTitleDialog();
    }

    public class SpinnerTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(CompetitiveRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
        }

        public String result;
        @Override
        protected String doInBackground(String... items) {
            Document doc;
            try {
                // With rank_chapter empty, the base page supplies the season options and the first
                // option's value becomes the season; a page with no options makes first() return
                // null, and the exception is only logged.
                doc = Jsoup.connect(ranking_url).timeout(3000).get();
                Elements competitions;
                Elements seasons;
                if(rank_chapter.length() == 0){
                    seasons = doc.select("div.grand_choice > select.grand_sel > option");
                    rank_chapter = seasons.first().attr("value");
                    for(Element e : seasons){
                        arrChapter.add(e.text());
                    }
                }

                if(!rank_chapter.equals("")){
                    // A second request reads the competition options for the chosen season; after
                    // an exception in the first request this one is skipped and the lists keep
                    // their previous contents.
                    doc = Jsoup.connect(ranking_url + "?sidx=" + rank_chapter).timeout(2000).get();
                }
                competitions = doc.select("div.grand_choice > select.grand_sel2 > option");
                // Fresh lists each run, so competitions from an earlier season never remain mixed
                // in.
                arrName = new ArrayList<String>();
                arrCode = new ArrayList<String>();
                for(Element e : competitions){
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
        protected void onPostExecute(String s) {
            dialog.dismiss();
            super.onPostExecute(s);
            if(!arrChapter.isEmpty()){
                // The chosen season, or the first one while the first load's value is not a label.
                year_sp.setText(arrChapter.get(Math.max(0, arrChapter.indexOf(rank_chapter))));
            }
            // arrName is still empty if the fetch failed before it was filled.
            if(arrName != null && arrName.size() != 0){
                name_sp.setText(arrName.get(0));
            }

            // An interstitial ad is requested after every option fetch, the first load and each
            // season change included.
            showFull();
        }
    }

    public class RankTask extends AsyncTask<String, Void, String> {
        /**
         * Rows read in the background. onPostExecute hands them to the list the adapter shows.
         */
        ArrayList<RankData> loaded = new ArrayList<RankData>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(CompetitiveRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
            // Search results replace earlier ones instead of adding to them; notifyDataSetChanged
            // then shows the emptied list while loading.
            if(isSearch) searchData = new ArrayList<RankData>();
            listAdapter.notifyDataSetChanged();
        }

        public String result;
        @Override
        protected String doInBackground(String... items) {
            Document doc;
            try {
                gradeSprite = getBitmapFromURL("https://ssl.nx.com/s2/game/kart/v2/rank/sp_vs_grade.png");
                if(!isSearch) {
                    // fetch five pages per load
                    for (int i = 0; i < 5; i++) {
                        // Each iteration asks for one page of the chosen season and competition,
                        // using the page counter as it stands at that moment.
                        String url = ranking_url + "?sidx=" + rank_chapter + "&wid=" + rank_code + "&page=" + page;
                        doc = Jsoup.connect(url).timeout(3000).get();
                        Elements data = doc.select("table.tb_list > tbody > tr");
                        if (data.isEmpty()) {
                            // An empty page adds a placeholder row with name "-" and rank "0";
                            // past the last page, each of the remaining iterations adds one such
                            // row.
                            loaded.add(new RankData("-", "0", "0", null));
                        } else {
                            for (Element e : data) {
                                // Column 0 holds the rank with its suffix, column 2 the grade
                                // image and column 3 the points; a row lacking these columns
                                // throws and ends the whole load.
                                String name = e.select("div.list_td.rider_name").first().wholeText().trim();
                                String rank = e.select("div.list_td").get(0).text().replace("등", "");
                                String point = e.select("div.list_td").get(3).text();
                                String img_url = e.select("div.list_td").get(2).select("img").attr("src");
                                // One image request per row, made in sequence, so a five-page load
                                // makes five page requests plus one image request for each row.
                                Bitmap img = getBitmapFromURL(img_url);
                                loaded.add(new RankData(name, point, rank, img));
                            }
                        }
                        // Advances after each page, so after pages 1 to 5 page is 6; onPostExecute
                        // brings it back to the last page fetched.
                        page++;
                    }
                }else if(isSearch) {
                    // The name is URL-encoded as UTF-8 and sent in one request with no paging, so
                    // the results come from one page.
                    String url = ranking_url + "?sidx=" + rank_chapter + "&wid=" + rank_code + "&strSearchRider=" + URLEncoder.encode(srName, "UTF-8");
                    doc = Jsoup.connect(url).timeout(3000).get();
                    Elements data = doc.select("table.tb_list > tbody > tr");
                    if(!data.isEmpty()) {
                        for (Element e : data) {
                            String name = e.select("div.list_td.rider_name").first().wholeText().trim();
                            String rank = e.select("div.list_td").get(0).text().replace("등", "");
                            String point = e.select("div.list_td").get(3).text();

                            String img_url = e.select("div.list_td").get(2).select("img").attr("src");
                            Bitmap img = getBitmapFromURL(img_url);

                            loaded.add(new RankData(name, point, rank, img));
                        }
                    }
                }
            } catch (IOException e) {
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
        protected void onPostExecute(String s) {
            dialog.dismiss();
            super.onPostExecute(s);
            // Rows join the shown list only here on the main thread, so the adapter's list never
            // changes while the list is drawing.
            if(isSearch) searchData.addAll(loaded);
            else rankData.addAll(loaded);
            // Undoes the loop's final increment: after fetching 1 to 5, page goes from 6 back to
            // 5, so the scroll listener's page++ asks for 6.
            page--;
            listAdapter.notifyDataSetChanged();
            listView.setSelection(pos);
        }
    }

    public class RankListAdapter extends BaseAdapter {
        private Context mContext = null;
        public RankListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Reads isSearch on every call, so switching the flag and calling notifyDataSetChanged
         * swaps the shown list.
         */
        @Override
        public int getCount() {
            if(!isSearch)
                return rankData.size();
            else return searchData.size();
        }

        @Override
        public Object getItem(int position) {
            if(!isSearch)
                return rankData.get(position);
            else return searchData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the views found when it was first inflated, kept in its tag.
            if(view == null){
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.competitive_item, null);
                holder.mRank = view.findViewById(R.id.textRank);
                holder.mName = view.findViewById(R.id.textName);
                holder.mPoint = view.findViewById(R.id.textPoint);
                holder.mImage = view.findViewById(R.id.rankImage);
                holder.mImageTop = view.findViewById(R.id.topImage);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            RankData rd;
            if(!isSearch) {
                rd = rankData.get(position);
                // Reset every time, because a recycled row may still carry the search highlight.
                view.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                rd = searchData.get(position);
                // highlight the rider that was searched for
                if(rd.riderName.toLowerCase(Locale.ROOT).equals(srName.toLowerCase(Locale.ROOT))) {
                    view.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#f8d300"));
                }else{
                    view.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
            // Ranks 1, 2 and 3 show a medal image in place of the rank text; every other value,
            // including the placeholder "0", shows the number with its suffix.
            if(rd.riderRank.equals("1")){
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_gold));
                holder.mRank.setVisibility(View.GONE);
            }else if(rd.riderRank.equals("2")){
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_silver));
                holder.mRank.setVisibility(View.GONE);
            }else if(rd.riderRank.equals("3")){
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.medal_bronze));
                holder.mRank.setVisibility(View.GONE);
            }else{
                holder.mImageTop.setVisibility(View.GONE);
                holder.mRank.setVisibility(View.VISIBLE);
                holder.mRank.setText(rd.riderRank + "위");
            }
            if(rd.riderRank.equals("1")||rd.riderRank.equals("2")||rd.riderRank.equals("3")){
                // The two-argument fromHtml exists only from Android N on, so older versions use
                // the one-argument form.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mPoint.setText(Html.fromHtml("<b>" + rd.riderPoint + "점</b>"));
                }else{
                    holder.mPoint.setText(Html.fromHtml("<b>" + rd.riderPoint + "점</b>",Html.FROM_HTML_MODE_LEGACY));
                }
            }else {
                holder.mPoint.setText(rd.riderPoint + "점");
            }
            if(rd.rankImage != null) {
                holder.mImage.setImageBitmap(rd.rankImage);
            } else {
                // Cleared so that a recycled row does not keep the previous rider's grade image.
                holder.mImage.setImageBitmap(null);
            }
            holder.mName.setText(rd.riderName);
            return view;
        }
    }

    /**
     * Downloads and decodes one image, with a 3-second connect and a 2-second read timeout;
     * returns null on an I/O error, and decodeStream also gives null for data it cannot decode.
     */
    private Bitmap getBitmapFromURL(String srcURL){
        try {
            URL url = new URL(srcURL);

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.connect();

            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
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
     * Holds the views of one list row so that getView looks them up only when the row is inflated.
     */
    class ViewHolder{
        public TextView mRank;
        public TextView mName;
        public TextView mPoint;
        public ImageView mImage;
        public ImageView mImageTop;
    }

    /**
     * Requests a full-screen ad and shows it as soon as it arrives; a failed request or a closed
     * ad changes nothing on this screen.
     */
    private void showFull() {
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder("CAULY_APP_CODE").build();

        fullAd = new CaulyInterstitialAd();
        fullAd.setAdInfo(adInfo);

        fullAd.setInterstialAdListener(new CaulyInterstitialAdListener(){
            @Override
            public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
                fullAd.show();
            }

            @Override
            public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errCode, String errMsg) {

            }

            @Override
            public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

            }

            @Override
            public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

            }
        });

        fullAd.requestInterstitialAd(this);
    }
}
