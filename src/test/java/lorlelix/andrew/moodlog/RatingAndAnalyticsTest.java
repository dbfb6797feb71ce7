/*
 * Robolectric tests of the rate-app prompt and of analytics logging. The prompt checks rely on
 * openRecords comparing the latest alert dialog before and after select(2), and on
 * startedElevenDaysAgo rewriting the first_launch_time preference. Each later openRecords is
 * preceded by select(0), so that select(2) is a new selection. The analytics test reads the events
 * list of the FirebaseAnalytics instance.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RatingAndAnalyticsTest extends ScreenTest {

    /** Opens the records screen and returns the dialog it brought up, if any. */
    private AlertDialog openRecords() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        select(2);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity: if select(2) showed no new alert dialog, the latest one is still
        // before and null is returned.
        return latest == before ? null : latest;
    }

    private void startedElevenDaysAgo() {
        // commit() writes synchronously, so the next opening of records reads the new launch time.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("first_launch_time",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)).commit();
    }

    /**
     * Seven logs are not enough even eleven days after first launch, and an eighth brings the
     * prompt. After the neutral button the prompt stays away with the state unchanged, and it
     * returns once the launch time is reset; after the negative button it stays away even after
     * another reset.
     */
    @Test
    public void automaticPromptComesAfterEnoughDaysAndLogsAndHonoursNotNowAndNoThanks() {
        start();
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        for (int i = 0; i < 7; i++) {
            db.insertLog(1000 * i, 0, 5, null, null, "", 0);
        }
        startedElevenDaysAgo();
        assertEquals(null, openRecords());

        db.insertLog(9000, 0, 5, null, null, "", 0);
        select(0);
        AlertDialog prompt = openRecords();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        select(0);
        assertEquals(null, openRecords());

        startedElevenDaysAgo();
        select(0);
        openRecords().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        startedElevenDaysAgo();
        select(0);
        assertEquals(null, openRecords());
    }

    @Test
    public void promptOnRequestOpensTheStore() {
        start();
        // Item 17 shows the prompt on a fresh start with no logs, and its positive button starts
        // an activity that views the market URI for this app's package.
        select(17);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=lorlelix.andrew.moodlog", store.getDataString());
    }

    @Test
    public void eventsGoToAnalyticsOnlyWhileTheSettingIsOn() {
        start();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        HomeFragment home = (HomeFragment) screen();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The newest event recorded is share_app; once the analytics preference is set to false,
        // the same menu item leaves the event count unchanged.
        assertEquals("share_app", analytics.events.get(analytics.events.size() - 1));

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_analytics), false).commit();
        int logged = analytics.events.size();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        assertEquals(logged, analytics.events.size());
    }
}
