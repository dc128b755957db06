/*
 * Routes push-related broadcasts: incoming messages go either to the Localytics library for
 * display or to GcmIntentService, and registration results are logged or, on success, saved and
 * handed to SendChangedGcmRegIdService. Both hand-offs use startWakefulService, which holds a wake
 * lock until the started service releases it, so the device stays awake while that service
 * launches. Intents with any other action fall through both branches and are ignored.
 */
package com.welnelin.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.localytics.android.Localytics;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.logDebug(5,"GcmBroadcastReceiver", "onreceive");

        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // A payload carrying the "ll" extra is shown by Localytics straight from the extras;
            // it is not forwarded to the service and gets no result code.
            if (intent.hasExtra("ll")) { // Localytics
                Localytics.displayPushNotification(intent.getExtras());
            } else {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "Received a C2DM message from Google");
                // Explicitly specify that GcmIntentService will handle the intent.
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmIntentService.class.getName());

                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_OK);
            }
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            AppLog.logDebug(5,"GcmBroadcastReceiver", "Received a registration ID from Google");
            handleRegistration(context, intent);
        }
    }

    private void handleRegistration(final Context context, Intent intent) {
        final String registrationId = intent.getStringExtra("registration_id");
        // The error extra is checked first, so an intent carrying both an error and a registration
        // ID counts as a failure and nothing is stored. Known error codes are only logged; an
        // unknown code matches no branch and leaves no log line, and no retry is made here.
        if ((intent.getStringExtra("error")) != null) {
            AppLog.logDebug(5,"GcmBroadcastReceiver", "registration failed");

            // Registration failed.
            String error = intent.getStringExtra("error");
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "SERVICE_NOT_AVAILABLE");
            } else if ("ACCOUNT_MISSING".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "ACCOUNT_MISSING");
            } else if ("AUTHENTICATION_FAILED".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "AUTHENTICATION_FAILED");
            } else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "TOO_MANY_REGISTRATIONS");
            } else if ("INVALID_SENDER".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "INVALID_SENDER");
            } else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
                AppLog.logDebug(5,"GcmBroadcastReceiver", "PHONE_REGISTRATION_ERROR");
            }
        } else if ((intent.getStringExtra("unregistered")) != null) {
            // Unregistration succeeded.
            AppLog.logDebug(5,"GcmBroadcastReceiver", "unregistered");

        } else if (registrationId != null) {
            // Registration succeeded; store the registration ID.

            AppLog.logDebug(5,"GcmBroadcastReceiver", "new reg Id:"+registrationId);

            // The ID is stored and the changed flag set before the service starts, so both are in
            // place when it runs; the same incoming intent, retargeted, carries the
            // registration_id extra to it.
            GcmRegistrationHelper.storeRegistrationId(context, registrationId);

            // Mark the ID as changed and let the service send it on.
            AppSharedPreferences.saveGcmRegIdChanged(context, true);
            ComponentName comp = new ComponentName(context.getPackageName(), SendChangedGcmRegIdService.class.getName());
            startWakefulService(context, (intent.setComponent(comp)));

            setResultCode(Activity.RESULT_OK);
        }
    }
}
