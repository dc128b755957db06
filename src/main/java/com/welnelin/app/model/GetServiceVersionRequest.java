/*
 * Asks the server for the current version of each global service for this user and compares it
 * with the version stored locally in ServiceVersionTable. For each service whose server version is
 * higher, it starts the matching updater for outgoing rates, roaming rates or the country list.
 * This class only reads the table; each updater receives the GlobalService, which carries the
 * server's version. Failures, non-zero error codes and JSON errors are only logged.
 */
package com.welnelin.app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.checkrates.OutgoingRatesTask;
import com.welnelin.app.checkrates.RoamingRatesTask;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.subscription.CountryListUpdater;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceVersionRequest implements PostResultListener {

	Context context;

	public GetServiceVersionRequest(Context context) {
		this.context = context;
	}

	public void fetchServiceVersions() {

		AppLog.logDebug(5,"GetServiceVersionHTTPRequest", "getServiceVersions");
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("tnumber", AppSharedPreferences.getUserId(context));
			// No progress dialog is passed, so the check runs without showing a dialog.
			HttpPostTask.startPost(context, this, null, postParam, ApiEndpoints.getServicesVersionUrl);
		} catch (JSONException e) {
			AppLog.logWarning(4,"GetServiceVersionHTTPRequest", e);
		}
	}

	@Override
	public void onRequestComplete(boolean failed, String result) {
		AppLog.logDebug(5,"GetServiceVersionHTTPRequest", "result:" + result);
		if (failed) {
			AppLog.logDebug(5,"GetServiceVersionHTTPRequest", context.getString(R.string.connection_error_message));

		} else {
			if (result != null) {
				try {
					int errorCode = JSONReader.parseErrorCode(result);
					// Any non-zero errorCode skips all service updates.
					if (errorCode != 0) {
						AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "error");
					} else {
						ContentResolver cr = context.getContentResolver();
						Uri uri = ServiceVersionTable.CONTENT_URI;
						String projection[] = new String[]{"_id", "service_name", "service_version"};
						List<GlobalService> globalServiceList = JSONReader.parseGlobalServices(result);
						for (int i = 0; i < globalServiceList.size(); i++) {
							GlobalService service = globalServiceList.get(i);
							// Looks up the stored row whose _id equals the service id.
							Cursor c = cr.query(uri,
								projection,
								"_id=?",
								new String[]{service.getId()+""},
								null);
							// The stored version defaults to 0 when the cursor is null or has no
							// row, so any server version above 0 triggers an update. Example:
							// stored 4 and server 5 starts the updater; stored 5 and server 5 only
							// logs.
							long preVersion = 0;
							if (c != null) {
								if (c.getCount() != 0) {

									// Only the first matching row is read.
									c.moveToNext();
									preVersion = c.getLong(c.getColumnIndex("service_version"));
								} else {
									// No entry in database
									preVersion = 0;
								}
								c.close();
							}
							AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "preServiceVersion=" + preVersion);
							// Service ids: 1 = outgoing rates, 2 = roaming rates, 3 = country list
							if (service.getId() == 1L) {
								if (preVersion < service.getVersion()) {
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "updating outgoing rates");
									OutgoingRatesTask outgoingRatesTask = new OutgoingRatesTask(context, false, service);
									outgoingRatesTask.execute();
								}else{
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "Outgoing rates already updated");
								}
							} else if (service.getId() == 2L) {
								if (preVersion < service.getVersion()) {
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "updating roaming rates");
									RoamingRatesTask roamingRatesTask = new RoamingRatesTask(context, service);
									roamingRatesTask.requestRates();
								}else{
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "Roaming rates already updated");
								}
							} else if (service.getId() == 3L) {
								if (preVersion < service.getVersion()) {
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "updating country list");
									CountryListUpdater countryListUpdater=new CountryListUpdater(context, service);
									countryListUpdater.fetchCountries();
								}else{
									AppLog.logDebug(4,"GetServiceVersionHTTPRequest", "Country List already updated");
								}
							}
						}
					}
				} catch (JSONException e) {
					// A JSON error from parsing the error code or the service list is logged, and
					// no updates start.
					AppLog.logWarning(4,"GetServiceVersionHTTPRequest", e);
				}
			} else {
				AppLog.logError(5,"GetServiceVersionHTTPRequest", "Problem in fetching version details");
			}
		}
	}
}
