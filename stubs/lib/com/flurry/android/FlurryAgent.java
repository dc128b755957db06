// Stand-in for Flurry's FlurryAgent (not served; the app logs "Logging in Flurry" around it). A no-op
// analytics agent: sends nothing, keeps the user id, the session state and the last events (at most
// 100) in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final int KEPT_EVENTS = 100;
    private static final List<String> events = new ArrayList<>();
    private static volatile boolean logEnabled = true;
    private static volatile String apiKey;
    private static volatile String userId;
    private static volatile boolean sessionActive;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void onStartSession(Context context, String key) {
        apiKey = key;
        sessionActive = true;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        synchronized (events) {
            if (events.size() == KEPT_EVENTS) {
                events.remove(0);
            }
            events.add(eventName + " " + params);
        }
    }
}
