/*
 * Builds the settings screen from R.xml.preferences and attaches listeners that keep each summary
 * in step with its value, log analytics events and reschedule reminders. The listeners and helpers
 * are static, so they reach the live screen only through the static fields set in onCreate:
 * preferenceManager for findPreference and dropboxActions for the host. onCreate sets
 * preferenceManager before binding the reminder preferences, because their listeners call
 * findPreference through it. Reminder frequency is an index where 3 adds a second time and 4 adds
 * a second and a third. Dropbox clicks go to the host when MainActivity.upgraded is set; otherwise
 * the sync box is unchecked and onDropboxDisabled is called.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * Show settings for app
 */

public class SettingsFragment extends PreferenceListFragment {
    /**
     * Tag shared by the log calls in this class.
     */
    private static String LOG_TAG = "RTEST";

    /**
     * Host activity cast in onCreate; it is static so the static click listener can reach it.
     */
    private static DropboxActions dropboxActions;

    /**
     * Assigned in onCreate before any binding, because the list and analytics-key paths of
     * valuePrefChangeListener log events with it.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Static so that the static reminder helpers can look up preferences. It holds whatever the
     * most recent onCreate assigned.
     */
    private static PreferenceManager preferenceManager;

    /**
     * onCreate casts the host to this interface, so every host of this fragment must implement it.
     */
    interface DropboxActions {
        /**
         * The click listener passes action codes 3, 4 and 9 here, one per Dropbox preference.
         */
        void requestSync(String subject, int action);

        /**
         * Called for any Dropbox preference click while MainActivity.upgraded is false.
         */
        void onDropboxDisabled();
    }

