/*
 * Fetches a subscriber's account details from a server and stores them on the device for a given
 * country code and number. The constructor captures the context, listener and number; execute then
 * shows a progress dialog and, on a background thread, posts the joined number as JSON and parses
 * the reply into a SubscriptionInfo. The parsed user, roaming, number and schedule data are
 * written through AppSharedPreferences and helper utilities. onPostExecute closes the dialog and
 * hands errorCode and the raw reply to the ResultListener.
 */
package com.welnelin.app.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.ajuranumber.AjuraNumberModel;
import com.welnelin.app.ajuranumber.AjuraNumberUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.myprofile.User;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roaming.RoamingDetail;
import com.welnelin.app.roamingscheduling.SchedulingUtils;
import com.welnelin.app.service.RegisterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserDetailTask extends
		AsyncTask<String, Void, String> {

	/**
	 * 0 when the request and parse succeed, 1 when building or posting the request threw, 2 when
	 * the reply failed to parse; set in doInBackground and read in onPostExecute, which AsyncTask
	 * runs afterwards on the UI thread.
	 */
	int errorCode;
	Context context;
	String number, countryCode;
	ProgressDialog progressDialog;
	ResultListener listener;

	public GetUserDetailTask(Context context, ResultListener listener,
			String number, String countryCode) {
		AppLog.logDebug(5, "GetUserDetailTask", "Constructor");
		this.context = context;
		this.listener = listener;
		this.number = number;
		this.countryCode = countryCode;
		errorCode = 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		AppLog.logDebug(5, "GetUserDetailTask", "OnPreExecute");
		errorCode = 0;

		progressDialog = HttpPostTask.createProgressDialog(context);
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... param) {
		AppLog.logDebug(5, "GetUserDetailTask", "DoInBackground");
		// Stays null when the request throws, so none of the storing below runs; if postJson
		// returns null without throwing, errorCode stays 0 and the listener gets 0 with a null
		// result.
		String result = null;
		try {
			JSONObject userDetailJson = new JSONObject();
			AppLog.logDebug(5, "GetUserDetailTask", "SUBSCRIBER_ID " + countryCode
					+ number);
			// Country code and number are joined with no separator, e.g. "91" and "12345" give
			// "9112345"; the same joined string becomes the User's number below.
			userDetailJson.put("tnumber", countryCode + number);
			// make the json service call
			result = HttpPostTask.postJson(context, param[0], userDetailJson);

		} catch (Exception e) {
			// Any exception lands here, including a missing first execute argument, giving code 1
			// with a null result.
			e.printStackTrace();
			errorCode = 1;
		}
		if (result != null) {
			AppLog.logDebug(5, "GetUserDetailTask", "result : " + result);
			try {
				SubscriptionInfo subInfo = JSONReader.parseSubscription(
						context, result);

				ServerAddress server = subInfo.getServerAddress();
				String number = countryCode + this.number;
				// Host and port are joined by a colon, e.g. host "example.net" and port 5060 give
				// "example.net:5060".
				String serverAddr = server.getHost() + ":" + server.getPort();
				User user = new User(number, subInfo.getDisplayName(), serverAddr);

				user.setCreditBalance(subInfo.getCreditBalance());
				// The reply's fields arrive shifted: "name" in email, "email" in company and
				// "birthdate" in region (JSONReader.parseSubscription).
				user.setUserDisplayName(subInfo.getEmail());
				user.setUserEmail(subInfo.getCompany());
				user.setBirthDate(subInfo.getRegion());

				AppSharedPreferences.saveUserType(context, subInfo.getCallCount());
				AppSharedPreferences.saveUniqueImei(context, subInfo.getExpiryDays());
				AppLog.logInfo(5, "GetUserDetailTask", "starting service");
				RegisterService.launch(context, user);

				// Track Registration Success analytics
				Map<String, String> analyticsParams = new HashMap<String, String>();
				analyticsParams.put("Action", "Successful");
				AnalyticsTracker.logEvent("Registration", 
						analyticsParams);
				
				AppLog.logInfo(5, "GetUserDetailTask", "saving user");
				AppSharedPreferences.saveUser(context, user);

				AppLog.logInfo(5, "GetUserDetailTask",
						"saving Roaming availability");
				AppSharedPreferences.saveRoamingAvailability(context, subInfo.isRegistered());

				AppLog.logInfo(5, "GetUserDetailTask", "saving Roaming detail");
				RoamingDetail roamingDetails = subInfo.getRoamingDetails();
				if (roamingDetails != null) {
					AppSharedPreferences.saveCallPriority(context, roamingDetails.getRoamingStatus());
					AppSharedPreferences.saveDidNumber(context,
							roamingDetails.getRoamingNumber());
					// Only the value 1 stores true; 0 or any other value stores false.
					if (roamingDetails.getCallForwardingStatus() == 1) {
						AppLog.logDebug(5, "GetUserDetailTask",
								"call forwarding status: true");
						AppSharedPreferences.saveTestCallForwardingStatus(context, true);
					} else {
						AppLog.logDebug(5, "GetUserDetailTask",
								"call forwarding status: false");
						AppSharedPreferences.saveTestCallForwardingStatus(context, false);
					}

					// "0" means no forwarding number is set
					if (!roamingDetails.getForwardingNumber().equals("0")) {
						AppSharedPreferences.saveUpdateTravelingCountryNumber(context,
								roamingDetails.getForwardingNumber());
						AppSharedPreferences.setForwardingCountryCode(context,
								roamingDetails.getForwardingCountryCode());
					}
				}

				AppLog.logInfo(5, "GetUserDetailTask", "saving Ajura number");
				ArrayList<AjuraNumberModel> ajuraNumbers = subInfo.getAjuraNumbers();
				for (int i = 0; i < ajuraNumbers.size(); i++) {
					AjuraNumberUtils
							.insertNumber(context, ajuraNumbers.get(i));
				}
				// Runs after the roaming block, so when roaming details exist this second
				// saveDidNumber call writes last, with the DID SubscriptionInfo took from those
				// same details; without them it passes null.
				AppSharedPreferences.saveDidNumber(context,
						subInfo.getDidNumber());

				AppLog.logInfo(5, "GetUserDetailTask",
						"saving call through did number");
				AppSharedPreferences.saveCallThrough(context,
						subInfo.getCallThroughDid());

				// The roaming call-through DID has its own preference, read beside the plain one
				// when a call is placed (CallingOptionsDialog).
				if (subInfo.getCallThroughDidRoaming() != null) {
					AppLog.logInfo(5, "GetUserDetailTask",
							"saving call through did number Roaming");
					AppSharedPreferences.saveCallThroughRoaming(context,
							subInfo.getCallThroughDidRoaming());
				}

				ArrayList<Long> roamingSchedules = subInfo.getRoamingScheduleIds();
				// The ids from this reply go to the bulk insert before setAllSchedules is called.
				SchedulingUtils.bulkInsertSchedules(context, roamingSchedules);
				SchedulingUtils.setAllSchedules(context);

				// The stored flag is the inverse of the roaming-disabled value from the response,
				// which holds the reply's isDefaultImage: a picture of the user's own is there to fetch.
				AppSharedPreferences.saveProfilePicFlag(context,
						!subInfo.isRoamingDisabled());

			} catch (JSONException e) {
				// Only JSONException is caught here; result is still returned, so the listener
				// receives code 2 together with the unparsed reply.
				errorCode = 2;
				AppLog.logWarning(5, "GetUserDetailTask", e);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// A failure while cancelling is logged and swallowed so the listener below is still
			// called.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
		} catch (Exception e) {
			AppLog.logWarning(4, "GetUserDetailTask", e);
		}
		listener.onResult(errorCode, result);
	}

	/**
	 * Implemented by the caller to receive the outcome on the UI thread: the code described on
	 * errorCode and the raw reply, which is null when the request failed.
	 */
	public interface ResultListener {
		public void onResult(int errorCode, String fullResultStr);
	}
}
