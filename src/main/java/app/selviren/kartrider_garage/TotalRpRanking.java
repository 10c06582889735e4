/*
 * The scroll, refresh and search handlers set the shared page, pos and isSearch fields and start a
 * new RankTask. The task reads ranking pages in the background and, in onPostExecute, adds its
 * rows to rpData or searchData and scrolls back to pos. RpListAdapter shows whichever list
 * isSearch selects. Ranks 1 to 3 get a medal instead of a number, and tapping any row opens that
 * rider's garage through the "nickname" extra.
 */
package app.selviren.kartrider_garage;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The riders' ranking by total RP. Like its sibling boards it loads five pages at a time, more
 * when scrolled to the end, and switches to a separate result list for a rider search.
 */
public class TotalRpRanking extends AppCompatActivity {
    ListView listView;
    ProgressDialog dialog;
    SwipeRefreshLayout swipe;
    EditText edit;
    RankTask rankTask;
    RpListAdapter listAdapter;

    String ranking_url = "https://kart.nexon.com/Kart/Ranking/TotalRp/List.aspx";
    String srName = "";
    /**
     * After a full list load, this holds the last page fetched, not the next one to fetch.
     */
    int page = 1;
    /**
     * Row count at the last scroll-state change, or 0 after a refresh or search; onPostExecute
     * scrolls back to it.
     */
    int pos = 0;
    /**
     * Set by onScroll while the last row is on screen; more pages load only if it is still set
     * when scrolling stops.
     */
    boolean lastitemVisibleFlag = false;
    /**
     * Selects searchData over rpData in the adapter, and a name search over a page load in
     * RankTask.
     */
    boolean isSearch = false;

    ArrayList<RpData> rpData = new ArrayList<>();
    ArrayList<RpData> searchData = new ArrayList<>();

    public class RpData {
        public String riderName;
        public String riderRp;
        public String riderRank;

