/*
 * Filters Android logcat output by a numeric level. Each method writes at its own log priority,
 * but only when the level passed in is at or below AppConfig.minCode. The short aliases forward
 * their arguments unchanged, so the same rule applies to them.
 */
package com.welnelin.app.Utility;

import android.util.Log;

import com.welnelin.app.AppConfig;

public class AppLog {

    public static void logWarning(int level,String tag,Exception e)
    {
        // For example, with minCode 4 a call at level 4 is logged and one at level 5 is dropped.
        if(level <= AppConfig.minCode)
            Log.w(tag, "Exception:", e);
    }

    public static void logInfo(int level,String tag,String info)
    {
        if(level <= AppConfig.minCode)
            Log.i(tag, info);
    }

    public static void logDebug(int level,String tag,String debug)
    {
        if(level <= AppConfig.minCode)
            Log.d(tag, debug);
    }

    public static void logError(int level,String tag,String error)
    {
        if(level <= AppConfig.minCode)
            Log.e(tag,error);
    }

    // Shorter names the SIP code uses for the same levels.
    public static void debug(int level, String tag, String debug) { logDebug(level, tag, debug); }
    public static void log(int level, String tag, String info) { logInfo(level, tag, info); }
    public static void logException(int level, String tag, Exception e) { logWarning(level, tag, e); }

}
