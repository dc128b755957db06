/*
 * Holds the global debug switch that DebugLog reads, and builds a socket URL ending in the current
 * epoch milliseconds.
 */
package com.elvalio.revechatsdk.Utility;

import java.util.Date;

public class Constant {
    public static boolean debugEnabled = false;

    public static String generateSocketUrl() {
        String generatedUrl = "wss://socket.example/s/W/ws/" + new Date().getTime();

        DebugLog.logDebug("Constant", "generatedUrl- " + generatedUrl);
        return generatedUrl;
    }
}
