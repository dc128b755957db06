// Stand-in for the Localytics SDK's Localytics (vendor repository only, not served): sends nothing
// and shows no push; keeps the push registration id and the last events (at most 100) in memory.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {

    private static final int KEPT_EVENTS = 100;
    private static final List<String> events = new ArrayList<>();
    private static volatile String pushRegistrationId;

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void displayPushNotification(Bundle data) {
    }

    public static void tagPurchased(String itemName, String itemId, String itemType, Long itemPrice,
                                    Map<String, String> attributes) {
        keep("purchase " + itemId + " " + itemType + " " + itemPrice);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        keep(eventName + " " + attributes);
    }

    private static void keep(String event) {
        synchronized (events) {
            if (events.size() == KEPT_EVENTS) {
                events.remove(0);
            }
            events.add(event);
        }
    }
}
