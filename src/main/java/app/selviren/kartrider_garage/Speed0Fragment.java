/*
 * Shows the time-attack records in GarageActivity.s0Data as a vertical RecyclerView list.
 * onCreateView inflates the layout and attaches a TimeAttackAdapter. The adapter reads the static
 * list directly on every count and bind and keeps no copy, so that list must be filled before the
 * fragment is displayed.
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

public class Speed0Fragment extends Fragment {

    /**
     * Creates the fragment with no arguments bundle; all data comes from GarageActivity.s0Data.
     */
    public static Speed0Fragment newInstance() {
        return new Speed0Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only delegates to the superclass; visibility changes trigger no reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.speed0_fragment, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recycler1);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter takes no data argument; it binds straight from GarageActivity.s0Data.
        TimeAttackAdapter adapter = new TimeAttackAdapter();
        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * One row per AttackData entry, using the attack_item layout.
     */
    public class TimeAttackAdapter extends RecyclerView.Adapter<TimeAttackAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView mapText;
            TextView rankText;
            TextView kartText;
            TextView recordText;
            TextView gapText;

            /**
             * Looks up the row's views once so binding does not repeat findViewById.
             */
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
            // position indexes straight into s0Data, so it must stay in step with getItemCount.
            AttackData item = GarageActivity.s0Data.get(position);

            holder.mapText.setText(item.name);
            holder.mapText.setSelected(true);
            // The first three ranks get their own colors; every other ranking text is black. A
            // null ranking would throw, because a String switch dereferences its value.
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
            // The gap gets a "+ " prefix, so a gap of 0.52 shows as "+ 0.52".
            holder.gapText.setText("+ " + item.gap);
        }

        @Override
        public int getItemCount() {
            // Read on every call, so a change to s0Data shows only after the adapter is notified.
            return GarageActivity.s0Data.size();
        }
    }
}
