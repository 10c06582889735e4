/*
 * Shows a rider's emblems for one category as a searchable list, fetched one at a time through
 * GarageParser and cached in static lists that outlive the activity. The rider's nickname and the
 * category are also static, so coming back to the same rider shows the cached list without
 * fetching again. For a new rider or an empty cache, a confirmation dialog must be accepted before
 * parseEmblem starts. Each emblem that arrives goes into four parallel lists kept index-aligned:
 * row data in mListData, and detail, condition and extra text in the other three. A Filter narrows
 * the rows by name on a worker thread, and tapping a row's image maps the filtered row back to its
 * index in mListData to open a detail dialog.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class AllEmblemsActivity extends AppCompatActivity {

    /**
     * Rows in arrival order; the three string lists below hold the same emblem at the same index,
     * so every add or reset must touch all four together.
     */
    private static ArrayList<ListData> mListData = new ArrayList<>();

    private static ArrayList<String> emblemDetail = new ArrayList<>();

    private static ArrayList<String> emblemCondition = new ArrayList<>();

    private static ArrayList<String> emblemEtc = new ArrayList<>();

    /**
     * Nickname whose data the static lists hold; compared with GarageActivity.nickname in onCreate
     * to decide whether the cache can be reused.
     */
    private static String nickName = "";

    /**
     * Index into the category string array, kept across activity instances and sent to
     * parseEmblem.
     */
    private static int category = 0;

    private ListView emblemList;

    private ListViewAdapter mAdapter;

    private EditText search;

    private Button clear;

    private AlertDialog mDialog;

    /**
     * Total number of emblems the parser announced; used for the progress percentage and to detect
     * when loading is complete.
     */
    private Integer sumCount;

    LinearLayout layout;

    GarageParser garageParser = null;

    String[] embcat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_emblems);

        mAdapter = null;
        sumCount = 0;
        mDialog = null;

        search = findViewById(R.id.emblemSearch);
        clear = findViewById(R.id.emblem_button_clear);
        clear.setVisibility(View.INVISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
            }
        });

        layout = findViewById(R.id.activity_all_items);
        emblemList = findViewById(R.id.emblemList);
        emblemList.setFastScrollEnabled(true);

        // A different rider means the cached lists belong to someone else, so fresh lists replace
        // them before any new data arrives.
        if (!nickName.equals(GarageActivity.nickname)) {
            mListData = new ArrayList<>();
            emblemDetail = new ArrayList<>();
            emblemCondition = new ArrayList<>();
            emblemEtc = new ArrayList<>();
        }
        embcat = getResources().getStringArray(R.array.category);
        nickName = GarageActivity.nickname;
        garageParser = new GarageParser(this, nickName, GarageActivity.accountType);
        garageParser.setEmblemDataReceiveListener(new GarageParser.EmblemDataReceiveListener() {
            @Override
            public void onCountReceive(String count) {
                // Arrives before the emblems themselves; the progress line and completion check
                // below divide by and compare against this value.
                sumCount = Integer.parseInt(count);
            }

            @Override
            public void onEmblemDataReceive(GarageParser.EmblemData data) {
                // The search filter reads mListData on its own thread.
                synchronized (mListData) {
                    mListData.add(new ListData(data.getImage(), data.getBigImage(), data.getName(), data.getRating()));
                }
                // These three adds keep the detail lists at the same index as the row just added
                // to mListData, which the image click handler relies on.
                emblemDetail.add(data.getDetail());
                emblemCondition.add(data.getCondition());
                emblemEtc.add(data.getEtc());

                // mAdapter is set further down in onCreate, but parsing only starts from a dialog
                // click or a category choice, both of which run after onCreate has returned.
                mAdapter.notifyDataSetChanged();

                if (getSupportActionBar() != null) {
                    // Progress as a percentage, e.g. 45 received of 180 gives 45 / 180 * 100 =
                    // 25.0, shown as 25% after the int cast.
                    double count = ((double) mListData.size()) / sumCount * 100;
                    getSupportActionBar().setSubtitle("가져오는 중..(" + mListData.size() + "개/" + sumCount + "개) [" + (int) count + "%]");
                }

                // The list is complete once its size reaches the announced total; the subtitle
                // then switches from progress to the nickname, category name and count.
                if (mListData.size() == sumCount) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setSubtitle(nickName + " / " + embcat[category] + " " + mListData.size() + "개");
                    }
                    Snackbar.make(layout, getResources().getString(R.string.complete_load_emblems), Snackbar.LENGTH_LONG).show();
                }

            }
        });

        // An empty cache means nothing has been fetched for this rider yet, so the user must
        // confirm before the download starts; otherwise the cached rows are shown as they are.
        if (mListData.size() == 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("경고");
            alert.setMessage("엠블럼 개수에 따라 데이터가 소모될 수 있습니다. 그래도 보시겠습니까?");
            alert.setCancelable(false);
            alert.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mDialog is assigned in the posted Runnable below, which runs before the
                    // dialog can be shown and clicked.
                    mDialog.dismiss();
                    garageParser.parseEmblem(category);
                }
            });
            alert.setNegativeButton("아니요", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Creating and showing the dialog is posted to the main looper, so it runs after
            // onCreate returns and after mAdapter has been set.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDialog = alert.create();
                    mDialog.show();
                }
            });
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(nickName + " / " + embcat[category] + " " + mListData.size() + "개");
            }
        }

        mAdapter = new ListViewAdapter(this);
        // ListViewAdapter reads mListData when it is constructed, so it must be built after the
        // lists have been reset above.
        emblemList.setAdapter(mAdapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text filters by name; empty text passes null, which makes the filter
                // return the whole list. The clear button is only visible while there is text.
                if (s.length() > 0) {
                    mAdapter.getFilter().filter(s.toString());
                    clear.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.getFilter().filter(null);
                    clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.emblem_category, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Changing category is ignored while a fetch is running, so a second parse cannot start
        // over the first.
        if (item.getItemId() == R.id.embcat && !garageParser.isRunning()) {
            selectCategoryDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The parser is stopped when the activity is destroyed. The static lists keep whatever had
        // already arrived, but a list still loading is not kept as this rider's cache, so the next
        // visit fetches it again.
        if (garageParser.isRunning()) nickName = "";
        garageParser.stopTask();
    }

    /**
     * Offers the category names as a single-choice list; picking one throws away the current lists
     * and fetches that category from scratch.
     */
    public void selectCategoryDialog(){
        androidx.appcompat.app.AlertDialog.Builder dia = new androidx.appcompat.app.AlertDialog.Builder(this);
        dia.setTitle("엠블럼 성격");
        ArrayAdapter arr = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, embcat);
        dia.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dia.setAdapter(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                category = which;
                // New lists replace the old ones rather than clearing them. The adapter is rebuilt
                // next because its filterList still points at the old list.
                mListData = new ArrayList<>();
                emblemDetail = new ArrayList<>();
                emblemCondition = new ArrayList<>();
                emblemEtc = new ArrayList<>();
                mAdapter = new ListViewAdapter(AllEmblemsActivity.this);
                emblemList.setAdapter(mAdapter);
                garageParser.parseEmblem(category);
            }
        });
        dia.show();
    }

    /**
     * One row of the list: a small image shown in the row, a large image for the detail dialog,
     * and the name and rating text.
     */
    public static class ListData {
        public Bitmap mImage;
        public Bitmap bigImage;
        public String mName;
        public String mRating;

        public ListData(Bitmap mImage, Bitmap bigImage, String mName, String mRating) {
            this.mImage = mImage;
            this.bigImage = bigImage;
            this.mName = mName;
            this.mRating = mRating;
        }
    }

    /**
     * Holds a row's child views, stored as the view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        public ImageView emblemImage;
        public TextView emblemName;
        public TextView emblemRating;
    }

    /**
     * Builds the detail dialog from an inflated layout and prefixes the acquisition condition with
     * a label. Showing it is posted to the main looper.
     */
    public void emblemDetailDialog(String name, String detail, String collect, String etc, Bitmap image) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.emblem_detail_layout, null);
        ImageView imageView = dialogView.findViewById(R.id.embImage);
        imageView.setImageBitmap(image);
        TextView detailView = dialogView.findViewById(R.id.embDetail);
        detailView.setText(detail);
        TextView collectView = dialogView.findViewById(R.id.embCollect);
        collectView.setText("획득 조건 : \n" + collect);
        TextView etcView = dialogView.findViewById(R.id.embEtc);
        etcView.setText(etc);
        builder.setTitle(name);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setPositiveButton("확인", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    private class ListViewAdapter extends BaseAdapter implements Filterable {
        /**
         * Starts as the same list object as mListData, so rows added later appear without
         * filtering; the filter replaces it with a separate list while a search is active.
         */
        private ArrayList<ListData> filterList = mListData;
        Filter listFilter;
        private Context mContext = null;

        public ListViewAdapter(Context mContext) {
            super();
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return filterList.size();
        }

        @Override
        public Object getItem(int position) {
            return filterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; the view is returned to the ListView, which adds it
                // itself.
                view = inflater.inflate(R.layout.emblem, null);
                viewHolder.emblemImage = view.findViewById(R.id.emblemImage);
                viewHolder.emblemName = view.findViewById(R.id.emblemName);
                // Marking the name selected lets a TextView set to marquee scroll a long name.
                viewHolder.emblemName.setSelected(true);
                viewHolder.emblemRating = view.findViewById(R.id.emblemRating);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ListData mData = filterList.get(pos);
            viewHolder.emblemImage.setImageBitmap(mData.mImage);
            viewHolder.emblemName.setText(mData.mName);

            String rating = mData.mRating;
            int code = -1;
            // Maps the rating text to a number for the colour switch below. Any other text leaves
            // code at -1, which matches no case, so the rating text is not set for that row.
            switch (rating) {
                case "Rare":
                    code = 0;
                    break;
                case "Mania":
                    code = 1;
                    break;
                case "Hard":
                    code = 2;
                    break;
                case "Normal":
                    code = 3;
                    break;
                case "Easy":
                    code = 4;
                    break;
            }

            switch (code) {
                case 4:
                    // Before Android N (API 24) only the one-argument Html.fromHtml exists; from N
                    // on the flag version is used. Each case wraps the rating in a font tag with
                    // its own colour.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#c64a14>" + mData.mRating + "</font>"));
                    } else {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#c64a14>" + mData.mRating + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                    break;
                case 3:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#165d88>" + mData.mRating + "</font>"));
                    } else {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#165d88>" + mData.mRating + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#be2120>" + mData.mRating + "</font>"));
                    } else {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#be2120>" + mData.mRating + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                    break;
                case 1:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#494949>" + mData.mRating + "</font>"));
                    } else {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#494949>" + mData.mRating + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                    break;
                case 0:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#7d2200>" + mData.mRating + "</font>"));
                    } else {
                        viewHolder.emblemRating.setText(Html.fromHtml("<font color=#7d2200>" + mData.mRating + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                    break;
            }

            // A new listener is set on each bind, so a recycled row's image opens the emblem now
            // at pos and not the one it showed before.
            viewHolder.emblemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos indexes the filtered list, but the detail lists follow mListData.
                    // indexOf finds the same object there, e.g. filtered row 0 that is the eighth
                    // emblem overall gives index 7 in all three lists.
                    emblemDetailDialog(filterList.get(pos).mName, emblemDetail.get(mListData.indexOf(getItem(pos))), emblemCondition.get(mListData.indexOf(getItem(pos))), emblemEtc.get(mListData.indexOf(getItem(pos))), filterList.get(pos).bigImage);
                }
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            if (listFilter == null) {
                listFilter = new ListFilter();
            }
            return listFilter;
        }

        private class ListFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<ListData> tmpList = new ArrayList<>();
                    synchronized (mListData) {
                        for (ListData emb : mListData) {
                            // Match is a case-insensitive substring test on the name: "ace"
                            // matches "Race Ace".
                            if (emb.mName.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                tmpList.add(emb);
                            }
                        }
                    }
                    results.values = tmpList;
                    results.count = tmpList.size();
                } else {
                    // With no constraint the result is mListData itself rather than a copy, so
                    // rows that arrive later still show.
                    results.values = mListData;
                    results.count = mListData.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Called on the UI thread. A search with no matches makes filterList empty and
                // invalidates the list instead of notifying a change.
                filterList = (ArrayList<ListData>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                    if (getSupportActionBar() != null) {
                        // The subtitle shows the match count while there is search text; otherwise
                        // it shows the nickname and the total row count.
                        if (search.getText().length() != 0) {
                            getSupportActionBar().setSubtitle("검색 결과 : " + filterList.size() + "개");
                        } else {
                            getSupportActionBar().setSubtitle(nickName + " / 총 " + mListData.size() + "개");
                        }
                    }
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
