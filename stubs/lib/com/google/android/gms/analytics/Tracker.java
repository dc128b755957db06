// Stand-in for Google Analytics v4's Tracker (not served), under the shrunk member name the app
// calls: a(String) takes the user's id (the app passes its phone number). Sends nothing; keeps the
// id in memory.
package com.google.android.gms.analytics;

public class Tracker {

    private volatile String userId;

    Tracker() {
    }

    public void a(String id) {
        userId = id;
    }
}
