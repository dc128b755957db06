/*
 * Sends a callback request for a dialled number and reports the outcome in a dialog.
 * requestCallback posts the user id and the cleaned destination to callbackUrl with this object as
 * listener, and HttpPostTask later calls onRequestComplete with the reply. The same context serves
 * for the progress dialog and for the result dialog.
 */
package com.welnelin.app.dialer.dialpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GSM callback: asks the server to call the user back on the mobile network and bridge the call
 * to the given number. POST callbackUrl {tnumber, destNum}; the reply is {errorCode}, 0 when the
 * request was accepted.
 */
public class DialpadCaller implements HttpPostTask.PostResultListener {

    private Context context;

    public DialpadCaller(Context context) {
        this.context = context;
    }

    public void requestCallback(String number) {
        JSONObject json = new JSONObject();
        try {
            json.put("tnumber", AppSharedPreferences.getUserId(context));
            json.put("destNum", AppUtils.stripPlusAndSpaces(number));

            ProgressDialog progressDialog = null;
            // A progress dialog is made only for an Activity context; any other context posts with
            // null and shows no dialog.
            if (context instanceof Activity) {
                progressDialog = HttpPostTask.createProgressDialog(context);
            }
            HttpPostTask.startPost(context, this, progressDialog, json, ApiEndpoints.callbackUrl);
        } catch (JSONException e) {
            AppLog.logWarning(5, "DialpadCaller", e);
        }
    }

    @Override
    public void onRequestComplete(boolean failed, String response) {
        AppLog.logDebug(5, "DialpadCaller", "response:" + response);
        // The value stays -1 when the request failed or the reply is null, is not JSON or has no
        // errorCode, so each of these cases shows the failure message.
        int errorCode = -1;
        if (!failed && response != null) {
            try {
                errorCode = new JSONObject(response).getInt("errorCode");
            } catch (JSONException e) {
                AppLog.logWarning(5, "DialpadCaller", e);
            }
        }

        // A dialog needs a live Activity window, so for other contexts, or for a finishing
        // Activity, the result is only logged.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            if (errorCode == 0) {
                AppUtils.showOkDialog(context, context.getString(R.string.callback_request_sent));
            } else {
                AppUtils.showOkDialog(context, context.getString(R.string.callback_request_failed));
            }
        }
    }
}
