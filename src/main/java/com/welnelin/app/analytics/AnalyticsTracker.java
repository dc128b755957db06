/*
 * Sends one named event with string parameters to up to four analytics services: Flurry,
 * Localytics, Firebase and Facebook, each switched on by its own AppConfig flag. logEvent is the
 * only public entry point and calls the per-service senders in that order inside one try block. An
 * exception in one service is therefore logged, and the services after it receive nothing for that
 * event. A credit purchase is recognized by the event name "Buy Credits" with Action "Success" and
 * an Amount parameter, and Localytics, Firebase and Facebook each get an extra purchase record for
 * it.
 */
package com.welnelin.app.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.welnelin.app.AppConfig;
import com.welnelin.app.Utility.AppLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class AnalyticsTracker {

    private static String TAG = "AnalyticsEvent";

    public static final void logEvent(String eventName, Map<String, String> params) {

        try {

            // Flags: Flurry uses analyticsEnabled, Localytics uses localyticsEnabled, Firebase
            // uses loggingEnabled and Facebook uses betaMode.
            if (AppConfig.analyticsEnabled) {

                AppLog.logDebug(5, TAG, "Logging in Flurry");

                FlurryAgent.logEvent(eventName, params);

            } else {
                AppLog.logDebug(5, TAG, "Flurry event logging disabled");
            }

            if (AppConfig.localyticsEnabled) {
                AppLog.logDebug(5, TAG, "Logging in Localytics Event");

                logLocalyticsEvent(eventName, params);
            } else {
                AppLog.logDebug(5, TAG, "Localytics event logging disabled");
            }

            if (AppConfig.loggingEnabled) {
                AppLog.logDebug(5, TAG, "Logging in Firebase Event");

                logFirebaseEvent(eventName, params);
            } else {
                AppLog.logDebug(5, TAG, "Firebase event logging disabled");
            }

            if (AppConfig.betaMode) {
                logFacebookEvent(eventName, params);
            } else {
                AppLog.logDebug(5, TAG, "Facebook event logging disabled");
            }

        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }


    /**
     * Renames Registration to fb_mobile_complete_registration and Home Menu to
     * fb_mobile_content_view; other names pass through unchanged. Every parameter is then copied
     * into the event Bundle as a string.
     */
    private static void logFacebookEvent(String eventName, Map<String, String> params) {

        AppLog.logDebug(5, TAG, "Logging in Facebook");

        switch (eventName) {

            case "Registration":
                eventName = "fb_mobile_complete_registration";
                break;

            case "Home Menu":
                eventName = "fb_mobile_content_view";
                break;

            case "Buy Credits":

                Bundle purchase = new Bundle();

                String purchaseAction = params.get("Action");

                // For a successful credit purchase, the Amount string is parsed as a BigDecimal
                // and logged as one USD purchase of product AJCR, in addition to the regular event
                // below.
                if(purchaseAction.equalsIgnoreCase("Success")){

                    purchase.putInt("fb_num_items",1);
                    purchase.putString("fb_content_id","AJCR");
                    purchase.putString("fb_currency","USD");
                    String price = params.get("Amount");

                    Currency cur = Currency.getInstance("USD");
                    BigDecimal mount = new BigDecimal(price);

                    facebookLogger.logPurchase(mount,cur,purchase);
                }
                break;
        }

        Bundle eventParams = new Bundle();

        for (Map.Entry<String,String> entry :
                params.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            AppLog.logDebug(5,TAG,"Key : " + key + " || Value : " + value );

            eventParams.putString(key, value);
        }

        if (facebookLogger != null) {
            facebookLogger.logEvent(eventName, eventParams);
        }
    }


    /**
     * Replaces spaces with underscores in the event name, keys and values; for example, "Ajura
     * Global Number" with Action "Cancel" is logged as Ajura_Global_Number with Action=Cancel. A
     * successful Buy Credits also logs ecommerce_purchase with Amount parsed as a double.
     */
    private static void logFirebaseEvent(String eventName, Map<String, String> params) {

        if("Buy Credits".equals(eventName)){

            String purchaseAction = params.get("Action");

            if(purchaseAction.equalsIgnoreCase("Success")){

                Bundle purchaseAjuraCredits = new Bundle();

                purchaseAjuraCredits.putString("product_id","AJCR");
                purchaseAjuraCredits.putString("product_name","Buy Credits");
                purchaseAjuraCredits.putString("currency","USD");
                Double price = Double.parseDouble(params.get("Amount"));
                purchaseAjuraCredits.putDouble("value", price);

                if (firebaseAnalytics != null) {

                    firebaseAnalytics.logEvent("ecommerce_purchase",purchaseAjuraCredits);
                }

            }
        }

        Bundle eventParams = new Bundle();

        String userEventName = eventName.replaceAll(" ","_");

        for (Map.Entry<String,String> entry :
                params.entrySet()) {

            String key = entry.getKey().replaceAll(" ","_");
            String value = entry.getValue().replaceAll(" ","_");

            AppLog.logDebug(5,TAG,"Key : " + key + " || Value : " + value );

            eventParams.putString(key, value);
        }

        AppLog.logDebug(5,TAG,"Event Name: " + userEventName);

        if (firebaseAnalytics != null) {
            // The event is dropped when firebaseAnalytics is still null.
            firebaseAnalytics.logEvent(userEventName, eventParams);
        }

    }

    private static void logLocalyticsEvent(String eventName, Map<String, String> params) {

        if("Buy Credits".equals(eventName)){

            String purchaseAction = params.get("Action");

            if(purchaseAction.equalsIgnoreCase("Success")){


                // The long cast truncates the amount to whole units: an Amount of "12.99" is
                // reported as 12.
                Localytics.tagPurchased(null,"AJCR",
                        "inapp purchase",(long) Float.parseFloat(params.get("Amount")),null);

            }
        }

        AppLog.logDebug(5, TAG,"Event Name : " + eventName + " || Params : " + params );

        Localytics.tagEvent(eventName, params);
    }

    /**
     * Shared service handles. firebaseAnalytics and facebookLogger are null-checked before their
     * regular events, so those events are skipped while the handles are null.
     */
    public static Tracker googleAnalyticsTracker = null;
    public static FirebaseAnalytics firebaseAnalytics = null;
    public static AppEventsLogger facebookLogger = null;
}
