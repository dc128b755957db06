/*
 * Sends this build's version name, with originator ANDROID, to the version-check endpoint. The
 * object is its own result listener and passes no progress dialog, so the check shows no UI. The
 * reply is parsed into a VersionDetail, and the update flag in shared preferences is cleared after
 * any non-null reply.
 */
package com.welnelin.app.model;

import android.content.Context;
import android.content.Intent;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.net.JSONReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the latest version of this Android build. On a parsed reply it stores the
 * details and broadcasts com.welnelin.app.APPUPDATE for listeners to react.
 */
public class GetAppVersionRequest implements PostResultListener {

	/**
	 * Used both to build the request and later in onRequestComplete, to reach resources and
	 * preferences and to send the broadcast.
	 */
	Context context;

	public GetAppVersionRequest(Context context) {
		this.context = context;
	}

	public void requestLatestVersion() {

		AppLog.logDebug(5,"GetAppVersionHTTPRequest", "getLatestVersion");
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("originator", "ANDROID");
			String versionName=AppUtils.getAppVersionName(context);
			// With no version name, no request is sent and onRequestComplete never runs.
			if(versionName!=null){
				postParam.put("versionId",versionName);
				HttpPostTask.startPost(context, this, null, postParam,
						ApiEndpoints.checkVersionUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestComplete(boolean failed, String result) {
		AppLog.logDebug(5,"GetAppVersionHTTPRequest", "result:" + result);
		// A failed post is only logged; stored version data and the update flag stay as they were.
		if (failed) {
			AppLog.logDebug(5,"GetAppVersionHTTPRequest", context.getString(R.string.connection_error_message));

		} else {
			if (result != null) {
				VersionDetail newVersion = null;
				try {
					newVersion = JSONReader.parseVersionInfo(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A JSON error leaves newVersion null, so nothing is saved or broadcast. The
				// details are saved before the broadcast, so receivers can read them from
				// preferences.
				if (newVersion != null) {
					AppLog.logInfo(5,"GetAppVersionHTTPRequest",
						"newVersion.getVersionName:"
								+ newVersion.getVersionName());
					AppLog.logInfo(5, "GetAppVersionHTTPRequest",
						"newVersion.getVersionType:"
								+ newVersion.getVersionType());
					AppSharedPreferences.saveNewVersionDetail(context, newVersion);
					Intent intent=new Intent("com.welnelin.app.APPUPDATE");
					context.sendBroadcast(intent);
				}
				// Runs for any non-null reply, whether it parsed or not, setting the stored
				// app-update flag to false.
				AppSharedPreferences.saveAppUpdate(context, false);
			} else {
				AppLog.logError(5,"GetAppVersionHTTPRequest", "Problem in fetching version details");
			}
		}
	}
}
