/*
 * Shows the time-attack records in GarageActivity.s1Data as a vertical RecyclerView list. The
 * adapter reads that static list directly on every count and bind and keeps no copy of its own.
 * Each row shows the map, the kart and the record, a rank colored by place, and the gap shown with
 * a "+ " prefix.
 */
package app.selviren.kartrider_garage;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class Speed1Fragment extends Fragment {

    /**
     * Creates the fragment with no arguments bundle; the rows come from GarageActivity.s1Data.
     */
    public static Speed1Fragment newInstance() {
        return new Speed1Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the fragment manager adds it to the
        // container.
        View v = inflater.inflate(R.layout.speed1_fragment, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recycler1);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        TimeAttackAdapter adapter = new TimeAttackAdapter();
        recyclerView.setAdapter(adapter);

        // Asks for a full rebind from the current contents of s1Data.
        adapter.notifyDataSetChanged();

        return v;
    }

    /**
     * Binds AttackData rows from s1Data into the attack_item layout.
     */
    public class TimeAttackAdapter extends RecyclerView.Adapter<TimeAttackAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView mapText;
            TextView rankText;
            TextView kartText;
            TextView recordText;
            TextView gapText;

            ViewHolder(View itemView) {
                super(itemView);

                // 뷰 객체에 대한 참조. (hold strong reference)
                mapText = itemView.findViewById(R.id.textMap);
                rankText = itemView.findViewById(R.id.textRank);
                kartText = itemView.findViewById(R.id.textKart);
                recordText = itemView.findViewById(R.id.textRecord);
                gapText = itemView.findViewById(R.id.textGap);
            }
        }

        @NonNull
        @Override
        public TimeAttackAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.attack_item, parent, false);
            return new TimeAttackAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TimeAttackAdapter.ViewHolder holder, int position) {
            // position is used directly as an index into s1Data.
            AttackData item = GarageActivity.s1Data.get(position);

            holder.mapText.setText(item.name);
            holder.mapText.setSelected(true);
            // Ranks "1위" to "3위" get their own colors, and anything else falls back to black.
            switch (item.ranking) {
                case "1위":
                    holder.rankText.setTextColor(Color.parseColor("#f6b300"));
                    break;
                case "2위":
                    holder.rankText.setTextColor(Color.parseColor("#4b4b4b"));
                    break;
                case "3위":
                    holder.rankText.setTextColor(Color.parseColor("#f46200"));
                    break;
                default:
                    holder.rankText.setTextColor(Color.parseColor("#000000"));
                    break;
            }
            holder.rankText.setText(item.ranking);
            holder.rankText.setSelected(true);
            holder.kartText.setText(item.kart);
            holder.kartText.setSelected(true);
            holder.recordText.setText(item.record);
            // Example: a gap of 1.07 is shown as "+ 1.07".
            holder.gapText.setText("+ " + item.gap);
        }

        @Override
        public int getItemCount() {
            // The size comes from s1Data at each call, so the row count follows that list.
            return GarageActivity.s1Data.size();
        }
    }
}
