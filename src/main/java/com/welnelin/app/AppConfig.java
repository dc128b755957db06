/*
 * Holds the app's build switches, fixed strings and numbers, two reassignable keys and a list of
 * country names, all as static members that other classes read directly.
 */
package com.welnelin.app;

import java.util.ArrayList;

public final class AppConfig {
    public final static boolean loggingEnabled = true;
    /**
     * analyticsEnabled, strictMode and crashlyticsEnabled copy loggingEnabled, so changing that
     * one constant switches all three.
     */
    public final static boolean analyticsEnabled = loggingEnabled;
    public final static boolean debugMode = false;
    public final static boolean strictMode = loggingEnabled;
    public final static boolean betaMode = false;
    public final static boolean crashlyticsEnabled = loggingEnabled;
    public final static boolean localyticsEnabled = false;
    public final static String sipAccountNumber = "YOUR_ACCOUNT_NUMBER";
    public final static String certFileName = "Welnelin.crt";
    public final static String serverHost = "sip.example";
    public final static String appId = "YOUR_APP_ID";
    public final static int minCode = 0;
    public final static int maxCode = 0;
    public final static String clientId = "YOUR_CLIENT_ID";
    /**
     * Unlike the other strings, analyticsKey and apiKey are not final and can be reassigned at run
     * time.
     */
    public static String analyticsKey = "YOUR_ANALYTICS_KEY";
    public static String apiKey = "YOUR_API_KEY";
    /**
     * Filled by the initializer block of an anonymous ArrayList subclass; final fixes only the
     * reference, not the list's contents.
     */
    public final static ArrayList<String> countryBlacklist = new ArrayList<String>() {{
        add("abkhazia"); // Please note that the names in this list are lower case.
        add("azerbaijan");
        add("georgia");
        add("guadeloupe");
        add("pridnestrovie (transnistria)");
        add("northern cyprus");
        add("saint barthelemy");
        add("somalia");
    }};
}
