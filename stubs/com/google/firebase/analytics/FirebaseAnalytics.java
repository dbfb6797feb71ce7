package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics SDK, which no registry serves here. It has only the two
 * calls the app makes and keeps the events it is given in memory; nothing leaves the device.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /**
     * Names of the events logged so far, oldest first.
     */
    public final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }
}
