/*
 * Robolectric tests for the start screen: a nickname search that resolves a rider and opens the
 * garage, a fallback to a cached access id, the blank-input and offline checks, recent searches in
 * the drawer, the notice that shows until confirmed, drawer navigation and the update result. A
 * search writes to three preference stores: the default store's "nickList" of recent names,
 * "riderName" with the last rider, and "kartNickList" with cached nickname and access-id pairs.
 * Each test seeds or reads these stores directly.
 */
package app.selviren.kartrider_garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Types the text, presses search and lets the main looper run. It then returns the next
     * started intent, or null when the search started nothing.
     */
    private static Intent search(MainActivity main, String text) {
        ((AutoCompleteTextView) main.findViewById(R.id.input_nick)).setText(text);
        main.findViewById(R.id.search).performClick();
        idle();
        return nextStarted(main);
    }

    @Test
    public void searchResolvesTheNicknameAndOpensTheGarage() throws Exception {
        MainActivity main = launch(MainActivity.class);

        // The lower-case input resolves to the server's spelling, and the garage intent carries
        // that resolved nickname.
        Intent garage = search(main, "starrider");
        assertEquals(GarageActivity.class.getName(), garage.getComponent().getClassName());
        assertEquals("StarRider", garage.getStringExtra("nickname"));
        // A successful search saves the nickname to the recent list and as the last rider, and
        // caches its access id.
        assertEquals("[\"StarRider\"]", PreferenceManager.getDefaultSharedPreferences(context()).getString("nickList", null));
        assertEquals("StarRider", context().getSharedPreferences("riderName", 0).getString("rider", null));
        JSONArray cached = new JSONArray(context().getSharedPreferences("kartNickList", 0).getString("nicks", "[]"));
        assertEquals("5e1f0a9c3b27d84e", cached.getJSONObject(0).getString("accessId"));

        // A nickname that cannot be resolved still opens the garage under the exact text that was
        // typed.
        assertEquals("nobody", search(main, "nobody").getStringExtra("nickname"));
    }

    @Test
    public void searchFallsBackToTheCachedAccessId() {
        // Seeds the cache with an old nickname that maps to the same access id.
        context().getSharedPreferences("kartNickList", 0).edit()
                .putString("nicks", "[{\"nick\":\"OldName\",\"accessId\":\"5e1f0a9c3b27d84e\"}]").commit();
        MainActivity main = launch(MainActivity.class);

        // The old name is matched regardless of case, and the search then opens the account's
        // current nickname through the cached access id.
        assertEquals("StarRider", search(main, "oldname").getStringExtra("nickname"));
    }

    @Test
    public void searchNeedsTextAndANetwork() {
        MainActivity main = launch(MainActivity.class);
        AutoCompleteTextView nick = main.findViewById(R.id.input_nick);

        // Empty input sets the error_blank message on the field and starts nothing.
        assertNull(search(main, ""));
        assertEquals(main.getString(R.string.error_blank), nick.getError().toString());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search only shows the error_no_internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(search(main, "StarRider"));
        assertEquals(main.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentSearchesOpenGaragesUntilRemoved() {
        // Seeds two recent nicknames and a last rider before launch, so the screen builds its
        // field and drawer from them.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("nickList", "[\"StarRider\",\"DriftKing\"]").commit();
        context().getSharedPreferences("riderName", 0).edit().putString("rider", "DriftKing").commit();
        MainActivity main = launch(MainActivity.class);
        AutoCompleteTextView nick = main.findViewById(R.id.input_nick);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The recent-search entries live in the submenu of the drawer menu's last item.
        SubMenu recent = menu.getItem(menu.size() - 1).getSubMenu();

        // The field starts with the last rider, and its suggestions hold both saved names.
        assertEquals("DriftKing", nick.getText().toString());
        assertEquals(2, nick.getAdapter().getCount());
        assertEquals("StarRider", recent.getItem(0).getTitle().toString());

        main.onNavigationItemSelected(recent.getItem(0));
        assertEquals("StarRider", nextStarted(main).getStringExtra("nickname"));

        // Removing clears the drawer submenu and the static nickList, and deletes the "nickList"
        // preference key, so reading it returns null.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_remove));
        assertEquals(0, recent.size());
        assertTrue(MainActivity.nickList.isEmpty());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context()).getString("nickList", null));
    }

    @Test
    public void noticeShowsUntilItsOkIsPressed() {
        launch(MainActivity.class);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());

        // Confirming the notice is remembered, so a later launch shows no dialog.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowDialog.reset();
        launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void drawerStartsTheSiteAndEveryScreen() {
        MainActivity main = launch(MainActivity.class);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // The drawer is opened first so that the test can prove choosing an entry closes it.
        drawer.openDrawer(android.view.Gravity.START);
        // The site entry starts an ACTION_VIEW intent for the kart site.
        menu.performIdentifierAction(R.id.nav_site, 0);
        idle();
        Intent site = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://kart.nexon.com", site.getDataString());
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));

        // Parallel arrays: entry i of items must start screens[i].
        int[] items = {R.id.nav_info, R.id.nav_gp, R.id.nav_vs, R.id.nav_rp, R.id.nav_club, R.id.nav_attack};
        Class<?>[] screens = {AppInfo.class, GrandPrixRanking.class, VersusRanking.class, TotalRpRanking.class, ClubRanking.class, CompetitiveRanking.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void updateStartsOnlyWhenAvailableAndReportsAFailedOne() {
        MainActivity main = launch(MainActivity.class);
        // When no update is offered at launch, nothing is started for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // For this request code an OK result shows no toast, and a cancelled result shows the
        // update-failed message.
        main.onActivityResult(7777, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onActivityResult(7777, Activity.RESULT_CANCELED, null);
        assertEquals("업데이트에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
    }
}