    /**
     * Stores a changed reminder time, reschedules the reminders and
     * refreshes the reminder summary.
     */
    private static Preference.OnPreferenceChangeListener timePrefChangeListener = new Preference.OnPreferenceChangeListener() {
        // The value must be a Long, since it is cast for storage; any other type throws
        // ClassCastException here.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            MoodUtils.log(LOG_TAG, "time pref change: " + preference.getKey() + " val: " + stringValue);
            // Written here because the framework saves a new value only after this listener
            // returns, and the reminder reset below reads from storage.
            PreferenceManager.getDefaultSharedPreferences(preference.getContext()).edit()
                    .putLong(preference.getKey(), (Long) value).apply();

            AppInitializer.resetReminders(preference.getContext());
            // The summary is rebuilt with the stored frequency, not with anything from this time
            // preference.
            updateReminderSummary(preference.getContext(), getReminderFrequency(preference.getContext()));

            return true;
        }
    };

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener valuePrefChangeListener = new Preference.OnPreferenceChangeListener() {
        // Picks between list handling, which maps values to entry labels, and the branch for all
        // other preference types.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                updateListPreference(preference, value, stringValue);
            } else {
                updateOtherPreference(preference, value, stringValue);
            }

            return true;
        }
    };

    /**
     * Every branch returns false, so the click is reported as not consumed.
     */
    private static Preference.OnPreferenceClickListener dropboxClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The static upgraded flag is read at click time, so the result depends on its value
            // when the user taps.
            if(MainActivity.upgraded) {
                MoodUtils.log("DROPTEST", "pref: " + preference.getKey());

                if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_sync))) {
                    // A sync request goes out only while the box reads as checked; unchecking
                    // sends nothing.
                    if (((CheckBoxPreference) preference).isChecked()) {
                        dropboxActions.requestSync("woowoowoo", 3);
                    }
                } else if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_do_backup))) {
                    dropboxActions.requestSync("woowoowoo", 4);
                    MoodUtils.log("DROPTEST", "pref1 pushed");

                } else if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_view_backups))) {
                    dropboxActions.requestSync("woowoowoo", 9);
                    MoodUtils.log("DROPTEST", "pref2 pushed");
                }
            }else {
                // Without the upgrade, the sync box is forced back to unchecked so it cannot stay
                // on; the other two keys only call onDropboxDisabled.
                if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_dropbox_sync))) {
                    ((CheckBoxPreference) preference).setChecked(false);
                }
                dropboxActions.onDropboxDisabled();
            }

            return false;
        }
    };


    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #valuePrefChangeListener
     */

    private static void bindBooleanPreference(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(valuePrefChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        valuePrefChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }

    /**
     * Same as bindBooleanPreference but reads a string with default "". For a ListPreference, a
     * value not among its entry values gives index -1 in updateListPreference, and the summary is
     * cleared.
     */
    private static void bindStringPreference(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(valuePrefChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        valuePrefChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Only the enabled state is toggled. For index 3, time two is enabled and time three disabled;
     * index 4 enables both; any other index disables both. Needs preferenceManager from onCreate.
     */
    private static void updateReminderTimeVisibility(Context context, int index) {
        Preference preference;

        preference = preferenceManager.findPreference(context.getResources().getString(R.string.pref_key_reminder_time_two));
        if (index == 3 || index == 4) {
            preference.setEnabled(true);
        } else {
            preference.setEnabled(false);
        }

        preference = preferenceManager.findPreference(context.getResources().getString(R.string.pref_key_reminder_time_three));
        if (index == 4) {
            preference.setEnabled(true);
        } else {
            preference.setEnabled(false);
        }
    }

    /**
     * Starts with the frequency entry at selectedReminderNum, then lists one, two or three
     * formatted times. For 3 with times 8:00 and 12:00 the result is "<entry 3>: 8:00, 12:00". An
     * index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private static String buildReminderSummary(Preference preference, boolean reminderEnabled, int selectedReminderNum) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        MoodUtils.log("RTEST", "reminder frequency new summary is reminder enabled: " + reminderEnabled);
        String newSummary;
        if (reminderEnabled) {
            String[] reminderFrequencies = preference.getContext().getResources().getStringArray(R.array.reminder_frequency_array);

            // If no time is stored under the key, the summary shows the current time.
            Calendar reminderTime = Calendar.getInstance();

            if (sharedPreferences.contains(preference.getContext().getResources().getString(R.string.pref_key_reminder_time))) {
                reminderTime.setTimeInMillis(
                        sharedPreferences.getLong(preference.getContext().getResources().getString(R.string.pref_key_reminder_time), 0));
            }

            newSummary = reminderFrequencies[selectedReminderNum] + ": " + MoodUtils.getTimeFormat(preference.getContext()).format(reminderTime.getTime());

            if (selectedReminderNum == 3 || selectedReminderNum == 4) {
                Calendar reminderTime2 = Calendar.getInstance();

                if (sharedPreferences.contains(preference.getContext().getResources().getString(R.string.pref_key_reminder_time_two))) {
                    reminderTime2.setTimeInMillis(
                            sharedPreferences.getLong(preference.getContext().getResources().getString(R.string.pref_key_reminder_time_two), 0));
                }

                newSummary += ", " + MoodUtils.getTimeFormat(preference.getContext()).format(reminderTime2.getTime());

                if (selectedReminderNum == 4) {
                    Calendar reminderTime3 = Calendar.getInstance();
                    if (sharedPreferences.contains(preference.getContext().getResources().getString(R.string.pref_key_reminder_time_three))) {
                        reminderTime3.setTimeInMillis(
                                sharedPreferences.getLong(preference.getContext().getResources().getString(R.string.pref_key_reminder_time_three), 0));
                    }

                    newSummary += ", " + MoodUtils.getTimeFormat(preference.getContext()).format(reminderTime3.getTime());
                }
            }
        } else {
            newSummary = preference.getContext().getResources().getString(R.string.reminder_disabled);
        }

        return newSummary;
    }

    /**
     * Parses the stored frequency string and falls back to "0" when it is absent; a non-numeric
     * stored value throws NumberFormatException.
     */
    private static int getReminderFrequency(Context context) {
        return Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(context.getResources().getString(R.string.pref_key_reminder_frequency), "0"));
    }

    /**
     * Fills in only missing keys, so a time the user set is never overwritten: reminder two gets
     * 12:00 and reminder three gets 17:00 on the current day. Only hour and minute are set, so
     * seconds and milliseconds come from the current moment.
     */
    static void setDefaultReminderTimes(Context context) {
        Calendar calendar = Calendar.getInstance();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (!sharedPreferences.contains(context.getResources().getString(R.string.pref_key_reminder_time_two))) {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            sharedPreferences.edit().putLong(context.getResources().getString(R.string.pref_key_reminder_time_two), calendar.getTimeInMillis()).apply();
        }


        calendar = Calendar.getInstance();

        if (!sharedPreferences.contains(context.getResources().getString(R.string.pref_key_reminder_time_three))) {
            calendar.set(Calendar.HOUR_OF_DAY, 17);
            calendar.set(Calendar.MINUTE, 0);
            sharedPreferences.edit().putLong(context.getResources().getString(R.string.pref_key_reminder_time_three), calendar.getTimeInMillis()).apply();
        }
    }


    /**
     * Shows the entry label that matches the value. For the frequency key it also updates which
     * time preferences are enabled, stores the value, resets reminders and rebuilds the reminder
     * summary.
     */
    private static void updateListPreference(Preference preference, Object value, String stringValue) {
        MoodUtils.log(LOG_TAG, "pref instance");
        ListPreference listPreference = (ListPreference) preference;

        // For list preferences, look up the correct display value in
        // the preference's 'entries' list (since they have separate labels/values).
        int prefIndex = listPreference.findIndexOfValue(stringValue);
        if (prefIndex >= 0) {
            preference.setSummary(listPreference.getEntries()[prefIndex]);
            // The event label joins key and entry label with an underscore, for example
            // "somekey_SomeEntry".
            AnalyticsLogger.logEvent(preference.getContext(), analytics, "settings",
                    preference.getKey() + "_" + listPreference.getEntries()[prefIndex]);
            // This branch uses preferenceManager, so the frequency preference can only be bound
            // after onCreate has set it.
            if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_reminder_frequency))) {
                updateReminderTimeVisibility(preference.getContext(), prefIndex);
                MoodUtils.log("RTEST", "reminder frequency changed: " + value);
                // Stored first, as in the time listener, so that the reset reads the new value.
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).edit()
                        .putString(preference.getKey(), stringValue).apply();
                AppInitializer.resetReminders(preference.getContext());
                // The summary uses the parsed value itself, while the enabled-state update above
                // uses the entry position prefIndex.
                updateReminderSummary(preference.getContext(), Integer.parseInt(value.toString()));
            }
        } else {
            preference.setSummary(null);
        }
    }

    /**
     * The analytics key only logs an event and keeps its summary. The reminder-enable key rebuilds
     * its summary and schedules or cancels reminders. Any other key shows its value as text.
     */
    private static void updateOtherPreference(Preference preference, Object value, String stringValue) {
        // For other preferences, set the summary to the value's
        // simple string representation.
        if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_analytics))) {
            AnalyticsLogger.logEvent(preference.getContext(), analytics, "settings",
                    preference.getKey() + "_" + value);
        } else if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.pref_key_reminder_enable))) {
            int reminderNum = getReminderFrequency(preference.getContext());
            // The value must be a Boolean here, or the cast throws.
            Boolean reminderEnabled = (Boolean) value;

            preference.setSummary(buildReminderSummary(preference, reminderEnabled, reminderNum));

            MoodUtils.log("RTEST", "reminder setting changed: " + value);

            // Runs on every call, including the immediate call from bindReminderEnablePreference,
            // so each onCreate either reschedules or cancels the reminders.
            if (!reminderEnabled) {
                AppInitializer.cancelReminders(preference.getContext());
            } else {
                AppInitializer.scheduleReminders(preference.getContext());
            }
        } else
            preference.setSummary(stringValue);
    }

    /**
     * The enabled flag defaults to R.bool.default_reminder_enable when nothing is stored. The
     * listener call below runs the schedule-or-cancel step at once.
     */
    private static void bindReminderEnablePreference(Preference preference) {
        int reminderNum = getReminderFrequency(preference.getContext());
        boolean reminderEnabled = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getBoolean(preference.getContext().getResources().getString(R.string.pref_key_reminder_enable),
                        preference.getContext().getResources().getBoolean(R.bool.default_reminder_enable));

        String newSummary = buildReminderSummary(preference, reminderEnabled, reminderNum);

        preference.setSummary(newSummary);

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(valuePrefChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        valuePrefChangeListener.onPreferenceChange(preference, reminderEnabled);
    }

    /**
     * The immediate call stores the value read back (or 363 when the key is absent) and resets the
     * reminders, so each of the three time bindings in onCreate causes a reset.
     */
    private void bindTimePreference(Preference preference) {
        preference.setOnPreferenceChangeListener(timePrefChangeListener);
        MoodUtils.log(LOG_TAG, "setup time pref: " + preference.getKey());

        timePrefChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getLong(preference.getKey(), 363));
    }

    /**
     * Finds the reminder-enable preference through the static preferenceManager and sets its
     * summary. Called from the time listener and the frequency branch, so the summary lives on
     * that preference rather than on the one that changed.
     */
    private static void updateReminderSummary(Context context, int selectedReminderNum) {
        Preference preference;

        preference = preferenceManager.findPreference(context.getResources().getString(R.string.pref_key_reminder_enable));

        boolean reminderEnabled = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.pref_key_reminder_enable),
                        context.getResources().getBoolean(R.bool.default_reminder_enable));

        preference.setSummary(buildReminderSummary(preference, reminderEnabled, selectedReminderNum));

        // The summary is built a second time here only for the log line.
        MoodUtils.log("RTEST", "reminder frequency new summary: " + buildReminderSummary(preference, reminderEnabled, selectedReminderNum));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: every findPreference below needs the inflated hierarchy.
        inflateFromResource(R.xml.preferences);

        analytics = FirebaseAnalytics.getInstance(requireContext());

        // Bind the summaries of EditText/List/Dialog preferences to
        // their values. When their values change, their summaries are
        // updated to reflect the new value, per the Android Design
        // guidelines.
        bindBooleanPreference(findPreference(getString(R.string.pref_key_analytics)));
        // Each binding calls its listener right away, so every summary shows its stored value when
        // the screen opens.
        bindStringPreference(findPreference(getString(R.string.pref_key_date_format)));
        bindStringPreference(findPreference(getString(R.string.pref_key_time_format)));
        bindStringPreference(findPreference(getString(R.string.pref_key_first_day_of_week)));
        bindStringPreference(findPreference(getString(R.string.pref_key_positive_mood_color)));
        bindStringPreference(findPreference(getString(R.string.pref_key_negative_mood_color)));
        bindStringPreference(findPreference(getString(R.string.pref_key_mood_scale)));
        bindStringPreference(findPreference(getString(R.string.pref_key_start_screen)));

        // Set before the reminder bindings below, which go through static helpers calling
        // preferenceManager.findPreference. The bindings above do not need it.
        preferenceManager = this.getPreferenceManager();

        bindReminderEnablePreference(findPreference(getString(R.string.pref_key_reminder_enable)));
        // Bound after the enable preference. Its immediate listener call stores the frequency
        // again, resets reminders and updates which times are enabled.
        bindStringPreference(findPreference(getString(R.string.pref_key_reminder_frequency)));

        bindTimePreference(findPreference(getString(R.string.pref_key_reminder_time)));
        bindTimePreference(findPreference(getString(R.string.pref_key_reminder_time_two)));
        bindTimePreference(findPreference(getString(R.string.pref_key_reminder_time_three)));


        // All three Dropbox preferences share one click listener, which tells them apart by key.
        findPreference(getString(R.string.pref_key_dropbox_do_backup)).setOnPreferenceClickListener(dropboxClickListener);
        findPreference(getString(R.string.pref_key_dropbox_view_backups)).setOnPreferenceClickListener(dropboxClickListener);
        findPreference(getString(R.string.pref_key_dropbox_sync)).setOnPreferenceClickListener(dropboxClickListener);

        try {
            // Throws ClassCastException when the object from getActivity() does not implement
            // DropboxActions.
            dropboxActions = (DropboxActions) getActivity();
        } catch (ClassCastException e) {
            // Rethrown with the activity's toString in the message so the failing host can be
            // identified.
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Lets go of the host that onCreate kept in the static fields, unless a new settings screen
     * has taken them over: that one is created before this one is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also clears the fields when the fragment is destroyed without being removed, for example
        // together with its activity.
        if (!isRemoving() || !(getParentFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment)) {
            dropboxActions = null;
            preferenceManager = null;
        }
    }
}
