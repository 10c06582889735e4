/*
 * Robolectric tests for a rider's garage and the screens it leads to: the time-attack tabs,
 * representative items and emblems, the all-items and all-emblems lists, record details, the
 * garage parser, and the login and manage web pages. Every test launches GarageActivity for a
 * nickname before any other screen, because the garage sets static state such as
 * GarageActivity.accountType and s0Data. Recycler rows are read by binding each position through
 * the tab's own adapter. The list screens are driven through their data-warning dialog, whose
 * confirmation starts the load.
 */
package app.selviren.kartrider_garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GarageTest extends AppTest {

    /**
     * Returns a view's text as a plain String. The view must be a TextView, or the cast throws
     * ClassCastException; an id missing from the layout gives null and a NullPointerException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows a time-attack tab shows, bound through the tab's own adapter. */
    private static List<TextView[]> records(Fragment tab) {
        // The tab's fragment view must already exist, which it does once the garage has been
        // launched.
        RecyclerView list = tab.getView().findViewById(R.id.recycler1);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<TextView[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a fresh holder of view type 0, so every row is read
            // whether or not the RecyclerView has laid it out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            // Fixes the cell order of each returned row: 0 map, 1 rank, 2 kart, 3 record, 4 gap.
            // For example, speed0.get(1)[4] is the gap cell of the second row.
            int[] ids = {R.id.textMap, R.id.textRank, R.id.textKart, R.id.textRecord, R.id.textGap};
            TextView[] cells = new TextView[ids.length];
            for (int c = 0; c < ids.length; c++) cells[c] = holder.itemView.findViewById(ids[c]);
            rows.add(cells);
        }
        return rows;
    }

    /**
     * Confirms the data warning of an all-items or all-emblems screen, leaves the screen once two
     * rows are in, and opens it again: the part that came in is no cache, so the warning is back.
     */
    private static <T extends android.app.Activity> T leaveWhileLoadingAndReopen(Class<T> screen, int listId) {
        // setup() runs the screen through create, start and resume, so its warning dialog is
        // already shown when the next line runs.
        ActivityController<T> left = Robolectric.buildActivity(screen).setup();
        idle();
        // Confirming the warning starts the item or emblem load.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = left.get().findViewById(listId);
        while (list.getAdapter().getCount() < 2) shadowOf(Looper.getMainLooper()).runOneTask();
        // Destroying the screen here stops it partway through the load.
        left.destroy();
        idle();
        // Clears the recorded dialogs, so the check below can only see a dialog from the reopened
        // screen.
        ShadowDialog.reset();
        T again = launch(screen);
        // The warning shows again, which proves the partial rows were not kept as a cache.
        assertNotNull(ShadowDialog.getLatestDialog());
        return again;
    }

    @Test
    public void garageShowsTheRidersTimeAttackRecordsInTwoTabs() {
        // StarRider is a NEXON account with four records in the first tab.
        GarageActivity garage = launch(GarageActivity.class, "StarRider");
        assertEquals("StarRider", text(garage, R.id.garage_nick));
        assertEquals("NEXON", text(garage, R.id.garage_type));

        // Fragments come back in tab order: index 0 is the first time-attack tab and index 1 the
        // second.
        List<Fragment> tabs = garage.getSupportFragmentManager().getFragments();
        List<TextView[]> speed0 = records(tabs.get(0));
        assertEquals(4, speed0.size());
        assertEquals("빌리지 고가의 질주", speed0.get(0)[0].getText().toString());
        assertEquals("1위", speed0.get(0)[1].getText().toString());
        // The gap cell of the second row shows a plus sign, a space and the difference.
        assertEquals("+ 0.52", speed0.get(1)[4].getText().toString());
        assertEquals("2위", records(tabs.get(1)).get(0)[1].getText().toString());

        // A second launch for a NAVER rider must replace the static account type and reload
        // s0Data, so neither value carries over from the previous rider.
        launch(GarageActivity.class, "NaverRacer");
        assertEquals("NAVER", GarageActivity.accountType);
        assertFalse(GarageActivity.s0Data.isEmpty());
    }

    @Test
    public void timeAttackRanksOneToThreeGetTheirColours() {
        GarageActivity garage = launch(GarageActivity.class, "StarRider");
        List<TextView[]> rows = records(garage.getSupportFragmentManager().getFragments().get(0));
        // The expected colours of the first four rows: ranks 1, 2 and 3 each have their own
        // colour, and the fourth row falls back to black. parseColor gives opaque values, which
        // match getCurrentTextColor.
        int[] colours = {Color.parseColor("#f6b300"), Color.parseColor("#4b4b4b"), Color.parseColor("#f46200"), Color.BLACK};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(colours[i], rows.get(i)[1].getCurrentTextColor());
        }
    }

    @Test
    public void representativeItemsAndEmblems() {
        GarageActivity garage = launch(GarageActivity.class, "StarRider");
        // The representative-items menu entry starts ShowItems for the current rider.
        shadowOf(garage).clickMenuItem(R.id.rep_menu);
        ShowItems items = follow(garage, ShowItems.class);

        assertEquals("솔리드 X", text(items, R.id.itemName));
        assertEquals("V1 엔진", text(items, R.id.itemName3));
        // The count text can carry padding, so it is trimmed before the comparison.
        assertEquals("영구", text(items, R.id.itemCount).trim());
        // The third item slot must show a loaded image, not just text.
        assertNotNull(((ImageView) items.findViewById(R.id.itemImage3)).getDrawable());
        assertEquals("스피드 마스터", text(items, R.id.emblemName2));
        assertEquals("Mania", text(items, R.id.emblemRating2));
        assertNotNull(((ImageView) items.findViewById(R.id.emblemImage)).getDrawable());

        // DriftKing has too few representative items. ShowItems is launched directly after the
        // menu click.
        shadowOf(launch(GarageActivity.class, "DriftKing")).clickMenuItem(R.id.rep_menu);
        ShowItems few = launch(ShowItems.class);
        // The missing items are reported in an alert with the error_no_item message, and the empty
        // second slot shows the placeholder name.
        assertEquals(few.getString(R.string.error_no_item), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("아이템 없음", text(few, R.id.itemName2));
    }

    @Test
    public void allItemsLoadWithProgressFilterShowDetailAndStayCached() throws Exception {
        launch(GarageActivity.class, "StarRider");
        // The helper leaves the screen with its warning showing again.
        AllItemsActivity all = leaveWhileLoadingAndReopen(AllItemsActivity.class, R.id.itemList);
        ListView list = all.findViewById(R.id.itemList);
        // Confirming again runs the full load, which gives 7 rows and the subtitle "nickname /
        // total count".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("StarRider / 총 7개", all.getSupportActionBar().getSubtitle().toString());

        ((EditText) all.findViewById(R.id.itemSearch)).setText("red");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("검색 결과 : 1개", all.getSupportActionBar().getSubtitle().toString());
        // Tapping a row's image opens a detail alert. For this item the alert holds only the
        // description.
        row(list, 0).findViewById(R.id.itemImage).performClick();
        idle();
        assertEquals("붉은 혜성 모양의 카트", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) all.findViewById(R.id.itemSearch)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 7);
        row(list, 0).findViewById(R.id.itemImage).performClick();
        idle();
        // When an item has an effect, the detail joins the description and the effect with a blank
        // line between them.
        assertEquals("균형 잡힌 주행 성능의 카트\n\n효과 : 드리프트 가속 +2%", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After a complete load, reopening the screen shows no warning and all 7 rows at once,
        // because the finished list is cached.
        ShadowDialog.reset();
        AllItemsActivity again = launch(AllItemsActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(7, ((ListView) again.findViewById(R.id.itemList)).getAdapter().getCount());
    }

    @Test
    public void allEmblemsLoadFilterShowDetailAndChangeCategory() throws Exception {
        launch(GarageActivity.class, "StarRider");
        // Same partial-load check as for items. Here the full load gives 6 emblems and the
        // subtitle uses "전체".
        AllEmblemsActivity all = leaveWhileLoadingAndReopen(AllEmblemsActivity.class, R.id.emblemList);
        ListView list = all.findViewById(R.id.emblemList);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("StarRider / 전체 6개", all.getSupportActionBar().getSubtitle().toString());

        ((EditText) all.findViewById(R.id.emblemSearch)).setText("물폭탄");
        waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.emblemImage).performClick();
        idle();
        // The emblem detail is a custom-view dialog, so its fields are read by id and not through
        // getMessage().
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("물폭탄 명중의 달인", ((TextView) detail.findViewById(R.id.embDetail)).getText().toString());
        // The collection condition follows a fixed prefix and a line break.
        assertEquals("획득 조건 : \n물폭탄 300회 명중", ((TextView) detail.findViewById(R.id.embCollect)).getText().toString());

        // The category menu opens a chooser. Picking the third entry leaves 2 emblems in the list.
        shadowOf(all).clickMenuItem(R.id.embcat);
        choose(2);
        assertEquals(2, ((ListView) all.findViewById(R.id.emblemList)).getAdapter().getCount());
    }

    @Test
    public void emblemRatingsGetTheirColours() {
        launch(GarageActivity.class, "StarRider");
        AllEmblemsActivity all = launch(AllEmblemsActivity.class);
        // This test confirms the warning directly and loads every emblem.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = all.findViewById(R.id.emblemList);
        // Maps each rating label to its expected colour. A label missing from the map returns
        // null, and parseColor then throws.
        Map<String, String> colours = Map.of("Rare", "#7d2200", "Mania", "#494949", "Hard", "#be2120", "Normal", "#165d88", "Easy", "#c64a14");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView rating = row(list, i).findViewById(R.id.emblemRating);
            android.text.style.ForegroundColorSpan[] spans = ((android.text.Spanned) rating.getText()).getSpans(0, rating.length(), android.text.style.ForegroundColorSpan.class);
            // OR-ing 0xff000000 into both sides makes the comparison ignore alpha, so a span
            // colour stored without an alpha byte still matches its opaque expected value. Only
            // the first ForegroundColorSpan is checked.
            assertEquals(Color.parseColor(colours.get(rating.getText().toString())) | 0xff000000, spans[0].getForegroundColor() | 0xff000000);
        }
    }

    @Test
    public void recordDetailsShowOddsRpAndGrandPrixRecords() {
        GarageActivity garage = launch(GarageActivity.class, "StarRider");
        shadowOf(garage).clickMenuItem(R.id.record_details);
        RecordDetails details = follow(garage, RecordDetails.class);

        // Record details show an overall win-rate line, speed odds split over three lines, and RP
        // values ending in "RP".
        assertTrue(text(details, R.id.sum_odd).startsWith("승률:"));
        assertEquals(3, text(details, R.id.speed_odd).split("\n").length);
        assertTrue(text(details, R.id.item_rp).endsWith("RP"));
        LinearLayout names = details.findViewById(R.id.gpNameLayout);
        LinearLayout ranks = details.findViewById(R.id.gpRankLayout);
        // Grand Prix records fill two parallel layouts, one child per record, so names and ranks
        // must have equal counts. StarRider has 2 records.
        assertEquals(2, names.getChildCount());
        assertEquals(names.getChildCount(), ranks.getChildCount());
    }

    @Test
    public void garagePagesComeFromTheRidersChannel() {
        // RecordDetails reads the rider last opened in the garage, so NaverRacer's page must show
        // one Grand Prix record.
        launch(GarageActivity.class, "NaverRacer");
        RecordDetails details = launch(RecordDetails.class);
        assertTrue(text(details, R.id.sum_rp).endsWith("RP"));
        assertEquals(1, ((LinearLayout) details.findViewById(R.id.gpNameLayout)).getChildCount());
    }

    @Test
    public void stoppedParseDeliversNothing() {
        launch(GarageActivity.class, "StarRider");
        // The parser is built directly from the application context, the nickname and the account
        // type, apart from any screen.
        GarageParser parser = new GarageParser(org.robolectric.RuntimeEnvironment.getApplication(), "StarRider", "NEXON");
        // A one-element array lets the anonymous listener change a counter that the lambda-style
        // capture would otherwise require to be final.
        int[] calls = {0};
        parser.setRecordDataReceiveListener(new GarageParser.RecordDataReceiveListener() {
            @Override
            public void onOddsReceive(GarageParser.RecordData[] datas) {
                calls[0]++;
            }

            @Override
            public void onGrandPrixReceive(ArrayList<GarageParser.GrandPrixData> dataClasses) {
                calls[0]++;
            }
        });
        parser.parseRecord();
        // stopTask is called before idle() lets the parse run, so neither callback may fire and
        // the parser must report that it is not running.
        parser.stopTask();
        idle();
        assertEquals(0, calls[0]);
        assertFalse(parser.isRunning());
    }

    @Test
    public void manageOpensTheRidersManagePage() {
        GarageActivity garage = launch(GarageActivity.class, "바람돌이");
        shadowOf(garage).clickMenuItem(R.id.manage_garage);
        LoginActivity manage = follow(garage, LoginActivity.class);
        // The rider id in the manage address is the nickname in UTF-8 percent-encoding.
        assertEquals("https://kart.nexon.com/Garage/Manage/Main?strRiderID=%EB%B0%94%EB%9E%8C%EB%8F%8C%EC%9D%B4",
                shadowOf((WebView) manage.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void loginKeepsTheCookieForLaterGarageRequests() {
        GarageActivity garage = launch(GarageActivity.class, "StarRider");
        shadowOf(garage).clickMenuItem(R.id.nexon_login);
        LoginActivity login = follow(garage, LoginActivity.class);
        WebView web = login.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://nxlogin.nexon.com/common/login.aspx"));

        // Sets the kart site's cookie as the login page would, before the web view reaches the
        // main page.
        CookieManager.getInstance().setCookie("https://kart.nexon.com", "NPP=token123");
        // Navigating to the kart main page is treated as a successful login: the client copies
        // that site's cookie into LoginActivity.loginCookie, shows a success toast and finishes
        // the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://kart.nexon.com/Main/Index.aspx"));
        assertEquals("NPP=token123", LoginActivity.loginCookie);
        assertEquals("로그인 성공", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // Devices below API 24 hand the web view client only the address.
        LoginActivity.loginCookie = "";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://kart.nexon.com/Main/Index.aspx");
        assertEquals("NPP=token123", LoginActivity.loginCookie);

        // The check reads the cookie sent with the last garage request from a system property, so
        // a later RecordDetails load must carry the kept login cookie.
        launch(RecordDetails.class);
        assertEquals("NPP=token123", System.getProperty("standin.lastCookie"));
    }

    /**
     * Builds a main-frame GET request with a gesture and no headers, for calling the
     * WebResourceRequest overload of shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {return Uri.parse(url);}
            public boolean isForMainFrame() {return true;}
            public boolean isRedirect() {return false;}
            public boolean hasGesture() {return true;}
            public String getMethod() {return "GET";}
            public Map<String, String> getRequestHeaders() {return Map.of();}
        };
    }
}
