/*
 * Robolectric tests for the ranking boards (Grand Prix, versus, club, competitive, total RP) and
 * the app info screen. Shared helpers put every board through the same checks: first pages, paging
 * on scroll, search, pull to refresh, pickers that empty the list, and a tap that opens a rider's
 * garage. openWithLoadWaiting holds a board's first AsyncTask, so a test can change a field or
 * destroy the board before its load runs, and then release the held task by hand.
 */
package app.selviren.kartrider_garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class RankingTest extends AppTest {

    /**
     * Reads a picker button's label, such as the chosen year or the chosen list name.
     */
    private static String label(Activity board, int id) {
        return ((Button) board.findViewById(id)).getText().toString();
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.textName)).getText().toString();
    }

    /**
     * The search button is the second child of the search field's parent. idle() lets the search
     * load finish before the caller checks the list.
     */
    private static void search(Activity board, String text) {
        EditText edit = board.findViewById(R.id.editText);
        edit.setText(text);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
        idle();
    }

    /**
     * What every board does once its first five pages are in: medals for ranks 1 to 3, the next
     * pages on scrolling to the end (a page past the end adds one placeholder row), searches that
     * show only their own match, highlighted, an empty search that shows the first five pages once,
     * and a pull to refresh that starts over.
     */
    private static void pagesSearchesAndRefreshes(Activity board, String search) {
        ListView list = board.findViewById(R.id.listView);
        // Five pages of five rows give 25 rows. Row 0 shows a medal image instead of a rank
        // number, and ranks from 4 on are shown as text.
        assertEquals(25, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.topImage).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.textRank).getVisibility());
        assertEquals("4위", ((TextView) row(list, 3).findViewById(R.id.textRank)).getText().toString());
        String top = name(list, 0);

        scrollToEnd(list);
        assertEquals(28 + 4, list.getAdapter().getCount());

        search(board, search);
        assertEquals(1, list.getAdapter().getCount());
        // A search result does not page, so scrolling to its end keeps exactly one row.
        scrollToEnd(list);
        assertEquals(1, list.getAdapter().getCount());
        search(board, "zzz");
        assertEquals(0, list.getAdapter().getCount());
        // The same search still works after a search that found nothing. Its row gets the
        // highlight background.
        search(board, search);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Color.parseColor("#f8d300"), background(row(list, 0)));

        // The empty search reloads the first five pages only once (25 rows, not 50), and the top
        // row is the same as before.
        search(board, "");
        assertEquals(25, list.getAdapter().getCount());
        assertEquals(top, name(list, 0));

        // Refreshing keeps 25 rows and drops the highlight, leaving a white background.
        pullToRefresh(board.findViewById(R.id.swipe));
        assertEquals(25, list.getAdapter().getCount());
        assertEquals(Color.WHITE, background(row(list, 0)));
    }

    /**
     * Opening a picker empties the list at once, even when the picker is cancelled, so scrolling
     * the emptied list is safe. A new year or season has no chosen list yet: refresh loads nothing.
     */
    private static void pickersStartTheListAfresh(Activity board) {
        ListView list = board.findViewById(R.id.listView);
        // More than three laid-out rows are needed, so that the scroll below really moves the
        // list.
        assertTrue(list.getChildCount() > 3);
        board.findViewById(R.id.btn_name).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Scrolling the emptied list by one screen height must not load anything back into it.
        list.scrollListBy(list.getHeight());
        idle();
        assertEquals(0, list.getAdapter().getCount());

        // Choosing another year leaves no list selected, so the refresh that follows loads zero
        // rows.
        board.findViewById(R.id.btn_year).performClick();
        choose(1);
        pullToRefresh(board.findViewById(R.id.swipe));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Opens a board whose first load waits in the given list instead of running. */
    private static <T extends Activity> ActivityController<T> openWithLoadWaiting(Class<T> screen, List<Runnable> waiting) {
        // AsyncTasks are added to the waiting list instead of run, which holds the board's first
        // load during setup().
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<T> board = Robolectric.buildActivity(screen).setup();
        // The direct executor is restored before returning; without this, every later task in the
        // test would also wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return board;
    }

    private static void opensTheGarage(Activity board, String rider) {
        ListView list = board.findViewById(R.id.listView);
        // Tapping row 0 must start the garage for that row's rider.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(rider, nextStarted(board).getStringExtra("nickname"));
    }

    @Test
    public void grandPrixRanking() {
        GrandPrixRanking board = launch(GrandPrixRanking.class);
        assertEquals("2022", label(board, R.id.btn_year));
        assertEquals("2022 윈터 그랑프리", label(board, R.id.btn_name));

        board.findViewById(R.id.btn_year).performClick();
        // The year picker's fourth entry is 2019. Picking it changes the list choices, and the
        // first of them is "2019 그랑프리".
        choose(3);
        assertEquals("2019", label(board, R.id.btn_year));
        board.findViewById(R.id.btn_name).performClick();
        choose(0);
        assertEquals("2019 그랑프리", label(board, R.id.btn_name));

        pagesSearchesAndRefreshes(board, "starrider");
        // The expected rider comes from the adapter's first item, because after the refresh that
        // row's name is not fixed by the test.
        opensTheGarage(board, ((GrandPrixRanking.GrandPrixData) ((ListView) board.findViewById(R.id.listView)).getAdapter().getItem(0)).userName);
        pickersStartTheListAfresh(board);
    }

    @Test
    public void versusRanking() {
        VersusRanking board = launch(VersusRanking.class);
        assertEquals("2022", label(board, R.id.btn_year));
        assertEquals("시즌 8", label(board, R.id.btn_name));
        board.findViewById(R.id.btn_name).performClick();
        choose(0);

        ListView list = board.findViewById(R.id.listView);
        // Versus rows show the name followed by wins and losses in brackets, and carry a grade
        // image.
        assertEquals("StarRider(48승 9패)", ((TextView) row(list, 0).findViewById(R.id.textName)).getText().toString());
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.rankImage)).getDrawable());
        pagesSearchesAndRefreshes(board, "StarRider");
        opensTheGarage(board, "StarRider");
        pickersStartTheListAfresh(board);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void versusGradesAreCutFromTheirSpriteTiles() {
        VersusRanking board = launch(VersusRanking.class);
        board.findViewById(R.id.btn_name).performClick();
        choose(0);
        ListView list = board.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Bitmap grade = ((BitmapDrawable) ((ImageView) row(list, i).findViewById(R.id.rankImage)).getDrawable()).getBitmap();
            // Each grade bitmap is 20 pixels wide and opaque at its top-left pixel, and its
            // opposite corners have the same colour.
            assertEquals(20, grade.getWidth());
            assertEquals(255, Color.alpha(grade.getPixel(0, 0)));
            assertEquals(grade.getPixel(0, 0), grade.getPixel(19, 19));
        }
        Bitmap ss = ((BitmapDrawable) ((ImageView) row(list, 0).findViewById(R.id.rankImage)).getDrawable()).getBitmap();
        // The first row's grade has a fixed centre colour.
        assertEquals(Color.parseColor("#e53935"), ss.getPixel(10, 10));
    }

    @Test
    public void clubRanking() {
        ClubRanking board = launch(ClubRanking.class);
        // The club board starts on "시즌 4". Picking the second season loads rows with a rank image.
        assertEquals("시즌 4", label(board, R.id.btn_name));
        board.findViewById(R.id.btn_name).performClick();
        choose(1);

        ListView list = board.findViewById(R.id.listView);
        View first = row(list, 0);
        assertNotNull(((ImageView) first.findViewById(R.id.rankImage)).getDrawable());
        // Tapping the letter view expands the row, which then shows the club level as "Lv." text.
        first.findViewById(R.id.lettercv).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandLayout).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.textLevel)).getText().toString().startsWith("Lv."));
        pagesSearchesAndRefreshes(board, "Drift");
        pickersStartTheListAfresh(board);
    }

    @Test
    public void competitiveRanking() {
        CompetitiveRanking board = launch(CompetitiveRanking.class);
        assertEquals("S3", label(board, R.id.btn_year));
        // Picking the second season changes the year label to S2 and resets the list label to that
        // season's first list, "S2 개인전".
        board.findViewById(R.id.btn_year).performClick();
        choose(1);
        assertEquals("S2", label(board, R.id.btn_year));
        assertEquals("S2 개인전", label(board, R.id.btn_name));
        board.findViewById(R.id.btn_name).performClick();
        choose(1);
        assertEquals("S2 팀전", label(board, R.id.btn_name));

        ListView list = board.findViewById(R.id.listView);
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.rankImage)).getDrawable());
        pagesSearchesAndRefreshes(board, "StarRider");
        // After the refresh in the shared checks, the first row of this board belongs to Comet99.
        opensTheGarage(board, "Comet99");
        pickersStartTheListAfresh(board);
    }

    /** No network on the first visit: the boards stay up, and their pickers open empty. */
    @Test
    public void boardsWhoseFirstListLoadFailsStillOpenTheirPicker() {
        // Each pair gives a board and the name of the field that holds its list address.
        Object[][] boards = {{GrandPrixRanking.class, "gp_url_main"}, {VersusRanking.class, "versus_url"},
                {ClubRanking.class, "ranking_url"}, {CompetitiveRanking.class, "ranking_url"}};
        for (Object[] b : boards) {
            List<Runnable> waiting = new ArrayList<>();
            // The cast is unchecked because the array holds Objects. The board is returned with
            // its first load still held.
            Activity board = openWithLoadWaiting((Class<? extends Activity>) b[0], waiting).get();
            // The address is replaced by reflection before the held load runs. A .invalid host
            // never resolves, so the first load fails.
            ReflectionHelpers.setField(board, (String) b[1], "https://offline.invalid/");
            waiting.forEach(Runnable::run);
            idle();
            board.findViewById(R.id.btn_name).performClick();
            // After the failed load the board is still up, and its list picker opens with no
            // entries.
            assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        }
    }

    @Test
    public void leavingABoardWhileItLoadsClosesTheProgressDialog() {
        for (Class<? extends Activity> screen : List.of(GrandPrixRanking.class, VersusRanking.class, ClubRanking.class, CompetitiveRanking.class, TotalRpRanking.class)) {
            List<Runnable> waiting = new ArrayList<>();
            ActivityController<? extends Activity> board = openWithLoadWaiting(screen, waiting);
            // The held load keeps the progress dialog showing.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            board.destroy();
            // The board's simple name is the assertion message, so a failure shows which board
            // left its dialog open.
            assertFalse(screen.getSimpleName(), progress.isShowing());
            // The held load is run after destroy, so a late result must not touch the closed
            // board, and nothing carries over into the next board.
            waiting.forEach(Runnable::run);
            idle();
        }
    }

    @Test
    public void totalRpRankingOpensFromTheDrawer() {
        // The drawer's RP entry starts TotalRpRanking. follow() opens that board.
        MainActivity main = launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rp, 0);
        TotalRpRanking board = follow(main, TotalRpRanking.class);

        // Total RP rows show their points ending in "RP". The expected rider for the tap is read
        // from the adapter's first RpData.
        assertTrue(((TextView) row(board.findViewById(R.id.listView), 0).findViewById(R.id.textPoint)).getText().toString().endsWith("RP"));
        pagesSearchesAndRefreshes(board, "NaverRacer");
        opensTheGarage(board, ((TotalRpRanking.RpData) ((ListView) board.findViewById(R.id.listView)).getAdapter().getItem(0)).riderName);
    }

    @Test
    public void appInfoShowsTheVersion() {
        MainActivity main = launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_info, 0);
        AppInfo info = follow(main, AppInfo.class);
        // The app info screen shows "버전 " followed by the build's version name.
        assertEquals("버전 " + BuildConfig.VERSION_NAME, ((TextView) info.findViewById(R.id.app_version)).getText().toString());
    }
}
