/*
 * Stores the tab id, visitor session id and visitor id as strings in one private SharedPreferences
 * file, each behind a static getter and setter keyed by a fixed name. Each getter returns null
 * until its matching setter has run. The setters write at once with commit, so a value read right
 * after a set sees the new value.
 */
package com.elvalio.revechatsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class ChatPreferences {
    private static String prefsName = "chat_preferences";
    private static String tabIdKey = "tab_id";
    private static String visitorSessionIdKey = "visitor_session_id";
    private static String visitorIdKey = "visitor_id";

    public static String getTabId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(tabIdKey, null);
    }

    public static void setTabId(Context context, String tabId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // SharedPreferences treats a null value as a removal, so setting null makes the getter
        // return null again.
        editor.putString(tabIdKey, tabId);
        // commit writes to disk on the calling thread, and its boolean success result is ignored.
        editor.commit();
    }

    public static String getVisitorSessionId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(visitorSessionIdKey, null);
    }

    public static void setVisitorSessionId(Context context, String visitorSessionId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(visitorSessionIdKey, visitorSessionId);
        editor.commit();
    }

    public static String getVisitorId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(visitorIdKey, null);
    }

    public static void setVisitorId(Context context, String visitorId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(visitorIdKey, visitorId);
        // Same synchronous commit as the other setters; the visitor id lives in the same file as
        // the tab and session ids.
        editor.commit();
    }
}
