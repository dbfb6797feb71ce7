package lorlelix.andrew.moodlog;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends usage events to analytics, but only while the analytics setting is on.
 */
class AnalyticsLogger {

    /**
     * Logs an event named by its action, with its category as a parameter.
     */
    static void logEvent(Context context, FirebaseAnalytics analytics, String category,
                         String action) {
        if (AppPreferences.isAnalyticsEnabled(context)) {
            Bundle params = new Bundle();
            params.putString("category", category);
            analytics.logEvent(action, params);
        }
    }

    /**
     * Logs an event under the given name, with its category and label as parameters.
     */
    static void logEventWithName(Context context, FirebaseAnalytics analytics, String category,
                                 String name, String label) {
        if (AppPreferences.isAnalyticsEnabled(context)) {
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("label", label);
            analytics.logEvent(name, params);
        }
    }
}
