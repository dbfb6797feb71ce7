/*
 * Decides when to ask the user to rate the app and shows the rating dialogs, keeping all of its
 * state in the app's default shared preferences. incrementLaunchCount counts launches, stamps the
 * start time on the first launch and seeds the day and log thresholds. shouldShowRating reads that
 * state and the main-log count from MoodLogDatabase. showAppRatingPrompt is the automatic prompt
 * with rate, never and not-now buttons, while showUserRatingPrompt offers only rate and cancel.
 * Rating, or choosing never, sets the don't-show flag, after which shouldShowRating always returns
 * false; not now restarts the day clock with a shorter wait.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class RatingManager {

    private static final String PREFS_NAME = "app_rating_manager";
    private static final String LAUNCHES_REQUIRED_KEY = "launches_required";
    private static final String DAYS_REQUIRED_KEY = "days_required";
    private static final String LOGS_REQUIRED_KEY = "shifts_required";

    private static final int MIN_LOGS = 8;
    private static final int DELAYED_DAYS = 8;

    private static final int RESET_LAUNCHES = 10;
    private static final int RESET_DAYS = 10;

    private static final int MIN_LAUNCHES = 6;
    private static final String FIRST_LAUNCH_TIME_KEY = "first_launch_time";
    private static final String LAUNCH_COUNT_KEY = "launch_count";
    /**
     * Package-visible, so other classes in this package can read or write the same flag that both
     * prompts set.
     */
    static final String DONT_SHOW_AGAIN_KEY = "dont_show_again";


    /**
     * Builds the prompt the user asks for. Its cancel button writes nothing, so unlike the
     * automatic prompt's no button it leaves the automatic prompt free to appear later.
     */
    static void showUserRatingPrompt(final Context context) {

        //Create Firebase logger
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        //Build Rating Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.rating_prompt_title) + " "
                + context.getResources().getText(R.string.app_name) + "??");

        builder.setMessage(context.getResources().getString(R.string.rating_prompt_msg_part1) +
                context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_part2));

        // For upgraded users this second setMessage replaces the standard message set just above.
        if (MainActivity.isUpgraded()) {
            builder.setMessage(context.getResources().getString(R.string.rating_prompt_msg_pro_part1) +
                    context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_pro_part2) +
                    context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_pro_part3));
        }

        builder.setPositiveButton(context.getResources().getText(R.string.rating_prompt_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AnalyticsLogger.logEvent(context, mFirebaseAnalytics, "rating_prompt", "user_initiated_rating");

                //Don't ask to rate again
                setDontShowAgain(context);

                //Launch rating screen if possible
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // The don't-show flag is saved before the launch is tried. A device with no app
                // for the market scheme gets a toast but is still never prompted again.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, context.getString(R.string.couldnt_launch_market), Toast.LENGTH_LONG).show();
                }

            }
        });

        builder.setNegativeButton(context.getResources().getText(R.string.rating_prompt_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //No thanks
                AnalyticsLogger.logEvent(context, mFirebaseAnalytics, "rating_prompt", "user_initiated_rating_ cancelled");
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Writes to the default preferences, the same store that shouldShowRating reads; apply saves
     * asynchronously.
     */
    private static void setDontShowAgain(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DONT_SHOW_AGAIN_KEY, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Backs the not-now button. The wait becomes DELAYED_DAYS counted from now: 8 days is 8 *
     * 86,400,000 = 691,200,000 ms past the current time. After that the log count decides again.
     */
    private static void delayRating(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(DAYS_REQUIRED_KEY, DELAYED_DAYS);

        //Restart the day count
        prefs.putLong(FIRST_LAUNCH_TIME_KEY, System.currentTimeMillis());

        prefs.apply();
    }

    /**
     * Sets the required days back to RESET_DAYS without touching the stored start time, so the
     * wait is measured from the existing start, not from this call.
     */
    public static void resetCounters(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(LAUNCHES_REQUIRED_KEY, RESET_LAUNCHES);
        prefs.putInt(DAYS_REQUIRED_KEY, RESET_DAYS);
        prefs.apply();
    }

    /**
     * The prompt shows only when it has not been turned off, the required days have passed since
     * the recorded start, and there are at least MIN_LOGS main logs.
     */
    static boolean shouldShowRating(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Don't show if it was turned off
        if (prefs.getBoolean(DONT_SHOW_AGAIN_KEY, false)) {
            return false;
        }

        // With no stored start time the current time is used, and with no stored days the wait is
        // 0. An install that has never been seeded therefore passes the day check and goes
        // straight to the log count.
        long firstTime = prefs.getLong(FIRST_LAUNCH_TIME_KEY, System.currentTimeMillis());
        int remindInterval = prefs.getInt(DAYS_REQUIRED_KEY, 0);
        int dayMilliSeconds = 24 * 60 * 60 * 1000;  //24 hrs * 60 min * 60 sec * 1000 ms
        // With the seeded 10 days, 10 * 86,400,000 = 864,000,000 ms, so the prompt is held back
        // until ten days after the start time.
        long remindMilliSeconds = remindInterval * dayMilliSeconds;

        //Don't show until enough days have passed
        if (System.currentTimeMillis() < firstTime + remindMilliSeconds) {
            return false;
        }

        //Open the database and confirm it has enough logs
        MoodLogDatabase db = new MoodLogDatabase(context);
        // The database is opened for this one count query and closed straight after it.
        db.open();
        int logCount = db.countMainLogs();
        db.close();

        // The threshold is the MIN_LOGS constant. The value stored under LOGS_REQUIRED_KEY is
        // not read here.
        return logCount >= MIN_LOGS;
    }

    /**
     * Shows the automatic prompt. Each of its three buttons changes the stored state differently:
     * rate and no both turn it off for good, and not now postpones it.
     */
    static void showAppRatingPrompt(final Context context) {
        //Create Firebase logger
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        //Build Rating Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.rating_prompt_title) + " "
                + context.getResources().getText(R.string.app_name) + "??");

        builder.setMessage(context.getResources().getString(R.string.rating_prompt_msg_part1) +
                context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_part2));

        if (MainActivity.isUpgraded()) {
            builder.setMessage(context.getResources().getString(R.string.rating_prompt_msg_pro_part1) +
                    context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_pro_part2) +
                    context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.rating_prompt_msg_pro_part3));
        }

        builder.setPositiveButton(context.getResources().getText(R.string.rating_prompt_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AnalyticsLogger.logEvent(context, mFirebaseAnalytics, "rating_prompt", "app_initiated_rating");

                //Don't ask to rate again
                setDontShowAgain(context);

                //Launch rating screen if possible
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }

            }
        });

        builder.setNegativeButton(context.getResources().getText(R.string.rating_prompt_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //No thanks
                AnalyticsLogger.logEvent(context, mFirebaseAnalytics, "rating_prompt", "dont_show_rating_again");
                // Unlike cancel in the user prompt, no here sets the flag, so the automatic prompt
                // never appears again.
                setDontShowAgain(context);
                dialog.cancel();
            }
        });

        // The neutral button neither rates nor turns the prompt off; it only moves the next
        // eligible time forward through delayRating.
        builder.setNeutralButton(context.getResources().getText(R.string.rating_prompt_not_now), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Remind them again later
                AnalyticsLogger.logEvent(context, mFirebaseAnalytics, "rating_prompt", "delay_rating");
                delayRating(context);
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Reads the old count before writing count + 1. On the first call there is no stored count, so
     * launches is 0 and the start time gets stamped.
     */
    static void incrementLaunchCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int launches = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        editor.putInt(LAUNCH_COUNT_KEY, launches + 1);

        if (launches <= 0) {
            //This is the first launch
            editor.putLong(FIRST_LAUNCH_TIME_KEY, System.currentTimeMillis());
        }

        // Seeds a threshold only when it is absent. A value already written by delayRating or
        // resetCounters is never overwritten by later launches.
        if (!prefs.contains(DAYS_REQUIRED_KEY)) {
            editor.putInt(DAYS_REQUIRED_KEY, RESET_DAYS);
        }

        if (!prefs.contains(LOGS_REQUIRED_KEY)) {
            editor.putInt(LOGS_REQUIRED_KEY, MIN_LOGS);
        }

        editor.apply();
    }
}
