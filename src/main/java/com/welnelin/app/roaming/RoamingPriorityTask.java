/*
 * Sends the user's chosen roaming call priority to the server and applies the outcome on the
 * device. sendPriority posts the user id, DID and priority through HttpPostTask, with this object
 * as the listener. onRequestComplete later saves the priority, shows an error, or tears roaming
 * down locally, depending on the reply text. The navigation drawer adapter is refreshed both when
 * the request starts and when it finishes.
 */
package com.welnelin.app.roaming;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.navigationdrawer.NavigationDrawerAdapter;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingPriorityTask implements HttpPostTask.PostResultListener {

    public RoamingPriorityTask(Context context, int priority, NavigationDrawerAdapter adapter) {
        this.context = context;
        this.priority = priority;
        this.adapter = adapter;
    }

    Context context;
    private int priority;
    NavigationDrawerAdapter adapter;

    public void sendPriority() {
        JSONObject json = new JSONObject();
        try {
            String tnumber = AppSharedPreferences.getUserId(context);
            String did = AppSharedPreferences.getDidNumber(context);
            json.put("tnumber", tnumber);
            json.put("did", did);
            // The priority is sent as given; the stored value in preferences is replaced only
            // after the server answers "success".
            json.put("priority", priority);
            // The isDeviceRoaming key is added only for roaming devices; otherwise it is left out
            // of the request rather than sent as 0.
            if (AppSharedPreferences.isRoamingDevice(context)) {
                json.put("isDeviceRoaming", 1);
            }
            ProgressDialog progressDialog = HttpPostTask.createProgressDialog(context);
            HttpPostTask.startPost(context, this, progressDialog, json, ApiEndpoints.priorityUrl);
            // This refresh runs right after the post starts, before any reply, so the drawer still
            // shows the previously saved priority until onRequestComplete refreshes it again.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestComplete(boolean success, String result) {
        AppLog.logDebug(Log.WARN, "SendRoamingPriority", "result:" + result);
        if (success) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.connection_error_message));
        } else {
            // With a null result no dialog is shown and no preference changes; only the adapter
            // refresh at the end runs.
            if (result != null) {
                // The reply is compared case-insensitively, so "SUCCESS" and "Success" also save
                // the new priority.
                if (result.equalsIgnoreCase("success")) {
                    AppSharedPreferences.saveCallPriority(context, priority);
                    AppLog.logDebug(Log.WARN, "SendRoamingPriority", "Roaming priority changed to " + priority);
                } else if (result.equalsIgnoreCase("UNSUBSCRIBE")) {
                    // roaming is no longer subscribed: clean up locally
                    try {
                        // If the context is not an Activity, this cast throws and the empty catch
                        // below swallows it, so neither the dialog nor the local unsubscribe
                        // happens.
                        Activity activity = (Activity) context;
                        AppUtils.showOkDialog(activity, activity.getString(R.string.title_server_error), activity.getString(R.string.roaming_already_unsubscribed));
                        // A null handler means unsubscribeFromLocal posts no message, and passing
                        // true makes it also run RoamingUtils.disableCallForwarding.
                        RoamingUnsubscriber unsubscriber = new RoamingUnsubscriber(activity, null);
                        unsubscriber.unsubscribeFromLocal(true);
                    } catch (Exception e) {

                    }
                } else {
                    AppUtils.showOkDialog(context, context.getString(R.string.title_server_error), context.getString(R.string.server_error));
                }
            }
        }
        adapter.notifyDataSetChanged();

    }
}
