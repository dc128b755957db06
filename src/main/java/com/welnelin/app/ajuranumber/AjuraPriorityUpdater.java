/*
 * Asks the server to change the priority of one subscribed number, which sets where its calls go,
 * and then applies the server's answer locally. sendPriorityRequest posts the user id, number and
 * priority as JSON behind a progress dialog and names this object as the result listener. On
 * "success", onRequestComplete logs an analytics event, writes the new priority to the local
 * number table and the model, and sends an empty message to the caller's handler. On "UNSUBSCRIBE"
 * it deletes the local row. Any other reply shows a server-error dialog, and a transport error
 * shows a connectivity dialog.
 */
package com.welnelin.app.ajuranumber;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to HttpPostTask.startPost, so the post result comes back to onRequestComplete
 * here.
 */
public class AjuraPriorityUpdater implements HttpPostTask.PostResultListener {

    private AjuraNumberModel model;
    private int priority;
    /**
     * Must not be null when a "success" reply can arrive, because sendMessage is called on it
     * without a check.
     */
    private QueuedHandler handler = null;

	Context context;

	public AjuraPriorityUpdater(Context context, int priority, AjuraNumberModel model, QueuedHandler handler) {
		this.context = context;
        this.priority = priority;
        this.model = model;
        this.handler = handler;
	}

	/**
	 * If building the JSON fails, no request is sent and the failure is only logged.
	 */
	public void sendPriorityRequest(){
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("tnumber", AppSharedPreferences.getUserId(this.context));
            jsonData.put("did",model.getAjuraNumber());
            jsonData.put("priority",priority);
            ProgressDialog progdialog=HttpPostTask.createProgressDialog(context);
            HttpPostTask.startPost(context,this,progdialog,jsonData, ApiEndpoints.priorityUrl);
        } catch (JSONException e) {
            AppLog.logWarning(4,"SendAjuraGlobalNumberPriority", e);
        }
    }

	@Override
	public void onRequestComplete(boolean isError, String response) {
		AppLog.logDebug(5,"SendAjuraGlobalNumberPriority", "result:"+response);
		if(isError){
            AppUtils.showOkDialog(this.context,
                    context
                            .getString(R.string.title_connectivity_issue),
                    context
                            .getString(R.string.connection_error_message));
		} else {
			// A null reply produces no dialog and no change, and both keywords are compared
			// case-insensitively.
			if (response != null) {
				if(response.equalsIgnoreCase("success")){
					Map<String, String> params = new HashMap<String,String>();
					params.put("Action", "Priority Changed");
					// 0 is reported as "GSM" and every other value as "APP", e.g. priority 1 gives
					// "APP".
					params.put("Priority", (priority==0)?"GSM":"APP");
					params.put("Did Number", model.getAjuraNumber());
					AnalyticsTracker.logEvent("Ajura Global Number", params);
                    AppLog.logDebug(5,"SendAjuraGlobalNumberPriority", "Global number priority changed to "+priority);
                    ContentValues values= new ContentValues();
                    values.put("priority", priority);
                    // Rows are matched by number string rather than _id, so every row holding that
                    // number gets the new priority.
                    int updateCount=context.getContentResolver().update(AjuraNumberTable.CONTENT_URI, values,
                            "ajura_number=?", new String[]{model.getAjuraNumber()});
                    AppLog.logDebug(5,"SendAjuraGlobalNumberPriority", "update Count:"+updateCount);
                    model.setPriority(priority);
                    // The message carries no data; the receiving handler treats its arrival as the
                    // signal that the change succeeded.
                    handler.sendMessage(new Message());
				}else if(response.equalsIgnoreCase("UNSUBSCRIBE")){
                    // deleteCount is used only for logging. A failed delete is logged without a
                    // dialog, and the handler is not notified on this branch.
                    int deleteCount=0;
                    try {
                        deleteCount = context.getContentResolver().delete(AjuraNumberTable.CONTENT_URI,
                                "ajura_number=?", new String[]{model.getAjuraNumber()});
                        AppLog.logDebug(5, "SendAjuraGlobalNumberPriority", "Delete Count:" + deleteCount);
                    }catch(Exception e)
                    {
                        AppLog.logWarning(4,"SendAjuraGlobalNumberPriority",e);
                    }
				} else {
                    AppUtils.showOkDialog(this.context,
                            context.getString(R.string.title_server_error),
                            context.getString(R.string.server_error));
				}
			}
		}
	}
}
