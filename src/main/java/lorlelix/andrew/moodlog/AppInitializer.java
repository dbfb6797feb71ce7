package lorlelix.andrew.moodlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Schedules and cancels the reminder alarms. Each reminder time has its own slot, and each slot
 * fires ReminderReceiver through a PendingIntent with the slot's request code.
 */
class AppInitializer {

    /**
     * Keys of the reminder times, in slot order.
     */
    private static final int[] REMINDER_TIME_KEYS = {
            R.string.pref_key_reminder_time,
            R.string.pref_key_reminder_time_two,
            R.string.pref_key_reminder_time_three};

    private static final int FIRST_REQUEST_CODE = 1000;

    /**
     * Schedules the reminders of the stored frequency, whether or not reminders are enabled.
     * Frequencies 0 to 2 repeat the first time daily, every other day and weekly; 3 repeats the
     * first two times daily and 4 all three. Each alarm first fires at the next occurrence of its
     * time of day. A time missing from storage counts as the current time.
     */
    static void scheduleReminders(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int frequency = Integer.parseInt(prefs.getString(
                context.getString(R.string.pref_key_reminder_frequency), "0"));

        long interval = AlarmManager.INTERVAL_DAY;
        int timeCount = 1;
        switch (frequency) {
            case 1:
                interval = 2 * AlarmManager.INTERVAL_DAY;
                break;
            case 2:
                interval = 7 * AlarmManager.INTERVAL_DAY;
                break;
            case 3:
                timeCount = 2;
                break;
            case 4:
                timeCount = 3;
                break;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int slot = 0; slot < timeCount; slot++) {
            long time = prefs.getLong(context.getString(REMINDER_TIME_KEYS[slot]),
                    Calendar.getInstance().getTimeInMillis());
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getNextOccurrence(time), interval,
                    getReminderIntent(context, slot));
        }
    }

    /**
     * Cancels the alarms of all three slots.
     */
    static void cancelReminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int slot = 0; slot < REMINDER_TIME_KEYS.length; slot++) {
            alarmManager.cancel(getReminderIntent(context, slot));
        }
    }

    /**
     * Cancels all reminders, then schedules them again if reminders are enabled.
     */
    static void resetReminders(Context context) {
        cancelReminders(context);

        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_reminder_enable),
                context.getResources().getBoolean(R.bool.default_reminder_enable));
        if (enabled) {
            scheduleReminders(context);
        }
    }

    /**
     * Returns the next moment after now with the hour and minute of the given time.
     */
    private static long getNextOccurrence(long time) {
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(time);

        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, stored.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, stored.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    private static PendingIntent getReminderIntent(Context context, int slot) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(context, FIRST_REQUEST_CODE + slot, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