        public RpData(String riderName, String riderRp, String riderRank) {
            this.riderName = riderName;
            this.riderRp = riderRp;
            this.riderRank = riderRank;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_rp_ranking);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        edit = findViewById(R.id.editText);
        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        listAdapter = new RpListAdapter(this);
        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Recorded on every state change; with 100 rows it is 100, which after an append
                // is the index of the first new row.
                pos = listView.getAdapter().getCount();
                if (scrollState == SCROLL_STATE_IDLE && lastitemVisibleFlag) {
                    // page holds the last page fetched, so this moves to the first unread one:
                    // after pages 1 to 5 it is 5, and the task starts at 6.
                    page++;
                    rankTask = new RankTask();
                    rankTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The totalItemCount guard keeps an empty list from counting as scrolled to its
                // end, where 0 + 0 >= 0 would hold.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TotalRpRanking.this, GarageActivity.class);
                // getItem follows isSearch, so a tap on a search result opens that result's rider.
                intent.putExtra("nickname", ((RpData) listAdapter.getItem(position)).riderName);
                startActivity(intent);
            }
        });

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                pos = 0;
                isSearch = false;
                // Both lists are replaced, so after a refresh only the rows the new task loads are
                // shown.
                searchData = new ArrayList<>();
                rpData = new ArrayList<>();
                rankTask = new RankTask();
                rankTask.execute();
                // The swipe spinner stops at once; the task's progress dialog shows the load
                // instead.
                swipe.setRefreshing(false);
            }
        });

        rankTask = new RankTask();
        rankTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes would otherwise leave its progress dialog
        // behind.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * An empty search box goes back to the full ranking list.
     */
    public void rankSearch(View v) {
        srName = edit.getText().toString();
        isSearch = srName.length() != 0;
        // A new search leaves rpData as it is; only an emptied search box drops it and reloads
        // from page 1.
        if (!isSearch) rpData = new ArrayList<>();
        page = 1;
        pos = 0;
        rankTask = new RankTask();
        rankTask.execute();
    }

    /**
     * Loads five ranking pages into rpData, or one search result page into searchData.
     */
    public class RankTask extends AsyncTask<String, Void, String> {
        /**
         * Rows read in the background. onPostExecute hands them to the list the adapter shows.
         */
        ArrayList<RpData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(TotalRpRanking.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();
            // A new search replaces the previous results, while a full-list load keeps rpData so
            // that scrolled pages append to it.
            if (isSearch) searchData = new ArrayList<>();
            listAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (!isSearch) {
                    for (int i = 0; i < 5; i++) {
                        // Reads five pages starting at page and advances page after each one;
                        // starting at 6, it reads 6 to 10 and leaves page at 11.
                        Document doc = Jsoup.connect(ranking_url + "?n4PageNo=" + page).timeout(3000).get();
                        Elements rows = doc.select("table.tb_list > tbody > tr");
                        // A page past the end adds one placeholder row, as on the sibling boards.
                        if (rows.isEmpty()) {
                            loaded.add(new RpData("-", "0", "0"));
                        } else {
                            for (Element e : rows) {
                                loaded.add(row(e));
                            }
                        }
                        page++;
                    }
                } else {
                    // A search asks for one result page by rider name, URL-encoded as UTF-8, and
                    // leaves page as it was.
                    Document doc = Jsoup.connect(ranking_url + "?strSearchRider=" + URLEncoder.encode(srName, "UTF-8")).timeout(3000).get();
                    for (Element e : doc.select("table.tb_list > tbody > tr")) {
                        loaded.add(row(e));
                    }
                }
            } catch (Exception e) {
                // A timeout or parse failure stops the load; rows already in loaded are still
                // shown, and page has advanced once per page read completely.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Cells: 0 the rank with its "등" suffix, 1 the rider, 2 the RP.
         */
        private RpData row(Element e) {
            String name = e.select("div.list_td.rider_name > span.user_name > a").text();
            // A first cell of "12등" gives the rank "12". A row with fewer than three list_td cells
            // throws and ends the load.
            String rank = e.select("div.list_td").get(0).text().replace("등", "");
            String rp = e.select("div.list_td").get(2).text();
            return new RpData(name, rp, rank);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // Undoes the final increment so page names the last page fetched; after reading 6 to
            // 10, it goes from 11 to 10.
            page--;
            // Rows join the shown list here on the main thread, and notifyDataSetChanged follows
            // at once.
            if (isSearch) searchData.addAll(loaded);
            else rpData.addAll(loaded);
            listAdapter.notifyDataSetChanged();
            // pos is the row count from before the load, so after an append this lands on the
            // first new row.
            listView.setSelection(pos);
        }
    }

    public class RpListAdapter extends BaseAdapter {
        private Context mContext;

        public RpListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return isSearch ? searchData.size() : rpData.size();
        }

        @Override
        public Object getItem(int position) {
            return isSearch ? searchData.get(position) : rpData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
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

            RpData item = (RpData) getItem(position);
            // Only the searched rider's own row is highlighted; recycled rows are reset to white.
            boolean found = isSearch && item.riderName.toLowerCase(Locale.ROOT).equals(srName.toLowerCase(Locale.ROOT));
            convertView.findViewById(R.id.lettercv).setBackgroundColor(Color.parseColor(found ? "#f8d300" : "#ffffff"));

            // Ranks 1, 2 and 3 show a medal in place of the rank text, with the RP in bold.
            if (item.riderRank.equals("1") || item.riderRank.equals("2") || item.riderRank.equals("3")) {
                int medal = item.riderRank.equals("1") ? R.drawable.medal_gold : item.riderRank.equals("2") ? R.drawable.medal_silver : R.drawable.medal_bronze;
                holder.mImageTop.setVisibility(View.VISIBLE);
                holder.mImageTop.setImageDrawable(ContextCompat.getDrawable(mContext, medal));
                holder.mRank.setVisibility(View.GONE);
                // Html.fromHtml with a flags argument exists only from API 24 (N); older devices
                // use the one-argument form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.riderRp + "RP</b>"));
                } else {
                    holder.mPoint.setText(Html.fromHtml("<b>" + item.riderRp + "RP</b>", Html.FROM_HTML_MODE_LEGACY));
                }
            } else {
                holder.mImageTop.setVisibility(View.GONE);
                holder.mRank.setVisibility(View.VISIBLE);
                holder.mRank.setText(item.riderRank + "위");
                holder.mPoint.setText(item.riderRp + "RP");
            }
            holder.mName.setText(item.riderName);
            return convertView;
        }
    }

    /**
     * Kept in each row's tag, so a recycled row reuses these four views without looking them up
     * again.
     */
    class ViewHolder {
        public TextView mRank;
        public TextView mName;
        public TextView mPoint;
        public ImageView mImageTop;
    }
}
