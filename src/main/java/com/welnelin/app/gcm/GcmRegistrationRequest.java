/*
 * Sends a GCM registration id to the app server as a JSON POST and records a successful reply.
 * updateRegistrationId builds the body and passes it to HttpPostTask with this object as listener,
 * and onRequestComplete handles the server's text reply later.
 */
package com.welnelin.app.gcm;

import android.content.Context;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationRequest implements HttpPostTask.PostResultListener {
	Context context;

	public GcmRegistrationRequest(Context context) {
		this.context = context;
	}

	/**
	 * Callers pass the stored user id as contactNumber. If building the JSON fails, the trace is
	 * printed and nothing is posted.
	 */
	public void updateRegistrationId(String contactNumber, String regId) {

		AppLog.logDebug(5, "GCMRegistrationHTTPRequest",
				"update GCM REG in server");
		JSONObject json = new JSONObject();
		try {
			json.put("originator", "ANDROID");
			json.put("tnumber", contactNumber);
			json.put("notificationid", regId);
			HttpPostTask.startPost(context, this, null, json, ApiEndpoints.saveRegKeyUrl);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onRequestComplete(boolean error, String result) {

		if(error)
			AppLog.logDebug(5, "GCMRegistrationHTTPRequest",
									"Error in server connection while updatig GCM regId.");
		else if(result != null) {
			if(result.equalsIgnoreCase("SUCCESS")) {
				AppSharedPreferences.saveGcmStatus(context, result);
				AppSharedPreferences.saveGcmRegIdChanged(context, false);
			}
			
			AppLog.logDebug(5, "GCMRegistrationHTTPRequest",
					"GCM REG Result: "+result);
		}
	}

}
