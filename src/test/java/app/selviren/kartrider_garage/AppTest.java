package app.selviren.kartrider_garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: the app's AsyncTasks run on the calling thread against the site stand-in, so
 * each step of a job has finished once the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app keeps riders and caches in static fields, which outlive one test.
        MainActivity.nickList.clear();
        LoginActivity.loginCookie = "";
        ReflectionHelpers.setStaticField(AllItemsActivity.class, "nickName", "");
        ReflectionHelpers.setStaticField(AllEmblemsActivity.class, "nickName", "");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, null);
    }

    /** Opens a screen the way the app does, with the "nickname" extra when one is given. */
    static <T extends Activity> T launch(Class<T> screen, String nickname) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("app.selviren.kartrider_garage", screen.getName());
        if (nickname != null) intent.putExtra("nickname", nickname);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen that the given one started last, with the intent it started it with. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for work the framework does on its own threads, such as a list filter. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Picks entry i of the list dialog shown last (the year, season and category pickers). */
    static void choose(int i) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    /** Scrolls a ranking list to its last row and lets it settle, as a user's fling does. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        listener.onScroll(list, count - 5, 5, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    static void pullToRefresh(SwipeRefreshLayout swipe) {
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        idle();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.lettercv).getBackground()).getColor();
    }
}
