/*
 * Obtains the device's GCM registration id, caches it, and reports it to the app server. The
 * constructor checks Google Play services and reads the id stored with the app version code. When
 * no valid id exists it starts registerInBackground, which registers with GCM and saves the id
 * through storeRegistrationId. Back on the main thread, that task sends the id with
 * GcmRegistrationRequest if a user id is saved. getRegistrationId and storeRegistrationId share
 * one preferences file and are static, so GcmIntentService can read the id without an instance.
 */
package com.welnelin.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welnelin.app.AppConfig;
import com.welnelin.app.MainActivity;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegistrationHelper{

    GoogleCloudMessaging gcm;
    /**
     * Written by the background registration and read afterwards in onPostExecute; AsyncTask makes
     * that write visible on the main thread.
     */
    String regId;
    Context context;
    Activity activity;
    AtomicInteger requestCounter = new AtomicInteger();


    /**
     * The Activity is needed for the error dialog and for finish(); its application context is
     * used for preferences and GCM calls.
     */
    public GcmRegistrationHelper(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            regId = getRegistrationId(context);
            Log.d("regId------>", regId);

            // An empty id means none is stored or the stored one is from another app version.
            if (regId.length() == 0) {
                registerInBackground();
            }

        } else {
            if (regId != null)
                Log.e("regid", regId);
            Log.i("GetRegistrationId", "No valid Google Play Services APK found.");
        }

    }

    /**
     * Returns "" when no id is stored or when the app version has changed. For example, an id
     * saved under versionCode 12 reads as "" after an upgrade to 13. A missing version reads as
     * Integer.MIN_VALUE and so counts as stale.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id",
                "");
        if (registrationId.length() == 0) {
            Log.i("GetRegistrationId", "Registration not found.");
        } else {

            int registeredVersion = prefs.getInt(
                    "appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i("GetRegistrationId", "App version changed.");
                return "";

            }
        }
        return registrationId;
    }

    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GetRegistrationId", "Saving regId on app version "
                + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, storing the version code next to the id so
        // getRegistrationId can detect upgrades.
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so this checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * A recoverable error shows Google's dialog using request code 9000; otherwise the activity
     * finishes. Both cases return false, so no registration is tried.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                Log.i("GetRegistrationId", "This device is not supported.");

                activity.finish();
            }
            return false;
        }
        return true;
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // Both the get and store methods use this private file, named after MainActivity's simple
        // class name.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * gcm.register blocks on the network, so it runs off the main thread. On IOException nothing
     * is stored and regId keeps its earlier value.
     */
    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register(AppConfig.sipAccountNumber);
                    msg = "Device registered, registration ID=" + regId;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                AppLog.logDebug(5, "GetRegistrationId",
                        "Registration Id:" + msg);

                String userId = AppSharedPreferences.getUserId(context);

                // The id is sent only when a user is logged in and registration produced a
                // non-empty id.
                if (userId != null && regId.length() != 0) {
                    AppLog.logDebug(5, "GetRegistrationId",
                            "Registered,sending GCM Registration Id to server:");
                    GcmRegistrationRequest gcmRegistrationRequest = new GcmRegistrationRequest(context);
                    gcmRegistrationRequest.updateRegistrationId(userId, regId);
                } else {
                    AppLog.logDebug(5, "GetRegistrationId",
                            "Not resigered,so not sending GCM Registration Id to server:");
                }

            }
        }.execute(null, null, null);
    }
}
