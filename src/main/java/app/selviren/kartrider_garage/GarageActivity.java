/*
 * Opens the garage of the rider named in the "nickname" extra and starts a background task. The
 * task decides whether the rider is on the site's garage or only on the Naver channel's, then
 * reads time-attack records for speed types 0 and 1 into the static lists. The name, account type
 * and tabs are shown only when the task finishes. The static fields stay set after this screen
 * closes, so other screens and GarageParser read whatever the last opened garage left in them.
 */
package app.selviren.kartrider_garage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A rider's garage: nickname, account type and time-attack records in two tabs. The static fields
 * are what ShowItems, RecordDetails, LoginActivity and the record fragments read.
 */
public class GarageActivity extends AppCompatActivity {

    public static String nickname = "";
    /**
     * "NEXON" for a rider on the site's garage, "NAVER" for one only on the Naver channel's.
     */
    public static String accountType = "NEXON";
    /**
     * Rows of speed type 0 (first tab) and, below, type 1. onPreExecute assigns new lists rather
     * than clearing these, so a reference taken earlier keeps the previous rider's rows.
     */
    public static ArrayList<AttackData> s0Data = new ArrayList<>();
    public static ArrayList<AttackData> s1Data = new ArrayList<>();

    /**
     * GarageParser picks one of these two bases by accountType; page paths and queries are
     * appended directly to them.
     */
    static final String url = "https://kart.nexon.com/Garage/";
    static final String url_NAVER = "https://kart.nexon.game.naver.com/Garage/";

    ProgressDialog mDialog;
    TextView nickText, typeText;
    TabLayout tabs;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garage);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nickname = getIntent().getStringExtra("nickname");
        nickText = findViewById(R.id.garage_nick);
        typeText = findViewById(R.id.garage_type);
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);

        // Each opening of the screen starts a fresh task, which resets the shared fields before
        // reading.
        new GarageTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.garage_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rep_menu) {
            startActivity(new Intent(this, ShowItems.class));
        } else if (id == R.id.record_details) {
            startActivity(new Intent(this, RecordDetails.class));
        } else if (id == R.id.manage_garage || id == R.id.nexon_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("selectCode", id == R.id.manage_garage ? "manage" : "login");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the rider's account type and reads both speed classes' time-attack records. The tabs
     * are built only afterwards, because the fragments' adapters read the lists as they stand.
     */
    public class GarageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(GarageActivity.this);
            mDialog.setMessage("가라지를 가져오는 중...");
            mDialog.setCancelable(false);
            mDialog.show();
            // Reset before each load, so a rider found on the site's garage is not left marked
            // NAVER by an earlier garage.
            accountType = "NEXON";
            s0Data = new ArrayList<>();
            s1Data = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String nick = URLEncoder.encode(nickname, "UTF-8");
                String base = url;
                // A rider the site's garage does not know is looked for on the Naver channel.
                Document doc = Jsoup.connect(url + "Main?strRiderID=" + nick).timeout(5 * 1000).get();
                // An empty selection is taken to mean the site's garage has no such rider:
                // accountType and the base for both record pages switch to Naver.
                if (doc.select("span#RiderName").isEmpty()) {
                    accountType = "NAVER";
                    base = url_NAVER;
                }
                // Speed 0 fills s0Data and speed 1 fills s1Data; the n4SpeedType query parameter
                // carries the same number.
                for (int speed = 0; speed < 2; speed++) {
                    doc = Jsoup.connect(base + "TimeAttack?strRiderID=" + nick + "&n4SpeedType=" + speed).timeout(5 * 1000).get();
                    for (Element e : doc.select("table.tb_list > tbody > tr")) {
                        // A row's first five cells, in order, become one AttackData; a row with
                        // fewer cells throws and ends the whole load.
                        AttackData data = new AttackData(e.child(0).text(), e.child(1).text(), e.child(2).text(), e.child(3).text(), e.child(4).text());
                        (speed == 0 ? s0Data : s1Data).add(data);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a five-second timeout, ends reading early; rows already
                // added stay, and the tabs are still built.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the views and the pager can be set here.
            mDialog.dismiss();
            super.onPostExecute(result);
            nickText.setText(nickname);
            typeText.setText(accountType);
            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @NonNull
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? Speed0Fragment.newInstance() : Speed1Fragment.newInstance();
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return getString(position == 0 ? R.string.speed0 : R.string.speed1);
                }
            });
            // setupWithViewPager creates one tab per page and titles it from getPageTitle.
            tabs.setupWithViewPager(pager);
        }
    }
}
