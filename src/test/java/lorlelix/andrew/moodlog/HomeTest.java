/*
 * Checks MainActivity's first launch and its home screen through ScreenTest's start, select and
 * screen helpers. Logs go straight into MoodLogDatabase, and select(0) reopens home so it reads
 * them and applies the home prefs. The tests cover seeding of default tags and medications, the
 * intro dialog, the start-screen setting, the figures home derives from the logs, hiding rows by
 * pref, and the share item.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ScreenTest {

    /**
     * Finds the view anywhere in the activity and returns its text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchSeedsDefaultsShowsIntroAndLaterStartsOnTheChosenScreen() {
        start();
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        // Seeding on first start adds one tag per entry of default_tags.
        int tags = db.queryAllLabels("tagTypes").getCount();
        assertEquals(activity.getResources().getStringArray(R.array.default_tags).length, tags);
        assertEquals(activity.getResources().getStringArray(R.array.default_medications).length,
                db.queryAllLabels("medicationTypes").getCount());
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.intro_title), shadowOf(intro).getTitle().toString());
        ((CheckBox) intro.findViewById(R.id.checkbox)).performClick();
        assertFalse(AppPreferences.isTrackMedication(activity));
        // The first start counts as launch one.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("launch_count", 0));

        // Start screen "2" makes the next start open the records tabs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_start_screen), "2").commit();
        start();
        assertTrue(screen() instanceof RecordsTabsFragment);
        // A second start does not seed the tags again.
        assertEquals(tags, db.queryAllLabels("tagTypes").getCount());
    }

    @Test
    public void homeSumsUpTheLogsAndHidesSwitchedOffRows() {
        MoodLogDatabase db = new MoodLogDatabase(RuntimeEnvironment.getApplication());
        db.open();
        Calendar threeHoursAgo = Calendar.getInstance();
        threeHoursAgo.add(Calendar.HOUR_OF_DAY, -3);
        // Started before the inserts, so home has to be reopened with select(0) to read them.
        start();
        db.insertLog(threeHoursAgo.getTimeInMillis(), 0, 8, new ArrayList<>(Arrays.asList(1)), null, "", 0);
        db.insertLog(threeHoursAgo.getTimeInMillis() - 1000, 0, 3, new ArrayList<>(Arrays.asList(1)), null, "", 0);
        select(0);

        assertEquals("2", text(R.id.textView_total_logs));
        assertEquals(MoodUtils.getDateFormat(activity).format(threeHoursAgo.getTime()), text(R.id.textView_lastLog));
        // A last log three hours ago is shown in hours.
        assertEquals("3 " + activity.getString(R.string.hours), text(R.id.textView_daysSince));
        // Average of the two severities: (8 + 3) / 2 = 5.5.
        assertEquals("5.5", text(R.id.textView_averageSeverity));
        // Both logs carry label 1, so it is the most common tag.
        assertEquals(db.getLabelById(0, 1), text(R.id.textView_mostCommonTag));

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        prefs.putBoolean(activity.getString(R.string.pref_key_home_screen_total_logs), false)
                .putBoolean(activity.getString(R.string.pref_key_home_screen_common_tag), false).commit();
        // Reopening home applies the prefs: the switched-off rows are gone and the others stay.
        select(0);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_totalLogs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_commonTag).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_avgSeverity).getVisibility());
    }

    @Test
    public void shareItemSharesTheApp() {
        start();
        ((HomeFragment) screen()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The share item starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_msg)));
    }
}
