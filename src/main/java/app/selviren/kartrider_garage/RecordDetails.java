/*
 * Shows a rider's record details for the nickname and account type held statically by
 * GarageActivity. A GarageParser is built with those values, given a listener, and then told to
 * parse. The listener fills three odds/RP pairs from the odds array and adds one row of name,
 * score and rank text views per grand-prix entry to three parallel column layouts.
 */
package app.selviren.kartrider_garage;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fsn.cauly.CaulyAdView;

import java.util.ArrayList;

public class RecordDetails extends AppCompatActivity {
    public TextView sumOdd,speedOdd,itemOdd,sumRp,speedRp,itemRp;
    public LinearLayout gpnLayout,gpsLayout,gprLayout;
    GarageParser garageParser = null;
    CaulyAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_details);
        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        adView = findViewById(R.id.ad_banner);
        sumOdd = findViewById(R.id.sum_odd);
        speedOdd = findViewById(R.id.speed_odd);
        itemOdd = findViewById(R.id.item_odd);
        sumRp = findViewById(R.id.sum_rp);
        speedRp = findViewById(R.id.speed_rp);
        itemRp = findViewById(R.id.item_rp);
        gpnLayout = findViewById(R.id.gpNameLayout);
        gpsLayout = findViewById(R.id.gpScoreLayout);
        gprLayout = findViewById(R.id.gpRankLayout);

        if (ab != null) {
            ab.setTitle(getString(R.string.record_details));
            // Both title and subtitle are set only when an action bar exists.
            ab.setSubtitle(GarageActivity.nickname);
        }
        garageParser = new GarageParser(RecordDetails.this, GarageActivity.nickname,GarageActivity.accountType);
        garageParser.setRecordDataReceiveListener(new GarageParser.RecordDataReceiveListener() {
            @Override
            public void onOddsReceive(GarageParser.RecordData[] datas) {
                // Needs at least three entries; index 0 fills the total views, 1 speed and 2 item.
                // Replacing spaces with line breaks puts each space-separated part on its own
                // line, so a value with one space shows on two lines.
                sumOdd.setText(datas[0].getOdds().replace(" ","\n"));
                speedOdd.setText(datas[1].getOdds().replace(" ","\n"));
                itemOdd.setText(datas[2].getOdds().replace(" ","\n"));
                sumRp.setText(datas[0].getRp());
                speedRp.setText(datas[1].getRp());
                itemRp.setText(datas[2].getRp());
            }

            @Override
            public void onGrandPrixReceive(ArrayList<GarageParser.GrandPrixData> dataClasses) {
                // Each entry adds one view to each of the three columns, so row i lines up across
                // them; views are appended, so a second callback adds rows after the first.
                for (GarageParser.GrandPrixData gpData : dataClasses) {
                    gpnLayout.addView(makeTextView(gpData.getName()));
                    gpsLayout.addView(makeTextView(gpData.getPoint()));
                    gprLayout.addView(makeTextView(gpData.getRanking()));
                }
            }

        });
        garageParser.parseRecord();





    }
    /**
     * Builds a centered, single-line, 14sp black cell; a marquee only scrolls while the view is
     * selected, which is why it is made focusable and selected.
     */
    public TextView makeTextView(String text){
        TextView recordText = new TextView(this);
        recordText.setTextSize(14);
        recordText.setTextColor(Color.BLACK);
        recordText.setPadding(8, 8, 8, 8);
        recordText.setGravity(Gravity.CENTER);
        recordText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        recordText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        recordText.setMaxLines(1);
        recordText.setLines(1);
        recordText.setSingleLine(true);
        recordText.setFocusable(true);
        recordText.setSelected(true);
        recordText.setText(text);
        return recordText;
    }
}
