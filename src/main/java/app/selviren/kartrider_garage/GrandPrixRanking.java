/*
 * Scrapes Grand Prix ranking tables from the game's ranking site and shows them in a paged,
 * searchable list. At start, SpinnerTask reads the year options and then the Grand Prix names and
 * codes for the chosen year. The two buttons open dialogs over those lists, and picking a Grand
 * Prix sets gp_code and starts GrandPrixTask. GrandPrixTask fetches HTML with Jsoup off the main
 * thread, then appends rows to gpData in normal mode or refills searchData in search mode;
 * isSearch decides which of the two lists GPListAdapter shows. Scrolling to the end, the search
 * button and swipe refresh each restart GrandPrixTask after setting page and pos, which tell the
 * task where to fetch and where to scroll back to.
 */
package app.selviren.kartrider_garage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GrandPrixRanking extends AppCompatActivity {

    ListView listView;
    EditText edit;
    Button year_sp, name_sp;

    /**
     * Filled together by SpinnerTask, so the same index in arrName and arrCode refers to one Grand
     * Prix; the selection dialog relies on that pairing.
     */
    ArrayList<String> arrName = new ArrayList<String>();
    ArrayList<String> arrCode = new ArrayList<String>();

    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each
     * onPostExecute dismisses whatever it holds at that moment.
     */
    ProgressDialog dialog;
    SpinnerTask spinnerTask;
    GrandPrixTask gpTask;

    CaulyInterstitialAd fullAd;
    LinearLayout layout;

    SwipeRefreshLayout swipe;

    /**
     * The year is appended directly to these URLs, and GrandPrixTask adds further parameters to
     * the list URL; the main URL without a year is read only while no year is known.
     */
    String ajax_url = "https://kart.nexon.com/Kart/Ranking/GrandPrix/Ajax.aspx?GrandPrixYear=";
    String gp_url = "https://kart.nexon.com/Kart/Ranking/GrandPrix/List.aspx?GrandPrixYear=";
    String gp_url_main = "https://kart.nexon.com/Kart/Ranking/GrandPrix/List.aspx";

    //String 값들
    String gp_year = "";
    /**
     * Empty until a Grand Prix is picked from the dialog; swipe refresh does nothing while it is
     * empty, and a year change empties it again.
     */
    String gp_code = "";
    /**
     * Last search text; getView also compares it with each search row's name to decide which row
     * to highlight.
     */
    String srName = "";

    //데이터 리스트들
    ArrayList<GrandPrixData> gpData = new ArrayList<GrandPrixData>();
    /**
     * Holds only the latest search's results, since GrandPrixTask empties it before each search,
     * while gpData grows page by page.
     */
    ArrayList<GrandPrixData> searchData = new ArrayList<GrandPrixData>();

    //년도 선택 다이얼로그에 사용될 리스트
    ArrayList<String> arrYear = new ArrayList<String>();

    //리스트 어댑터
    GPListAdapter listAdapter = null;

    //페이지
    int page = 1;

    //임시 포지션 값 및 마지막으로 보이는 포지션 여부
    int pos = 0;
    /**
     * Set by onScroll whenever the last row is on screen, and read when scrolling stops to decide
     * whether to load more.
     */
    boolean lastitemVisibleFlag = false;
    /**
     * Chooses both the list the adapter reads and the request GrandPrixTask sends; only gpSearch
     * sets it, and swipe refresh clears it.
     */
    boolean isSearch;

    //그랑프리 리스트 값들
    public class GrandPrixData {
        /**
         * All four values are scraped text; rank has its suffix stripped so getView can compare it
         * with "1", "2" and "3", and a placeholder row uses "-" as its name and "0" as rank and
         * points.
         */
        public String userName;
        public String userGuild;
        public String userRank;
        public String userPoint;

        public GrandPrixData(String name, String guild, String rank, String point) {
            this.userName = name;
            this.userGuild = guild;
            this.userRank = rank;
            this.userPoint = point;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grand_prix_ranking);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //스피너 역할을 하는 버튼들
        year_sp = findViewById(R.id.btn_year);
        name_sp = findViewById(R.id.btn_name);

        //API 21 미만에서는 스피너 버튼의 글자 색을 검정으로 변경
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            year_sp.setTextColor(Color.BLACK);
            name_sp.setTextColor(Color.BLACK);
        }
        //검색창
        edit = findViewById(R.id.editText);

        layout = findViewById(R.id.mainLayout);

        //리스트 뷰
        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        // The adapter reads gpData or searchData through the outer fields at call time, so
        // replacing those lists needs only a notify or setAdapter, not a new adapter.
        listAdapter = new GPListAdapter(this);
        listView.setAdapter(listAdapter);

        //여기까지 스크롤 아래로 하면 다음페이지 가져오기
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Records the row count before any load so onPostExecute can scroll to the first
                // appended row: with 50 rows shown, pos becomes 50 and the list lands on the 51st
                // row after loading.
                pos = listView.getAdapter().getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (lastitemVisibleFlag) {
                        // Raises page past the last page read, e.g. from 5 to 6, and the task then
                        // reads pages 6 to 10.
                        page++;
                        gpTask = new GrandPrixTask();
                        gpTask.execute();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // E.g. first visible 40 plus 10 visible reaches the total of 50, so the flag is
                // true; the total check keeps an empty list from counting as scrolled to the end.
                lastitemVisibleFlag = (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) >= totalItemCount);
            }
        });
        //아이템 클릭시 바로 가라지 이동
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem follows isSearch, so the nickname comes from whichever list is on
                // screen.
                Intent intent = new Intent(GrandPrixRanking.this, GarageActivity.class);
                intent.putExtra("nickname", ((GrandPrixData) listAdapter.getItem(position)).userName);
                startActivity(intent);
            }
        });

        //SwipeRefresh Layout : 새로고침, 그랑프리가 선택되지 않았을 때는 새로고침 사용 못함
        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (gp_code.length() != 0) {
                    // Resets paging and both lists so the reload starts again from page 1 in
                    // normal mode.
                    page = 1;
                    pos = 0;
                    isSearch = false;
                    searchData = new ArrayList<GrandPrixData>();
                    gpData = new ArrayList<GrandPrixData>();
                    gpTask = new GrandPrixTask();
                    gpTask.execute();
                    // The refresh spinner is hidden at once, since the task's progress dialog
                    // shows the load instead.
                    swipe.setRefreshing(false);
                }
            }
        });

        //처음 시작시 AsyncTask를 사용하여 스피너의 세부설정값 변경
        spinnerTask = new SpinnerTask();
        // On this first run gp_year is empty, so the task also reads the year list before the
        // Grand Prix names.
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
     * Lists the years SpinnerTask read; arrYear stays empty if that read failed, leaving the
     * dialog with no choices.
     */
    public void selectYearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("그랑프리 년도 선택");

        //다이얼로그의 어댑터에 들어갈 YearArray
        ArrayAdapter<String> YearAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrYear);

        //선택하지 않고 다이얼로그 닫기
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        //선택시 year버튼에 선택한 값을 표시 및 리스트 갱신
        builder.setAdapter(YearAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                gp_year = arrYear.get(which);
                year_sp.setText(gp_year);
                // The new year's Grand Prix come without a chosen one, as on the first load.
                gp_code = "";
                //선택한 년도로 새 태스크 실행
                spinnerTask = new SpinnerTask();
                // Because gp_year is now set, this run skips the year list and only reloads names
                // and codes for the chosen year.
                spinnerTask.execute();
            }
        });
        builder.show();
    }

    /**
     * Offers the names for the current year; the picked index selects the matching entry in
     * arrCode.
     */
    public void selectGpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("그랑프리 선택");

        ArrayAdapter<String> GPAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, arrName);

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        builder.setAdapter(GPAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which indexes both arrName and arrCode, so the two lists must keep the same
                // length and order, as SpinnerTask fills them.
                gp_code = arrCode.get(which);
                name_sp.setText(arrName.get(which));
                gpTask = new GrandPrixTask();
                // selectGp set page to 1 before opening the dialog, so this load reads the first
                // five pages.
                gpTask.execute();
            }
        });
        builder.show();
    }

    /**
     * Empty text switches back to normal mode and clears gpData, so the full ranking reloads from
     * page 1; any other text runs a single filtered search and leaves gpData as it is.
     */
    public void gpSearch(View view) {
        srName = edit.getText().toString();

        isSearch = srName.length() != 0;
        if (!isSearch) gpData = new ArrayList<GrandPrixData>();

        // pos 0 makes onPostExecute show the results from the top.
        page = 1;
        pos = 0;
        gpTask = new GrandPrixTask();
        gpTask.execute();
    }

    /**
     * Empties the shown ranking before the dialog opens, so the old rows are gone even if the
     * dialog is cancelled; page and pos restart for the next load.
     */
    public void selectYear(View view) {
        page = 1;
        pos = 0;
        gpData = new ArrayList<GrandPrixData>();
        listAdapter.notifyDataSetChanged();
        selectYearDialog();
    }

    /**
     * Same reset as selectYear, done before a Grand Prix of the current year is picked.
     */
    public void selectGp(View view) {
        page = 1;
        pos = 0;
        gpData = new ArrayList<GrandPrixData>();
        listAdapter.notifyDataSetChanged();
        selectGpDialog();
    }

    //광고 함수
    private void showFull() {
        // Requests an interstitial ad and shows it from the receive callback; SpinnerTask calls
        // this after each run, so it happens at start and after every year change.
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder("CAULY_APP_CODE").build();
        fullAd = new CaulyInterstitialAd();
        fullAd.setAdInfo(adInfo);

        fullAd.setInterstialAdListener(new CaulyInterstitialAdListener() {
            @Override
            public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isReceive) {
                fullAd.show();
            }

            @Override
            public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
            }

            @Override
            public void onClosedInterstitialAd(CaulyInterstitialAd ad) {

            }

            @Override
            public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {

            }
        });
        fullAd.requestInterstitialAd(this);
    }

    //그랑프리 어댑터
    public class GPListAdapter extends BaseAdapter {
        /**
         * Used to get the layout inflater and the medal drawables.
         */
        private Context mContext = null;

        public GPListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // Count, item and view all read the list chosen by isSearch, so flipping isSearch
            // switches the whole list at once.
            if (!isSearch) {
                return gpData.size();
            } else {
                return searchData.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (!isSearch) {
                return gpData.get(position);
            } else {
                return searchData.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag,
            // while a reused row returns its cached holder.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.gp_item, null);

                holder.mRank = convertView.findViewById(R.id.textRank);
                holder.mName = convertView.findViewById(R.id.textName);
                holder.mPoint = convertView.findViewById(R.id.textPoint);
                holder.mImageTop = convertView.findViewById(R.id.topImage);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GrandPrixData item = null;
            // The background is set on every call, not only for a match, because a recycled row
            // may still carry the highlight of an earlier search match.
            if (!isSearch) {
                item = gpData.get(position);
                convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                item = searchData.get(position);
                // Locale.ROOT keeps case folding independent of the device language; only a row
                // whose name equals the search text apart from case is highlighted.
                if (item.userName.toLowerCase(Locale.ROOT).equals(srName.toLowerCase(Locale.ROOT))) {
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#f8d300"));
                } else {
                    convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
            //1~3위는 메달 이미지, 나머지는 순위 글자로 표시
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

            //길드가 존재하면 길드를 표시하고 아니면 길드를 없앰
            if(!item.userGuild.equals("")){
                // The flags form of Html.fromHtml exists only from API 24, so older devices use
                // the one-argument form; the guild appears bold in parentheses after the name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mName.setText(Html.fromHtml(item.userName + "<b>(" + item.userGuild + ")</b>"));
                } else {
                    holder.mName.setText(Html.fromHtml(item.userName + "<b>(" + item.userGuild + ")</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            }else {
                holder.mName.setText(item.userName);
            }

            //그랑프리 점수
            if(item.userRank.equals("1") || item.userRank.equals("2") || item.userRank.equals("3")){
                // Points for the top three are bold; all other rows use plain text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.userPoint + "점" + "</b>"));
                } else {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.userPoint + "점" + "</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            }else {
                holder.mPoint.setText(item.userPoint + "점");
            }

            return convertView;
        }
    }

    //그랑프리 홀더
    class ViewHolder {
        /**
         * Views of one gp_item row, looked up once at inflation and kept in the row's tag.
         */
        public TextView mRank;
        public TextView mName;
        public TextView mPoint;
        public ImageView mImageTop;
    }

    //그랑프리 태스크
    public class GrandPrixTask extends AsyncTask<String, Void, String> {
        public String result;
        /**
         * Rows read in the background. onPostExecute hands them to the list the adapter shows.
         */
        ArrayList<GrandPrixData> loaded = new ArrayList<GrandPrixData>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(GrandPrixRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
            // Search results replace earlier ones, so searchData is emptied and the list redrawn
            // empty before loading; gpData is kept so normal loads append to it.
            if (isSearch) searchData = new ArrayList<GrandPrixData>();
            listAdapter.notifyDataSetChanged();
        }

        /**
         * Normal mode reads five consecutive pages for gpData. Search mode fetches one page
         * filtered by rider name for searchData. Any exception ends the fetch and keeps the rows
         * already read.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                if (!isSearch) {
                    // Five pages are read per run and page advances after each one, so a run
                    // started at page 1 ends with page 6 before onPostExecute steps it back to 5.
                    int i = 0;
                    while (i < 5) {
                        // Each page request has a 3000 ms timeout.
                        Document doc = Jsoup.connect(gp_url + gp_year + "&" + "GrandPrixName=" + gp_code + "&n4pageno=" + page).timeout(3000).get();
                        Elements elem_row = doc.select("table.tb_list > tbody > tr");

                        //리스트가 비어있으면 빈 항목을 추가
                        if (elem_row.isEmpty()) {
                            // An empty page still counts toward the five, and each empty page adds
                            // its own placeholder row.
                            loaded.add(new GrandPrixData("-", "", "0", "0"));
                        } else {
                            for (Element e : elem_row) {
                                // The name comes from the rider link, while rank, guild and points
                                // come from the first, third and fourth list cells; a row with
                                // fewer than four cells throws IndexOutOfBoundsException.
                                String name = e.select("div.list_td.rider_name > span.user_name > a").text();
                                String guild = e.select("div.list_td").get(2).text();
                                String rank = e.select("div.list_td").get(0).text().replace("등", "");
                                String point = e.select("div.list_td").get(3).text();
                                loaded.add(new GrandPrixData(name, guild, rank, point));
                            }
                        }
                        page++;
                        i++;
                    }
                } else if (isSearch) {
                    // Search ignores page and sends the rider name URL-encoded as UTF-8, so spaces
                    // and non-Latin names arrive intact; only this one result page is read.
                    Document doc = Jsoup.connect(gp_url + gp_year + "&" + "GrandPrixName=" + gp_code + "&strSearchRider=" + URLEncoder.encode(srName, "UTF-8")).timeout(3000).get();
                    Elements elem_row = doc.select("table.tb_list > tbody > tr");
                    if (!elem_row.isEmpty()) {
                        for (Element e : elem_row) {
                            String name = e.select("div.list_td.rider_name > span.user_name > a").text();
                            String guild = e.select("div.list_td").get(2).text();
                            String rank = e.select("div.list_td").get(0).text().replace("등", "");
                            String point = e.select("div.list_td").get(3).text();
                            loaded.add(new GrandPrixData(name, guild, rank, point));
                        }
                    }
                }
            } catch (Exception e) {
                // Failure is only logged; onPostExecute still runs and shows whatever rows were
                // loaded.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String string) {
            // Runs on the main thread, which makes this the only place the shared lists change.
            dialog.dismiss();
            super.onPostExecute(string);
            // Steps page back to the last page read: a run over pages 6 to 10 leaves page at 11,
            // this makes it 10, and the next scroll's increment asks for 11. In search mode page
            // was not advanced, so it simply drops by one.
            page--;
            if (isSearch) searchData.addAll(loaded);
            else gpData.addAll(loaded);

            // Setting the adapter again redraws the rows and resets the scroll, so setSelection
            // then moves to pos: the first new row after a scroll load, or the top after a reset.
            listView.setAdapter(listAdapter);
            listView.setSelection(pos);
        }
    }

    //스피너 태스크: 년도 목록과 그랑프리 이름/코드 목록을 가져옴
    public class SpinnerTask extends AsyncTask<String, Void, String> {
        public String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(GrandPrixRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                //년도가 정해지지 않았다면 그랑프리 페이지에서 첫 년도와 년도 목록을 가져옴
                if (gp_year.length() == 0) {
                    Document doc = Jsoup.connect(gp_url_main).timeout(3000).get();
                    //스피너 년도 첫번째 정보 세팅
                    gp_year = doc.select("div.grand_choice > select.grand_sel > option").first().text();

                    // Uses the default timeout; arrYear is only appended to, and this block runs
                    // only while gp_year is empty, so in practice the year list is filled once at
                    // start.
                    Document doc_sp = Jsoup.connect(gp_url + gp_year).get();
                    Elements elem_sp = doc_sp.select("div.grand_choice > select.grand_sel > option");

                    //스피너 년도에 보여질 arrayList 정보 세팅
                    for (Element el : elem_sp) {
                        arrYear.add(el.text().replace("이전", ""));
                    }
                }
                //여기서 년도에 알맞는 그랑프리 이름 리스트를 가져옴
                Document doc_ajax = Jsoup.connect(ajax_url + gp_year).get();
                String ajax_text = doc_ajax.text();
                //18번째부터 } 까지 문자열을 가져와야함
                ajax_text = ajax_text.substring(18, ajax_text.lastIndexOf("}"));
                //잘 가져와진것을 JSONArray로 구현
                JSONArray jsonArray = new JSONArray(ajax_text);

                //추가적으로 name, code 를 세팅
                arrName = new ArrayList<String>();
                // Fresh lists are made only after parsing succeeds, so the dialog keeps the
                // previous entries if the request fails; a failure inside the loop leaves them
                // partly filled.
                arrCode = new ArrayList<String>();
                //arrName과 arrCode에 값 설정
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    arrName.add(jsonObject.getString("strGrandPrixName"));
                    arrCode.add(jsonObject.getString("codeGrandPrix"));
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
        protected void onPostExecute(String string) {
            dialog.dismiss();
            super.onPostExecute(string);
            // The year button is updated only when gp_year appears in arrYear.
            if (arrYear.contains(gp_year)) {
                year_sp.setText(arrYear.get(arrYear.indexOf(gp_year)));
            }
            // The name button shows the first Grand Prix of the loaded year, if the list came in.
            if (arrName.size() != 0) name_sp.setText(arrName.get(0));
            // Showing the first name does not select it: gp_code stays empty, so no ranking loads
            // until a Grand Prix is picked from the dialog.
            showFull();
        }
    }
}
