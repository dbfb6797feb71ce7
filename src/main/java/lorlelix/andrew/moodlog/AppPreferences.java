/*
 * Reads and writes the app's settings in the default SharedPreferences, with each key taken from a
 * string resource. Static helpers look up the preferences from the Context passed on each call. An
 * instance instead keeps the preferences and Context from its constructor for the Dropbox
 * timestamp methods. Each record method stores the current time in milliseconds under the key that
 * its matching due check reads. A check therefore stays true until its record call is made, and is
 * false for the interval after it.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

class AppPreferences {

    private Context context;

    private SharedPreferences prefs;

    /**
     * Keeps both references because the instance methods need the Context to resolve key strings,
     * as well as the preferences to read and write.
     */
    AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    static boolean isAnalyticsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_key_analytics),true);
    }

    /**
     * The scale is stored as a string and parsed; an unset key gives "0" and so 0, and a stored
     * value that is not a whole number makes parseInt throw NumberFormatException.
     */
    static int getMoodScale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(
                context.getString(R.string.pref_key_mood_scale),"0"));
    }

    static boolean isShowAverageMood(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_key_show_average_mood),true);
    }

    /**
     * Parsed the same way as the mood scale: an unset key reads as 0, and non-numeric text throws.
     */
    static int getStartScreen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_start_screen),"0"));
    }

    /**
     * Reads false until setPermissionRequested stores true.
     */
    static boolean isPermissionRequested(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(
                context.getString(R.string.pref_key_permission_requested),false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after the call sees the new value.
     */
    static void setPermissionRequested(Context context, boolean requested) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pref_key_permission_requested),
                requested).apply();
    }

    static void setShowAverageMood(Context context, boolean showAvg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pref_key_show_average_mood),
                showAvg).apply();
    }

    public static void setTrackMedication(Context context, boolean track) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pref_key_track_medication),
                track).apply();
    }

    /**
     * Unlike the other flags, the default for an unset key comes from a boolean resource rather
     * than a literal.
     */
    public static boolean isTrackMedication(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_key_track_medication),
                context.getResources().getBoolean(R.bool.default_track_medication));
    }

    // due when the last backup is more than one day old
    boolean isDropboxBackupDue() {
        long lastBackupTime =
                prefs.getLong(context.getString(R.string.pref_key_dropbox_autobackup_time),0);
        // DAY_IN_MILLIS is one day. An unset time reads as 0, so a backup is
        // due at once. If the clock is set back, the difference goes negative and no backup is
        // due.
        return (Calendar.getInstance().getTimeInMillis() - lastBackupTime > DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Example: with the time stored at T, isDropboxBackupDue returns false until the clock passes
     * T plus one day.
     */
    void recordDropboxBackupTime() {
        Calendar now = Calendar.getInstance();
        prefs.edit().putLong(
                context.getString(R.string.pref_key_dropbox_autobackup_time),
                now.getTimeInMillis()).apply();
    }

    void recordDropboxSyncTime() {
        Calendar now = Calendar.getInstance();
        prefs.edit().putLong(
                context.getString(R.string.pref_key_dropbox_sync_time),
                now.getTimeInMillis()).apply();
    }

    // due when the last sync is more than 20 seconds old
    boolean isDropboxSyncDue() {
        long lastSyncTime =
                prefs.getLong(context.getString(R.string.pref_key_dropbox_sync_time),0);
        // Example: with the last sync stored at T, a check at T + 15000 gives false and one at T +
        // 20001 gives true. An unset time reads as 0, so the first check is due, and a clock set
        // back gives a negative difference that is never due.
        return (Calendar.getInstance().getTimeInMillis() - lastSyncTime > 20000);
    }
}
