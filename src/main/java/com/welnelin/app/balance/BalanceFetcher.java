/*
 * Asks the server for the current user's balance. When the reply parses as a float, it saves and
 * broadcasts the value through BalanceBroadcaster. No progress dialog is shown and failures are
 * only logged, so the fetch runs without interrupting the user.
 */
package com.welnelin.app.balance;

import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFetcher implements HttpPostTask.PostResultListener {

    Context context;

    public BalanceFetcher(Context context) {
        this.context = context;
    }

    public void fetchBalance() {
        JSONObject json = new JSONObject();

        try {
            json.put("tnumber", AppSharedPreferences.getUserId(context));
            // A null progress dialog is passed, so nothing appears on screen while the fetch runs.
            HttpPostTask.startPost(context, this, null, json, ApiEndpoints.getBalanceUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestComplete(boolean httpFailure, String result) {
        AppLog.logDebug(5, "UpdateBalanceHTTPRequest", "result:" + result);
        if(httpFailure) {
            AppLog.logDebug(5, "UpdateBalanceHTTPRequest", context.getString(R.string.connection_error_message));
        } else if(result != null) {
            try {
                // The whole reply body must be a plain number such as "12.5". Anything else is
                // caught below, and the stored balance stays unchanged.
                float balance = Float.parseFloat(result);
                BalanceBroadcaster.saveAndBroadcast(context, balance);
            }
            catch(Exception e){
                AppLog.logWarning(5, "UpdateBalanceHTTPRequest", e);
                AppLog.logError(5, "UpdateBalanceHTTPRequest", "Error in balance fetching");
            }
        } else {
            AppLog.logError(5, "UpdateBalanceHTTPRequest", "Problem in fetching balance");
        }
    }
}
