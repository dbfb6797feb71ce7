/*
 * Works the settings screen of MainActivity through ScreenTest's helpers. A test may seed the
 * default SharedPreferences, then opens settings from drawer position 13, clicks preference rows
 * and their dialogs, and checks summaries, stored values, what other screens display and the alarm
 * that is scheduled. The screen reads preferences when it opens, so any seeding must happen before
 * openSettings. clickRow and pick turn a key resource into the dialog that its row opened, taking
 * the latest dialog Robolectric recorded.
 */
package lorlelix.andrew.moodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Opens the settings screen from the drawer and works its rows the way a user would.
 */
public class SettingsTest extends ScreenTest {

    /**
     * Application context and its default preferences, the same store the settings screen reads
     * and writes.
     */
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Starts the app and selects drawer position 13; the cast fails if that screen is not
     * SettingsFragment.
     */
    private SettingsFragment openSettings() {
        start();
        select(13);
        return (SettingsFragment) screen();
    }

    /**
     * Clicks the list row showing the preference with the given key and returns the dialog it
     * opened, once that dialog is on screen.
     */
    private Dialog clickRow(SettingsFragment fragment, int keyRes) {
        clickPreference(keyRes);
        // ShadowDialog keeps the most recently shown dialog, and clickPreference idles after the
        // click, so this is the dialog that row opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void screenHasEveryBoundKeyAndListClicksUpdateSummaries() {
        // Seeded before the screen opens so that the summary is built from the stored code: 2
        // shows DD/MM/YY.
        prefs.edit().putString(context.getString(R.string.pref_key_date_format), "2").commit();
        SettingsFragment fragment = openSettings();

        int[] keys = {R.string.pref_key_analytics, R.string.pref_key_date_format,
                R.string.pref_key_time_format, R.string.pref_key_first_day_of_week,
                R.string.pref_key_positive_mood_color, R.string.pref_key_negative_mood_color,
                R.string.pref_key_mood_scale, R.string.pref_key_start_screen,
                R.string.pref_key_reminder_enable, R.string.pref_key_reminder_frequency,
                R.string.pref_key_reminder_time, R.string.pref_key_reminder_time_two,
                R.string.pref_key_reminder_time_three, R.string.pref_key_dropbox_sync,
                R.string.pref_key_dropbox_do_backup, R.string.pref_key_dropbox_view_backups,
                R.string.pref_key_track_tag, R.string.pref_key_track_medication,
                R.string.pref_key_track_relief, R.string.pref_key_home_screen_total_logs,
                R.string.pref_key_home_screen_recent_other};
        // Each key must resolve to a preference; the key string is the failure message, so it
        // names the missing one.
        for (int key : keys) {
            assertNotNull(context.getString(key), fragment.findPreference(context.getString(key)));
        }

        Preference dateFormat = fragment.findPreference(context.getString(R.string.pref_key_date_format));
        assertEquals("DD/MM/YY", dateFormat.getSummary().toString());

        // Pick the "Weekly" entry of the frequency list through its dialog.
        pick(fragment, R.string.pref_key_reminder_frequency, 2);

        Preference frequency = fragment.findPreference(context.getString(R.string.pref_key_reminder_frequency));
        assertEquals("Weekly", frequency.getSummary().toString());
        // Entry 2 is stored as the string "2", and its label becomes the row summary.
        assertEquals("2", prefs.getString(context.getString(R.string.pref_key_reminder_frequency), null));
    }

    /** Picks an entry of a list preference through its dialog. */
    private void pick(SettingsFragment fragment, int keyRes, int entry) {
        ((AlertDialog) clickRow(fragment, keyRes)).getListView().performItemClick(null, entry, entry);
        // Lets the dialog's choice and the change listener finish before the caller asserts.
        idle();
    }

    @Test
    public void listChoicesChangeWhatTheScreensShow() {
        SettingsFragment fragment = openSettings();
        // Entry 1 of each list is chosen: date format, time format and mood scale.
        pick(fragment, R.string.pref_key_date_format, 1);
        pick(fragment, R.string.pref_key_time_format, 1);
        pick(fragment, R.string.pref_key_mood_scale, 1);

        // Drawer position 1 opens the new log screen, whose start date and time default to the
        // current moment.
        select(1);
        Calendar now = Calendar.getInstance();
        // Date entry 1 gives month/day/year, and time entry 1 gives a 24-hour clock with an
        // unpadded hour, such as 9:05.
        assertEquals(new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(now.getTime()),
                ((TextView) activity.findViewById(R.id.textView_startDate)).getText().toString());
        assertEquals(new SimpleDateFormat("H:mm", Locale.getDefault()).format(now.getTime()),
                ((TextView) activity.findViewById(R.id.textView_startTime)).getText().toString());
        // On the chosen scale the outer circles 0 and 6 are hidden, leaving five.
        assertEquals(View.GONE, activity.findViewById(R.id.button_severity_circle0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_severity_circle6).getVisibility());

        // on the 1-5 scale the second circle stores the mood 3 of the 0-10 scale
        saveLog(R.id.button_severity_circle2, "scaled");
        MoodLogDatabase db = new MoodLogDatabase(context);
        db.open();
        // The first log saved in the fresh database has id 1; column index 3 holds its stored
        // mood.
        Cursor log = db.queryMainLogById(1);
        log.moveToFirst();
        assertEquals(3, log.getInt(3));
    }

    @Test
    public void timePreferencePickerStoresTheTimeAndReschedules() {
        // Time format 1 should give a 24-hour picker; reminders are enabled so that an alarm
        // exists to check afterwards.
        prefs.edit()
                .putString(context.getString(R.string.pref_key_time_format), "1")
                .putBoolean(context.getString(R.string.pref_key_reminder_enable), true)
                .commit();
        // Only the hour and minute are set; the date stays today.
        Calendar stored = Calendar.getInstance();
        stored.set(Calendar.HOUR_OF_DAY, 21);
        stored.set(Calendar.MINUTE, 15);
        prefs.edit().putLong(context.getString(R.string.pref_key_reminder_time),
                stored.getTimeInMillis()).commit();
        SettingsFragment fragment = openSettings();

        TimePickerDialog dialog = (TimePickerDialog) clickRow(fragment, R.string.pref_key_reminder_time);
        // The picker opens on the stored 21:15, in 24-hour mode.
        assertEquals(21, Shadows.shadowOf(dialog).getHourOfDay());
        assertEquals(15, Shadows.shadowOf(dialog).getMinute());
        assertTrue(Shadows.shadowOf(dialog).getIs24HourView());

        // The new time is applied through the positive button, as a user's choice would be.
        dialog.updateTime(8, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Calendar saved = Calendar.getInstance();
        // Reads the stored instant back; 0 would come only if the key were missing.
        saved.setTimeInMillis(prefs.getLong(context.getString(R.string.pref_key_reminder_time), 0));
        assertEquals(8, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));

        // The change listener ran: it rebuilt the reminder summary and rescheduled the alarm.
        Preference enable = fragment.findPreference(context.getString(R.string.pref_key_reminder_enable));
        // The enable row's summary shows the frequency label and the new time in the 24-hour
        // format.
        assertEquals("Daily: 8:30", enable.getSummary().toString());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar trigger = Calendar.getInstance();
        // The first scheduled alarm now fires at 8:30, so the change led to a reschedule.
        trigger.setTimeInMillis(Shadows.shadowOf(alarmManager).getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(8, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
    }
}
