package lorlelix.andrew.moodlog;

import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import dalvik.system.CloseGuard;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the app's host does and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected MainActivity activity;

    /** Starts the app, with AsyncTasks run at once so that their results can be read. */
    protected MainActivity start() {
        return start(null);
    }

    /** Starts the app as {@link #start()} does, opened with the given intent. */
    protected MainActivity start(Intent intent) {
        // the screens' unclosed cursors would fill the output with leak reports
        CloseGuard.setEnabled(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, giving the lists' loader threads time to answer. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Picks a drawer position. The drawer's closing slide is run at once: Robolectric draws no
     * frames to move it.
     */
    protected void select(int position) {
        ((NavigationDrawerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).selectItem(position);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Saves a log with the given mood circle and notes from the open new log screen. */
    protected void saveLog(int circle, String notes) {
        click(circle);
        ((EditText) activity.findViewById(R.id.editText_notes)).setText(notes);
        click(R.id.fab_save_log);
    }

    /** Clicks the row of the preference with the given key on the open settings screen. */
    protected void clickPreference(int keyRes) {
        SettingsFragment settings = (SettingsFragment) screen();
        ListView listView = (ListView) settings.getView();
        Preference preference = settings.findPreference(activity.getString(keyRes));
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItem(i) == preference) {
                listView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /**
     * Idles until the condition holds or five seconds pass: the list's loader reads the
     * database on a thread of its own.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
