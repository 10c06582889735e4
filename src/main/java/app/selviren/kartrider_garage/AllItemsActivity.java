/*
 * Shows every item the current rider owns in a searchable list, and opens a detail dialog when an
 * item's image is tapped. GarageParser delivers items one at a time through
 * ItemDataReceiveListener. Each item is appended to the static lists mListData, itemDetail and
 * itemEffect at the same index, and the subtitle tracks progress against sumCount. Because the
 * lists are static, a later visit for the same nickname reuses them and skips both the prompt and
 * the fetch. Typing in the search box runs ListFilter, which points the adapter's filterList
 * either at mListData itself or at a filtered copy.
 */
package app.selviren.kartrider_garage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class AllItemsActivity extends AppCompatActivity
{
    private ListView itemList;
    LinearLayout layout;
    GarageParser mParser = null;
    private ListViewAdapter mAdapter = null;
    private Button clear;
    private AlertDialog mDialog = null;
    private EditText search;

    /**
     * Static so a recreated screen keeps the loaded items. Entry i here matches entry i in
     * itemDetail and itemEffect, and the image click handler depends on that through indexOf.
     */
    static private ArrayList<ListData> mListData = new ArrayList<>();
    private static ArrayList<String> itemDetail = new ArrayList<String>();
    private static ArrayList<String> itemEffect = new ArrayList<String>();
    /**
     * Nickname whose items the static lists currently hold; onCreate compares it with
     * GarageActivity.nickname to decide whether the cache can be reused.
     */
    private static String nickName = "";
    /**
     * Total number of items expected. Progress and the completion check both compare
     * mListData.size() against it.
     */
    private Integer sumCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_items);
        search = findViewById(R.id.itemSearch);
        clear = findViewById(R.id.item_button_clear);
        clear.setVisibility(View.INVISIBLE);
        clear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                search.setText("");
            }
        });
        layout = findViewById(R.id.activity_all_items);
        itemList = findViewById(R.id.itemList);
        itemList.setFastScrollEnabled(true);

        // A different rider was opened, so the lists are replaced with empty ones. The adapter is
        // built after this step, so its filterList refers to the new list rather than the old one.
        if(!(nickName.equals(GarageActivity.nickname)))
        {
            mListData = new ArrayList<>();
            itemDetail = new ArrayList<>();
            itemEffect = new ArrayList<>();
        }

        nickName = GarageActivity.nickname;
        // The listener is attached here, before parseItem can run from the dialog's positive
        // button, so no callback is missed.
        mParser = new GarageParser(AllItemsActivity.this, nickName, GarageActivity.accountType);
        mParser.setItemDataReceiveListener(new GarageParser.ItemDataReceiveListener()
        {
            @Override
            public void onItemCountReceive(int track, int engine, int track_color, int skin, int item)
            {
                // For example, counts of 10, 20, 5, 3 and 12 give 50 expected items.
                sumCount = track + engine + track_color + skin + item;
            }

            @Override
            public void onAllItemReceive(GarageParser.ItemData data)
            {
                // The search filter reads mListData on its own thread.
                synchronized (mListData)
                {
                    mListData.add(new ListData(data.getImage(), data.getName(), data.getCount()));
                }
                // Detail and effect are appended right after the row so all three lists stay the
                // same length and aligned by index.
                itemDetail.add(data.getDetail());
                itemEffect.add(data.getEffect());

                // Until a search is made, filterList is the same object as mListData, so this
                // refresh shows the new row.
                mAdapter.notifyDataSetChanged();

                // For example, 25 of 50 received gives 50.0, which the subtitle shows as 50%.
                double currentPercent = ((double)mListData.size() / (double)sumCount) * 100;

                if(getSupportActionBar() != null)
                {
                    getSupportActionBar().setSubtitle("가져오는 중..(" + mListData.size() + "개/" + sumCount + "개)" + " [" + (int)currentPercent + "%]");
                }

                // Loading counts as finished when the received count equals the expected total.
                // The subtitle then switches to nickname and total, and a snackbar is shown.
                if(mListData.size() == sumCount)
                {
                    if(getSupportActionBar() != null)
                    {
                        getSupportActionBar().setSubtitle(nickName + " / 총 " + mListData.size() + "개");
                    }
                    Snackbar.make(layout, getResources().getString(R.string.complete_load_items), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRepresentationItemReceive(ArrayList<GarageParser.ItemData> repData)
            {
                //사용하지 않음
            }
        });

        // An empty list means nothing is cached for this rider, so a confirmation dialog gates the
        // fetch. Otherwise the cached items are shown at once with their total.
        if(mListData.size() == 0) //데이터 소모 경고
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(AllItemsActivity.this);
            alert.setTitle("경고");
            alert.setMessage("아이템 개수에 따라 데이터가 소모될 수 있습니다. 그래도 보시겠습니까?");

            // Not cancelable, so the user must pick one button: yes starts the fetch, no closes
            // the screen.
            alert.setCancelable(false);
            alert.setPositiveButton("네", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    mDialog.dismiss();
                    // parseItem is called only here, so nothing is fetched unless the user
                    // confirms.
                    mParser.parseItem();

                    Snackbar.make(layout, getResources().getString(R.string.x_engine_notify), Snackbar.LENGTH_INDEFINITE).setAction("확인", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Toast.makeText(AllItemsActivity.this, getResources().getString(R.string.x_engine_after), Toast.LENGTH_LONG).show();
                        }
                    }).show();
                }
            });
            alert.setNegativeButton("아니요", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });

            // The dialog is created and shown on the main looper after onCreate returns. mDialog
            // is assigned here, before the positive button can be pressed, because that button
            // dismisses it.
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mDialog = alert.create();
                    mDialog.show();
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable);
        }
        else
        {
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setSubtitle(nickName + " / 총 " + mListData.size() + "개");
            }
        }

        // The adapter captures mListData at construction, so it must be created after the possible
        // reset above.
        mAdapter = new ListViewAdapter(this);
        itemList.setAdapter(mAdapter);

        //Edittext
        search.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // input창에 문자를 입력할때마다 호출된다.
                if(s.length() > 0)
                {
                    // The filter runs asynchronously, and its results arrive later in
                    // publishResults.
                    mAdapter.getFilter().filter(s.toString());
                    clear.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Passing null makes ListFilter return the full list. The clear button is
                    // visible only while there is text to clear.
                    mAdapter.getFilter().filter(null);
                    clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

        });
    }

    /**
     * Shows a cancelable dialog with the item name as its title and the detail text as its
     * message, posted to the main looper like the warning dialog.
     */
    public void itemDetailDialog(String itemText, String itemDetail)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(itemText);
        alert.setMessage(itemDetail);

        alert.setCancelable(true);
        alert.setPositiveButton("확인", null);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                alert.show();
            }
        };
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the parser's work when the screen is destroyed. Whatever has been received stays
        // in the static lists, but a list still loading is not kept as this rider's cache, so the
        // next visit fetches it again.
        if(mParser.isRunning()) nickName = "";
        mParser.stopTask();
    }

    /**
     * One row's data: bitmap, name and an already formatted count string. There is no equals
     * override, so indexOf finds a row by reference identity.
     */
    public static class ListData
    {
        public Bitmap mImage;
        public String mName;
        public String mCount;

        public ListData(Bitmap img,String name,String count)
        {
            this.mImage = img;
            this.mName = name;
            this.mCount = count;
        }
    }

    /**
     * Holds a row's subviews, stored in the row view's tag so recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        public ImageView itemImage;
        public TextView itemName;
        public TextView itemCount;
    }

    /**
     * Serves either the whole mListData or a search result, depending on which list filterList
     * currently references.
     */
    private class ListViewAdapter extends BaseAdapter implements Filterable
    {
        private Context mContext = null;
        private ArrayList<ListData> filterList = null;

        public ListViewAdapter(Context mContext)
        {
            super();
            this.mContext = mContext;
            this.filterList = mListData;
        }

        @Override
        public int getCount()
        {
            return filterList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return filterList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids change whenever the filter changes.
            return position;
        }

        Filter listFilter;
        @Override
        public Filter getFilter()
        {
            // Created on first use and reused for every later search.
            if(listFilter == null)
            {
                listFilter = new ListFilter();
            }
            return listFilter;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // Inflates and looks up subviews only when there is no recycled view; otherwise it
            // reuses the holder from the tag.
            if(convertView == null)
            {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item, null);

                holder.itemImage = convertView.findViewById(R.id.itemImage);
                holder.itemName = convertView.findViewById(R.id.itemName);
                holder.itemName.setSelected(true);
                holder.itemCount = convertView.findViewById(R.id.itemCount);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            ListData mData = filterList.get(pos);

            holder.itemImage.setImageBitmap(mData.mImage);
            holder.itemName.setText(mData.mName);
            holder.itemCount.setText(mData.mCount);

            holder.itemImage.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // pos indexes filterList, which may be a filtered subset, so the row is mapped
                    // back to its index in mListData to read the matching effect and detail.
                    String effect = itemEffect.get(mListData.indexOf(getItem(pos)));
                    // An effect of length 0 or 1 counts as no effect, so only the detail is shown;
                    // a longer effect is appended under the detail.
                    if(effect.length() <= 1)
                    {
                        itemDetailDialog(filterList.get(pos).mName, itemDetail.get(mListData.indexOf(getItem(pos))));
                    }
                    else
                    {
                        itemDetailDialog(filterList.get(pos).mName, itemDetail.get(mListData.indexOf(getItem(pos))) + "\n\n효과 : " + effect);
                    }
                }
            });
            return convertView;
        }

        private class ListFilter extends Filter
        {

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                if(constraint == null || constraint.length() == 0)
                {
                    // Returns mListData itself rather than a copy, so after clearing the search,
                    // rows that arrive later show up again.
                    results.values = mListData;
                    results.count = mListData.size();
                }
                else
                {
                    // 검색이 필요할 경우
                    ArrayList<ListData> listResult = new ArrayList<>();

                    // Holds the same lock the receive callback takes while appending, so the list
                    // cannot change during iteration.
                    synchronized (mListData)
                    {
                        for(ListData data : mListData)
                        {
                            // Case-insensitive substring match; for example "kart" matches "Red
                            // KART".
                            if(data.mName.toUpperCase().contains(constraint.toString().toUpperCase()))
                            {
                                listResult.add(data);
                            }
                        }
                    }
                    results.values = listResult;
                    results.count = listResult.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread and swaps the list that getCount, getItem and getView
                // read.
                filterList = (ArrayList<ListData>) results.values;

                // When there are matches, the list is refreshed and the subtitle shows either the
                // match count or, with an empty box, the nickname and total. With no matches,
                // notifyDataSetInvalidated is called instead.
                if(results.count > 0)
                {
                    notifyDataSetChanged();
                    if(getSupportActionBar() != null)
                    {
                        if(search.getText().length() != 0)
                        {
                            getSupportActionBar().setSubtitle("검색 결과 : " + filterList.size() + "개");
                        }
                        else
                        {
                            getSupportActionBar().setSubtitle(nickName + " / 총 " + mListData.size() + "개");
                        }
                    }
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
