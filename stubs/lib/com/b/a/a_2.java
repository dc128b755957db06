// Stand-in for Flurry's FlurryAgent under its shrunk name com.b.a.a_2 (not served; the app logs
// "Logging in Flurry" around it). A no-op analytics agent: sends nothing, keeps the user id, the
// session state and the last events (at most 100) in memory.
//   a(boolean) log switch, a(Context, String) init with the API key, b(Context, String) session
//   start, a(Context) session end, a(String) user id, a(String, Map) event.
package com.b.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class a_2 {

    private static final int KEPT_EVENTS = 100;
    private static final List<String> events = new ArrayList<>();
    private static volatile boolean logEnabled = true;
    private static volatile String apiKey;
    private static volatile String userId;
    private static volatile boolean sessionActive;

    private a_2() {
    }

    public static void a(boolean enabled) {
        logEnabled = enabled;
    }

    public static void a(Context context, String key) {
        apiKey = key;
    }

    public static void b(Context context, String key) {
        apiKey = key;
        sessionActive = true;
    }

    public static void a(Context context) {
        sessionActive = false;
    }

    public static void a(String id) {
        userId = id;
    }

    public static void a(String eventName, Map<String, String> params) {
        synchronized (events) {
            if (events.size() == KEPT_EVENTS) {
                events.remove(0);
            }
            events.add(eventName + " " + params);
        }
    }
}
