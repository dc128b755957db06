/*
 * Wrappers over android.util.Log that write nothing unless Constant.debugEnabled is true. The flag
 * is read on every call, so changing it takes effect immediately.
 */
package com.elvalio.revechatsdk.Utility;

import android.util.Log;

public final class DebugLog {

    public static void logException(String TAG, Exception e) {
        if (Constant.debugEnabled) {
            // Logged at warning level, including the stack trace.
            Log.w(TAG, "Exception:", e);
        }
    }

    public static void logInfo(String TAG, String message) {
        if (Constant.debugEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void logDebug(String TAG, String message) {
        if (Constant.debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void logError(String TAG, String message) {
        if (Constant.debugEnabled) {
            Log.e(TAG, message);
        }
    }
}
