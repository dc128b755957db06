/*
 * Posts the stored user id together with the app version, SIM operator id and OS version to the
 * update endpoint. A case-insensitive "success" reply stores the current app and OS version pair
 * in preferences.
 */
package com.welnelin.app.subscription;

import android.app.Activity;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.roaming.RoamingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSubscriberDetailsHttpRequest implements HttpPostTask.PostResultListener
{

    Activity activity;
    public UpdateSubscriberDetailsHttpRequest(Activity a)
    {
        activity = a;
    }

    /**
     * Sends with no progress dialog; a JSONException is only printed, and nothing is sent.
     */
    public void sendUpdateSubscriberDetails()
    {

        AppLog.logDebug(4, "UpdateSubscriberDetailsHTTPRequest", "updateSubscriberDetails");

        String userId = AppSharedPreferences.getUserId(activity);
        JSONObject data = new JSONObject();

        try
        {
            data.put("tnumber", userId);
            data.put("version", AppUtils.getAppVersionName(activity));
            data.put("operatorId", RoamingUtils.getSimOperator2(activity));
            data.put("osVersion", AppUtils.getOsVersion());

            HttpPostTask.startPost(activity, this, null, data, ApiEndpoints.updateSubscriberDetailsUrl);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The error flag is not checked; any reply other than "success", including null, leaves the
     * stored versions unchanged.
     */
    @Override
    public void onRequestComplete(boolean error, String result)
    {
        AppLog.logDebug(5, "UpdateSubscriberDetailsHTTPRequest", "result:" + result);

        if (result != null && result.equalsIgnoreCase("success"))
        {
            AppSharedPreferences.saveAppVersion(activity, AppUtils.getAppVersionName(activity), AppUtils.getOsVersion());

        }
    }


}
