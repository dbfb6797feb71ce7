/*
 * Static helpers shared across the app. They pick date and time formats from user preferences or
 * the device setting, build the array of mood colors, and compute the start and end instants of a
 * year, month or week relative to now; others round numbers, quote strings and map mood ids to
 * color indexes. Most methods read default SharedPreferences through the given Context.
 * getMoodColors also rewrites them once, moving an older reverse-colors setting into separate
 * positive and negative color keys. getPeriodStart and getPeriodEnd apply the same week-start
 * rules from opposite ends.
 */
package lorlelix.andrew.moodlog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MoodUtils {
    /**
     * Period types for getPeriodStart and getPeriodEnd; any other value falls through both
     * switches and leaves today's start or end time unchanged.
     */
    static final int PERIOD_FOREVER = 0;
    static final int PERIOD_YEAR = 1;
    static final int PERIOD_MONTH = 2;
    static final int PERIOD_WEEK = 3;

    /**
     * Shared formatter instances, each created once when the class loads, using the default locale
     * of that moment; getDateFormat and getTimeFormat hand out these same objects.
     */
    static final DateFormat defaultDateFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

    private static final DateFormat dateFormatDMY =
            new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    private static final DateFormat dateFormatDotDMY =
            new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());
    private static final DateFormat dateFormatDashShort =
            new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
    private static final DateFormat dateFormatDotShort =
            new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    private static final DateFormat dateFormatSlashShort =
            new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private static final DateFormat dateFormatUsShort =
            new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatWeekdayYear =
            new SimpleDateFormat("EEE, MMM dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatWeekdayShort =
            new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

    private static final DateFormat timeFormat12 =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static final DateFormat timeFormat24 =
            new SimpleDateFormat("H:mm", Locale.getDefault());

    // surround a string with double quotes
    static String quote(String input) {
        // Removes embedded double quotes instead of escaping them, then wraps the result, so a"b
        // becomes "ab" in quotes; a null input throws NullPointerException.
        return "\"" + input.replace("\"", "") + "\"";
    }

    /**
     * Returns a typedarray with the given colorset, or the default colors if no match is found.
     */
    private static TypedArray getColorArray(int value, Context context) {

        TypedArray colors;

        // Values 1 to 7 pick the matching color set, and every other value, including 0 and
        // negatives, picks set 0. The caller owns the returned TypedArray and must recycle it, as
        // getMoodColors does.
        switch (value) {
            case 1:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_1);
                break;
            case 2:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_2);
                break;
            case 3:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_3);
                break;
            case 4:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_4);
                break;
            case 5:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_5);
                break;
            case 6:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_6);
                break;
            case 7:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_7);
                break;
            default:
                colors = context.getResources().obtainTypedArray(R.array.color_array_set_0);
                break;
        }

        return colors;
    }

    /**
     * Logging hook; messages are discarded.
     */
    public static void log(String tag, String message) {
    }

    /**
     * Returns an instance of a DateFormat using the current locale
     * @param context context
     * @return DateFormat
     */
    public static DateFormat getDateFormat(Context context) {

        // Starts from the default "MMM d, yyyy" and changes it only when the date format
        // preference exists. The language test uses the Resources configuration locale, while
        // every formatter was built with the default locale at class load.
        DateFormat dateFormat = defaultDateFormat;
        Locale locale = context.getResources().getConfiguration().locale;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.contains(context.getString(R.string.pref_key_date_format))) {
            String formatCode = preferences.getString(
                    context.getString(R.string.pref_key_date_format), "0");

            // Codes outside "0" to "4" keep the default format. For example, code "2" gives
            // dd.MM.yy under a German locale and dd/MM/yy for any language other than Dutch or
            // German.
            switch (formatCode) {

                case "0": // default
                    // The default code only changes the format for Dutch and German; other
                    // languages keep "MMM d, yyyy".
                    if (locale.getLanguage().equals(new Locale("nl").getLanguage())) {
                        dateFormat = dateFormatDMY;
                    } else if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                        dateFormat = dateFormatDotDMY;
                    }
                    break;

                case "1": // M-D-Y
                    dateFormat = dateFormatUsShort;
                    break;

                case "2": // D-M-Y
                    dateFormat = dateFormatSlashShort;

                    if (locale.getLanguage().equals(new Locale("nl").getLanguage())) {
                        dateFormat = dateFormatDashShort;
                    } else if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                        dateFormat = dateFormatDotShort;
                    }
                    break;

                case "3": // Weekday, M-D, Y
                    dateFormat = dateFormatWeekdayYear;
                    break;

                case "4": // Weekday, M-D
                    dateFormat = dateFormatWeekdayShort;
            }
        }

        return dateFormat;
    }

    /**
     * Returns an array with the mood colors, corresponding to the mood scale.
     */
    @SuppressLint("ResourceType")
    static int[] getMoodColors(Context context) {
        // Slots are indexed by color index 0 to 10. The 10-point scale fills all 11; the 5-point
        // scale fills only slots 1 to 5, and the rest stay 0.
        int[] colors = new int[11];
        int moodScale = AppPreferences.getMoodScale(context);

        int colorLeft;
        int colorRight;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // One-time migration: if the old reverse-colors key exists, its value becomes positive and
        // negative color preferences and the key is removed, so later calls take the else branch.
        // A value of 0 gives the positive side set 0 and the negative side set 1; any other number
        // swaps them.
        if (preferences.contains(context.getResources()
                .getString(R.string.pref_key_mood_color_array_reverse))) {

            // Integer.parseInt throws NumberFormatException if the stored string is not a number;
            // the same holds for the color preferences read below.
            int useDefault = Integer.parseInt(preferences.getString(
                    context.getResources().getString(R.string.pref_key_mood_color_array_reverse),
                    "0"));

            if (useDefault == 0) {
                colorRight = 0;
                colorLeft = 1;
                preferences.edit().putString(context.getResources()
                        .getString(R.string.pref_key_positive_mood_color), "0").apply();
                preferences.edit().putString(context.getResources()
                        .getString(R.string.pref_key_negative_mood_color), "1").apply();
            } else {
                colorLeft = 0;
                colorRight = 1;
                preferences.edit().putString(context.getResources()
                        .getString(R.string.pref_key_positive_mood_color), "1").apply();
                preferences.edit().putString(context.getResources()
                        .getString(R.string.pref_key_negative_mood_color), "0").apply();
            }

            preferences.edit().remove(context.getResources()
                    .getString(R.string.pref_key_mood_color_array_reverse)).apply();

        } else {

            colorRight = Integer.parseInt(preferences.getString(
                            context.getResources().getString(R.string.pref_key_positive_mood_color),
                            context.getResources().getString(R.string.default_positive_mood_color)));

            colorLeft = Integer.parseInt(preferences.getString(
                            context.getResources().getString(R.string.pref_key_negative_mood_color),
                            context.getResources().getString(R.string.default_negative_mood_color)));
        }

        TypedArray right = getColorArray(colorRight, context);
        TypedArray left = getColorArray(colorLeft, context);

        if (moodScale == 0) { // 10 point scale

            //negative
            for (int i = 0; i < 5; i++) {
                // (i-4)*-1 equals 4-i, so slot 0, the most negative mood, takes color 4 of the
                // negative set, and slot 4, next to neutral, takes color 0.
                colors[i] = left.getColor((i-4)*-1, 0);
            }

            //neutral
            colors[5] = context.getResources().getColor(R.color.neutral_mood);

            //positive
            for (int i = 6; i < 11; i++) {
                // Slot 6 takes color 0 of the positive set and slot 10 takes color 4, so both sets
                // start at color 0 beside the neutral slot 5 and reach color 4 at the outer ends.
                colors[i] = right.getColor(i-6, 0);
            }

        } else { //5 point scale
            // The 5-point scale uses colors 3 and 1 of each set: slot 1 gets negative color 3,
            // slot 2 negative color 1, slot 4 positive color 1 and slot 5 positive color 3.
            colors[1] = left.getColor(3, 0);
            colors[2] = left.getColor(1, 0);

            colors[3] = context.getResources().getColor(R.color.neutral_mood);

            colors[4] = right.getColor(1, 0);
            colors[5] = right.getColor(3, 0);
        }

        // Both TypedArrays came from getColorArray and are released here, once their colors have
        // been copied into the int array.
        right.recycle();
        left.recycle();

        return colors;
    }

    /**
     * Returns a Calendar instance for the end of the week, month, or year where date is within
     * @param periodType     period type (PERIOD_FOREVER, PERIOD_YEAR, PERIOD_MONTH or PERIOD_WEEK)
     * @param index          position of the time interval (ie. month, week, day of month, etc.)
     * @return Calendar      set to a day and time
     */
    static Calendar getPeriodEnd(int periodType, int index, Context context) {
        // Begins from the current date and time and moves the time to 23:59:59 today, leaving the
        // milliseconds as they were. Each period branch then moves only the date and keeps that
        // time of day, except PERIOD_FOREVER, which replaces the whole value with a fixed
        // constant.
        Calendar end = Calendar.getInstance();

        MoodUtils.log("CALZ", "getPeriodEnd day: " +end.getTime());
        end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
        end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
        end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));

        switch (periodType) {
            case PERIOD_FOREVER:
                end.setTimeInMillis(9223372017126000L);
                break;

            case PERIOD_YEAR:
                // index counts whole years from now, so 0 is the current year and -1 the previous
                // one; the result is December 31 of that year at 23:59:59.
                end.set(Calendar.YEAR, end.get(Calendar.YEAR) +index);
                end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;

            case PERIOD_MONTH:
                // The shifted month may fall outside 0 to 11; the lenient calendar carries it into
                // the year, e.g. December plus one becomes January of the next year. The day
                // goes to the 1st first, so that the 31st cannot roll over into the month after.
                end.set(Calendar.DAY_OF_MONTH, 1);
                end.set(Calendar.MONTH, end.get(Calendar.MONTH) +index);
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;

            case PERIOD_WEEK:

                // Read as an int and combined with Calendar.DAY_OF_WEEK values, which run from 1
                // for Sunday to 7 for Saturday; a non-numeric string throws NumberFormatException.
                int firstDayOfWeek = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                // Moves to the day whose weekday number equals firstDayOfWeek within the
                // Sunday-to-Saturday week holding today. For example, with the preference at 2 on
                // a Wednesday (DAY_OF_WEEK 4), the day of year drops by 2, to Monday; at 0 it
                // lands on the Saturday before that week's Sunday.
                end.set(Calendar.DAY_OF_YEAR, end.get(Calendar.DAY_OF_YEAR)
                        + -end.get(Calendar.DAY_OF_WEEK) + firstDayOfWeek);

                MoodUtils.log("CALZ", "w-offset: " +end.getTime());

                // move back a week if the week start lies in the future
                Calendar now = Calendar.getInstance();
                Calendar weekStart = Calendar.getInstance();

                weekStart.setTimeInMillis(end.getTimeInMillis());
                weekStart.set(Calendar.HOUR_OF_DAY, weekStart.getActualMinimum(Calendar.HOUR_OF_DAY));
                weekStart.set(Calendar.MINUTE, weekStart.getActualMinimum(Calendar.MINUTE));
                weekStart.set(Calendar.SECOND, weekStart.getActualMinimum(Calendar.SECOND));

                // weekStart is the computed week start at midnight; if that is after now, the
                // current week began one week earlier.
                if (weekStart.getTimeInMillis() > now.getTimeInMillis()) {
                    end.add(Calendar.WEEK_OF_YEAR, -1);
                }

                end.set(Calendar.DAY_OF_YEAR, end.get(Calendar.DAY_OF_YEAR) +6); // goto end of week

                // set the end date to next week if needed
                if (now.getTimeInMillis() > end.getTimeInMillis()) {
                    // For example, with the preference at 0 on a Saturday, the week start lands
                    // seven days back, the end six days later is yesterday, and one week is added.
                    end.add(Calendar.WEEK_OF_YEAR, 1);
                }

                // index shifts the whole week: 0 is the week holding now, -1 the week before it.
                end.add(Calendar.WEEK_OF_YEAR, index);
                MoodUtils.log("CALZ", "i-offset: " +end.getTime());
                break;
        }

        return end;
    }

    /**
     * Returns a Calendar instance for the start of the week, month, or year where date is within
     * @param periodType     period type (PERIOD_FOREVER, PERIOD_YEAR, PERIOD_MONTH or PERIOD_WEEK)
     * @param index          position of the time interval (ie. month, week, day of month, etc.)
     * @return Calendar      set to a day and time
     */
    static Calendar getPeriodStart(int periodType, int index, Context context) {
        // Works like getPeriodEnd from the other end. It starts from today at 00:00:00, keeping
        // the current milliseconds, then moves to the first day of the chosen year, month or week;
        // PERIOD_FOREVER gives the epoch, 0 milliseconds.
        Calendar start = Calendar.getInstance();

        MoodUtils.log("CALZ", "getPeriodStart day: " +start.getTime() +
                " index offset: " +index);
        start.set(Calendar.HOUR_OF_DAY, start.getMinimum(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, start.getMinimum(Calendar.MINUTE));
        start.set(Calendar.SECOND, start.getMinimum(Calendar.SECOND));

        switch (periodType) {
            case PERIOD_FOREVER:
                start.setTimeInMillis(0);
                break;
            case PERIOD_YEAR:
                start.set(Calendar.YEAR, start.get(Calendar.YEAR) +index);
                start.set(Calendar.DAY_OF_YEAR, start.getMinimum(Calendar.DAY_OF_YEAR));
                break;
            case PERIOD_MONTH:
                start.set(Calendar.MONTH, start.get(Calendar.MONTH) +index);
                start.set(Calendar.DAY_OF_MONTH, start.getMinimum(Calendar.DAY_OF_MONTH));
                break;
            case PERIOD_WEEK:

                int firstDayOfWeek = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                // Same weekday arithmetic as getPeriodEnd, giving the day whose DAY_OF_WEEK equals
                // the preference within today's Sunday-to-Saturday week.
                start.set(Calendar.DAY_OF_YEAR, start.get(Calendar.DAY_OF_YEAR) +
                        -start.get(Calendar.DAY_OF_WEEK) +firstDayOfWeek);

                MoodUtils.log("CALZ", "DoW offset: " +start.getTime());

                // set the start date to last week if needed
                Calendar now = Calendar.getInstance();

                // For example, with the preference at 7 on a Wednesday, the arithmetic gives the
                // coming Saturday, which is after now, so the start goes back one week to last
                // Saturday.
                if (now.getTimeInMillis() < start.getTimeInMillis()) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }

                Calendar weekEnd = Calendar.getInstance();
                weekEnd.setTimeInMillis(start.getTimeInMillis());
                // weekEnd becomes the end of that week: six days later at 23:59:59.
                weekEnd.set(Calendar.HOUR_OF_DAY, weekEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
                weekEnd.set(Calendar.MINUTE, weekEnd.getActualMaximum(Calendar.MINUTE));
                weekEnd.set(Calendar.SECOND, weekEnd.getActualMaximum(Calendar.SECOND));
                weekEnd.set(Calendar.DAY_OF_YEAR, weekEnd.get(Calendar.DAY_OF_YEAR) +6);

                // When the start lands more than a week back, as with preference 0 on a Saturday,
                // now is past that week's end, so the start moves one week forward to today.
                if (now.getTimeInMillis() > weekEnd.getTimeInMillis()) {
                    start.add(Calendar.WEEK_OF_YEAR, 1);
                }

                start.add(Calendar.WEEK_OF_YEAR, index);
                MoodUtils.log("CALZ", "ind offset: " +start.getTime());
                break;
        }

        return start;
    }

    /**
     * Returns the user's preferred time format
     * @param context context
     */
    public static DateFormat getTimeFormat(Context context) {
        // Preference "1" gives 24-hour time, and "0" or any other stored value gives 12-hour. With
        // no preference set, the system TIME_12_24 setting decides, and a missing or unrecognised
        // value leaves 12-hour.
        DateFormat timeFormat = timeFormat12;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.contains(context.getString(R.string.pref_key_time_format))) {

            String value = preferences.getString(
                    context.getString(R.string.pref_key_time_format), "0");

            if (value.equals("0")) {
                timeFormat = timeFormat12;
            } else if (value.equals("1")) {
                timeFormat = timeFormat24;
            }
        } else { // use device default
            String timeFormatSetting = Settings.System.getString(
                    context.getContentResolver(), Settings.System.TIME_12_24);

            if (timeFormatSetting != null) {
                if (timeFormatSetting.equals("12")) {
                    timeFormat = timeFormat12;
                } else if (timeFormatSetting.equals("24")) {
                    timeFormat = timeFormat24;
                }
            }
        }

        return timeFormat;
    }

    static boolean is24Hour(Context context) {

        // Makes the same decisions as getTimeFormat, returning true exactly where that method
        // would return the 24-hour format.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.contains(context.getString(R.string.pref_key_time_format))) {

            String value = preferences.getString(
                    context.getString(R.string.pref_key_time_format), "0");

            if (value.equals("0")) {
                return false;
            } else return value.equals("1");
        } else { // use device default
            String timeFormatSetting = Settings.System.getString(
                    context.getContentResolver(), Settings.System.TIME_12_24);

            if (timeFormatSetting != null) {
                if (timeFormatSetting.equals("24")) {
                    return true;
                } else if (timeFormatSetting.equals("12")) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Round to certain number of decimals
     * @param value original value
     * @param places number of decimals
     * @return value rounded value
     */
    static double round(double value, int places) {
        // factor becomes 10 raised to places; zero or negative places leave it at 1, so the value
        // is rounded to a whole number. For example, round(3.14159, 2) scales to 314.159,
        // Math.round gives 314, and dividing gives 3.14.
        double factor = 1;

        for (int i = 0; i < places; i++) {
            factor *= 10;
        }

        value = value * factor;
        long tmp = Math.round(value);

        return (double)tmp / factor;
    }

    /**
     * Convert the mood ID to its corresponding color index.
     * @param id mood ID
     * @return color array index (0-10)
     */
    static int toColorIndex(int id, int moodScale) {

        // Only the 5-point scale (moodScale 1) is remapped: ids 1 to 5 spread to 0, 3, 5, 7 and 10
        // of the 11-slot range. Any other id, or any other scale, is returned unchanged.
        if (moodScale == 1) { // 5 point
            switch (id) {
                case 1:
                    id = 0;
                    break;
                case 2:
                    id = 3;
                    break;
                case 3:
                    id = 5;
                    break;
                case 4:
                    id = 7;
                    break;
                case 5:
                    id = 10;
                    break;
            }
        }

        return id;
    }

    static int toColorIndexReversed(int id, int moodScale) {

        // Works the other way for the 5-point scale. Each index from 0 to 10 falls into one of
        // five bands, 0-1, 2-4, 5, 6-8 and 9-10, giving ids 1 to 5, so every output of
        // toColorIndex maps back to its id, e.g. 7 to 4. Other values and scales are returned
        // unchanged.
        if (moodScale == 1) { // 5 point
            switch (id) {
                case 0:
                case 1:
                    id = 1;
                    break;
                case 2:
                case 3:
                case 4:
                    id = 2;
                    break;
                case 5:
                    id = 3;
                    break;
                case 6:
                case 7:
                case 8:
                    id = 4;
                    break;
                case 9:
                case 10:
                    id = 5;
                    break;
            }
        }

        return id;
    }

}
