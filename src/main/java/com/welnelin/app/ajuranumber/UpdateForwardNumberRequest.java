/*
 * Sends an updated forwarding number for one Ajura DID to the server. On a reply of "1" it resets
 * the model's priority to 0, stores the forward number and priority locally, and sends an empty
 * message to the given handler. The model supplies the forward number, country ISO and DID, and
 * the user id comes from shared preferences. ShowSetCountryHandler is one such handler: it swaps
 * in a fresh number list fragment.
 */
package com.welnelin.app.ajuranumber;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateForwardNumberRequest implements HttpPostTask.PostResultListener {

    FragmentActivity activity;
    AjuraNumberModel model;
    /**
     * Any QueuedHandler; it receives an empty message only after a "1" reply.
     */
    private QueuedHandler handler = null;

    public UpdateForwardNumberRequest(FragmentActivity activity, AjuraNumberModel model, QueuedHandler handler)
    {
        this.activity=activity;
        this.model=model;
        this.handler=handler;

    }

    public void sendUpdateForwardNumber(){

        JSONObject json = new JSONObject();
        try {
            json.put("tnumber", AppSharedPreferences.getUserId(activity));
            json.put("tcnumber",model.getForwardNumber());
            // serviceid is sent as a number, while priority is sent as the string "0".
            json.put("serviceid",2);
            json.put("priority",0+"");
            json.put("countryISO",model.getCountryIso());
            json.put("did",model.getDid());

            ProgressDialog pDialog = HttpPostTask.createProgressDialog(activity);
            HttpPostTask.startPost(activity, this, pDialog, json, ApiEndpoints.updateTcNumberUrl);

            // The analytics event is logged as soon as the post is started, before the server
            // replies, so it is recorded even when the update later fails.
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("Action", "Update Forwarding Number");
            eventParams.put("Number", model.getForwardNumber());
            eventParams.put("Did Number", model.getDid());
            AnalyticsTracker.logEvent("Ajura Global Number", eventParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestComplete(boolean httpFailure, String result) {
        AppLog.logDebug(5, "UpdateForwardNumberHTTPRequest", "result:" + result);
        if(httpFailure) {
            AppUtils.showOkDialog(activity, activity.getString(R.string.title_connectivity_issue),
                    activity.getString(R.string.connection_error_message));
        } else if(result != null && result.equalsIgnoreCase("1")) {
            // The local priority is set to 0, matching the value sent in the request, before the
            // model is written to storage.
            model.setPriority(0);
            AjuraNumberUtils.updateForwardAndPriority(activity, model);

            handler.sendMessage(new Message());
        }
        else if (result != null && result.equalsIgnoreCase("-1"))  {
            AppUtils.showOkDialog(activity, activity.getString(R.string.title_server_error),
                    activity.getString(R.string.server_error));
        }
    }


    /**
     * Swaps the container to a new AjuraNumberListFragment tagged "SetCountryForAjura", with an
     * empty argument bundle. The transaction is added to the back stack, and one back-stack pop is
     * requested before the commit.
     */
    static class ShowSetCountryHandler extends QueuedHandler {
        @Override
        protected final void deliverMessage(FragmentActivity context, Message message) {
            final AjuraNumberListFragment fragment = new AjuraNumberListFragment();
            Bundle args = new Bundle();

            fragment.setArguments(args);
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment,"SetCountryForAjura");
            transaction.addToBackStack(null);
            fragmentManager.popBackStack();
            transaction.commit();
        }
    }

}
