// Stand-in for Firebase Analytics' FirebaseAnalytics (not served): sends nothing; keeps the user id
// and the last events (at most 100) in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final int KEPT_EVENTS = 100;
    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private volatile String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            if (events.size() == KEPT_EVENTS) {
                events.remove(0);
            }
            events.add(name + " " + (params == null ? "{}" : params.toString()));
        }
    }
}
