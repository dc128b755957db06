/*
 * Static helpers for the device roaming flow. sendVerificationEmail posts the user id and an email
 * address through HttpPostTask, and VerificationEmailCallback turns the plain-text reply into a
 * dialog. notifyCallForwardingStatus stores a call-forwarding test result and sends two
 * broadcasts. handleVerificationMessage parses a status number out of a split message and
 * broadcasts it.
 */
package com.welnelin.app.roamingdevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RoamingDeviceUtils {

    private static String TAG = "RoamingDeviceUtils";

    /**
     * The payload is tnumber (the stored user id) and email. A JSON error is only logged, and the
     * post is still sent.
     */
    public static void sendVerificationEmail(Context context, String emailID) {
        String userName = AppSharedPreferences.getUserId(context);
        JSONObject profileJson = new JSONObject();
        try {
            profileJson.put("tnumber", userName);
            profileJson.put("email", emailID);
        } catch (Exception e) {
            AppLog.logWarning(4, TAG, e);
        }
        ProgressDialog pdialog = HttpPostTask.createProgressDialog(context);
        HttpPostTask.startPost(context, new VerificationEmailCallback(context), pdialog,
                profileJson, ApiEndpoints.sendEmailUrl);
    }

    /**
     * Keeps the caller's context so the dialogs and string lookups in onRequestComplete can use it
     * after the post finishes.
     */
    public static class VerificationEmailCallback implements HttpPostTask.PostResultListener {

        Context context;

        public VerificationEmailCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onRequestComplete(boolean isError, String msg) {
            AppLog.logDebug(5, TAG, msg);

            if (isError) {
                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_connectivity_issue),
                        context.getString(R.string.connection_error_message));
                return;
            }
            // The reply is compared as a whole string, ignoring case, not parsed as JSON:
            // "success" shows the sent message, "INVALID" shows the invalid-email message, and
            // anything else, including null, shows a generic server error.
            if ((msg != null) && msg.equalsIgnoreCase("success")) {

                Map<String, String> segmentation = new HashMap<>();
                segmentation.put("Action", "Send Manual");
                AnalyticsTracker.logEvent("Device Roaming", segmentation);

                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_success),
                        context.getString(R.string.msg_email_sent));
            } else if ((msg != null) && msg.equalsIgnoreCase("INVALID")) {
                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.profile_valid_email));
            } else {
                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.server_error));
            }

        }
    }

    /*
     * Device roaming Data communication
     * */
    public static void notifyCallForwardingStatus(Context context, boolean status) {
        // verification Data received
        AppLog.logDebug(5, TAG, "notifyDeviceCallForwardingVerificationStatus:" + status);

        // Once a true value is stored it is never overwritten. For example, a stored false plus
        // status true saves true; a later status false is then ignored.
        if (!AppSharedPreferences.isTestCallForwardingStatus(context)) {
            AppSharedPreferences.saveTestCallForwardingStatus(context, status);
        }

        // Both broadcasts are sent every time, whether or not the status was saved.
        Intent statusChangeIntent = new Intent("com.welnelin.app.ROAMINGSTATUSCHANGE");
        context.sendBroadcast(statusChangeIntent);

        // sent call forwarding verification data
        Intent intent = new Intent("com.welnelin.app.ACTION_CALL_FORWARDING_VERIFICATION");
        context.sendBroadcast(intent);
    }

    /**
     * Handles an instant device verification message and broadcasts its status
     */
    public static void handleVerificationMessage(Context mContext, String[] items) {

        AppLog.logDebug(5, TAG, "Instant device verification message");
        // items must have at least three entries, and the third must be "key=value" with an
        // integer value; for example "status=1" gives 1. A shorter array, a missing "=" or a
        // non-numeric value throws to the caller.
        String[] dataitems = items[2].split("=");
        int status = Integer.parseInt(dataitems[1]);
        AppLog.logDebug(5, TAG, "Instant device verification status : " + status);

        Intent intent = new Intent("com.welnelin.app.ACTION_DEVICE_VERIFICATION");
        // Receivers read the parsed integer from the "device_status" extra.
        intent.putExtra("device_status", status);
        mContext.sendBroadcast(intent);

    }

}
