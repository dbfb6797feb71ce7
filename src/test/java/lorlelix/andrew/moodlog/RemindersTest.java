/*
 * Checks how stored reminder preferences become alarms and how the reminder broadcast becomes a
 * notification, all under Robolectric. Each scheduling test writes preferences, calls
 * AppInitializer.resetReminders and reads back what the shadow AlarmManager holds. The reset
 * helper bundles those steps so that one test can switch settings several times. The count after
 * each reset stays at what the new setting asks for, so a reset replaces the earlier alarms
 * instead of adding to them, and disabling clears them.
 */
package lorlelix.andrew.moodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Shadow of the system AlarmManager; its scheduled list shows the state after the latest
     * reset.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Stores the enable flag and frequency code, then reschedules. commit writes synchronously, so
     * resetReminders reads the new values.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> reset(boolean enabled, String frequency) {
        prefs.edit()
                .putBoolean(context.getString(R.string.pref_key_reminder_enable), enabled)
                .putString(context.getString(R.string.pref_key_reminder_frequency), frequency)
                .commit();
        AppInitializer.resetReminders(context);
        return alarms.getScheduledAlarms();
    }

    @Test
    public void resetReminders_schedulesOneAlarmPerTimeOfTheFrequency() {
        // Frequency codes 0, 1 and 2 each give one repeating alarm, with intervals of one, two and
        // seven days.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = reset(true, "0");
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());

        scheduled = reset(true, "1");
        assertEquals(1, scheduled.size());
        assertEquals(2 * AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());

        scheduled = reset(true, "2");
        assertEquals(1, scheduled.size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());

        // For code 3 only the count is checked: two alarms.
        assertEquals(2, reset(true, "3").size());

        scheduled = reset(true, "4");
        assertEquals(3, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }

        // Disabling leaves none, even after three were scheduled.
        assertEquals(0, reset(false, "4").size());
    }

    @Test
    public void resetReminders_firstTriggerIsTheNextOccurrenceOfTheStoredTime() {
        // Three days back and two hours ahead: only the hour and minute may count.
        Calendar stored = Calendar.getInstance();
        // Three days back puts the stored date in the past, so the trigger is only right if the
        // code rebuilds it on a current day.
        stored.add(Calendar.DAY_OF_YEAR, -3);
        stored.add(Calendar.HOUR_OF_DAY, 2);
        prefs.edit().putLong(context.getString(R.string.pref_key_reminder_time),
                stored.getTimeInMillis()).commit();

        long now = Calendar.getInstance().getTimeInMillis();
        // Frequency 0 gives exactly one alarm, so index 0 is that alarm.
        long trigger = reset(true, "0").get(0).getTriggerAtMs();

        // The trigger must be the next occurrence, within the coming day. Example: at 10:00 the
        // stored time is 12:00 three days ago, so the trigger is expected at 12:00 today.
        assertTrue(trigger > now);
        assertTrue(trigger <= now + AlarmManager.INTERVAL_DAY);
        Calendar triggerTime = Calendar.getInstance();
        triggerTime.setTimeInMillis(trigger);
        assertEquals(stored.get(Calendar.HOUR_OF_DAY), triggerTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(stored.get(Calendar.MINUTE), triggerTime.get(Calendar.MINUTE));
    }

    @Test
    public void reminderReceiver_postsNotificationThatOpensMainActivity() {
        // The receiver is called directly, with an intent naming itself, and no broadcast is sent.
        new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class));

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());

        // The content intent is a PendingIntent; its shadow gives back the wrapped Intent, whose
        // component must be MainActivity.
        Intent opened = Shadows.shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
