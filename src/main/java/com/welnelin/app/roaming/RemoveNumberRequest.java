/*
 * Asks the server to clear the user's traveling number, then refreshes the given
 * RoamingStatusFragment. sendRemoveRequest builds the JSON body from stored preferences and posts
 * it with a progress dialog; onRequestComplete gets the answer. Only the reply "1" clears the
 * stored roaming values and updates the status views; every other outcome shows an error dialog.
 */
package com.welnelin.app.roaming;

import android.app.Activity;
import android.app.ProgressDialog;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveNumberRequest implements HttpPostTask.PostResultListener {
    Activity hostActivity;
    RoamingStatusFragment resultFragment;

    public RemoveNumberRequest(Activity hostContext, RoamingStatusFragment roamingStatusFragment) {
        this.hostActivity = hostContext;
        resultFragment = roamingStatusFragment;
    }

    public void sendRemoveRequest() {
        // Starts as the stored country ISO. When a user id exists, it is replaced by
        // AppUtils.toIso3Country applied to "+" plus the user id.
        String roamingCode = AppSharedPreferences.getCountryIso(hostActivity);
        String userId = AppSharedPreferences.getUserId(hostActivity);
        String did = AppSharedPreferences.getDidNumber(hostActivity);
        if (userId != null) {
            roamingCode = "+" + userId;
            roamingCode = AppUtils.toIso3Country(roamingCode);
        }

        try {
            JSONObject sendObj = new JSONObject();
            sendObj.put("tnumber", userId);
            sendObj.put("tcnumber", 0);

            // serviceid is 1 when roaming is available, otherwise 3.
            if (AppSharedPreferences.isRoamingAvailable(hostActivity))
                sendObj.put("serviceid", 1);
            else
                sendObj.put("serviceid", 3);

            sendObj.put("priority", 0);
            sendObj.put("did", did);
            sendObj.put("countryISO", roamingCode);
            ProgressDialog dialog = HttpPostTask.createProgressDialog(hostActivity);
            HttpPostTask.startPost(hostActivity, this, dialog, sendObj, ApiEndpoints.updateTcNumberUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestComplete(boolean isNetworkError, String result) {
        AppLog.logDebug(5, "RemoveTravelingNumberHTTPRequest", "result:" + result);
        if (isNetworkError) {
            AppUtils.showOkDialog(hostActivity, hostActivity.getString(R.string.title_connectivity_issue),
                    hostActivity.getString(R.string.connection_error_message));
        } else if (result != null) {
            // On "1", each of the two stored values is cleared only if it is set, and then the
            // fragment's views are updated.
            if (result.equalsIgnoreCase("1")) {
                if (AppSharedPreferences.getUpdateTravelingCountryNumber(hostActivity) != null) {
                    AppSharedPreferences.saveUpdateTravelingCountryNumber(hostActivity, null);
                }

                if (AppSharedPreferences.getCallThroughRoaming(hostActivity) != null) {
                    AppSharedPreferences.saveCallThroughRoaming(hostActivity, null);
                }

                resultFragment.updateStatusViews();
            } else {
                // "-1", any other text and a null result all show the same server error dialog.
                if (result.equalsIgnoreCase("-1")) {
                    AppUtils.showOkDialog(hostActivity, hostActivity.getString(R.string.title_server_error),
                            hostActivity.getString(R.string.server_error));
                } else {
                    AppUtils.showOkDialog(hostActivity, hostActivity.getString(R.string.title_server_error),
                            hostActivity.getString(R.string.server_error));
                }
            }
        } else
            AppUtils.showOkDialog(hostActivity, hostActivity.getString(R.string.title_server_error),
                    hostActivity.getString(R.string.server_error));
    }
}
