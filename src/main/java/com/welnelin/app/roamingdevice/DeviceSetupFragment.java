/*
 * Starts the roaming-device setup by offering two choices: request credentials for a device the
 * user already has, or open OrderGSMDeviceActivity to order one. The "have device" choice posts
 * the user's number to the device-info endpoint. ServerResponseListener checks the reply and, on a
 * "success" status, packs userName and password into a Message for SetupResultHandler. That
 * handler opens DeviceConfigurationFragment from deliverMessage instead of from the network
 * callback. The handler is attached to the activity in onCreate, held in onPause, released in
 * onResume and detached in onDestroy, so its life follows the fragment's lifecycle.
 */
package com.welnelin.app.roamingdevice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnelin.app.MainActivity;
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

public class DeviceSetupFragment extends Fragment
{
	private static String logTag = "DeviceSetupFragment";

	private Context context;

	RadioGroup radioGroup;

	private RadioButton haveDeviceRadio;

	private RadioButton orderDeviceRadio;

	private Button knowMoreButton;

	/**
	 * Created with the fragment and shared by ServerResponseListener (which sends to it) and the
	 * lifecycle methods (which attach, hold, release and detach it).
	 */
	private SetupResultHandler setupResultHandler = new SetupResultHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_device_setup,
				container, false);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
		haveDeviceRadio = (RadioButton) rootView
				.findViewById(R.id.radio_haveGSMDevice);
		orderDeviceRadio = (RadioButton) rootView
				.findViewById(R.id.radio_orderGSMDevice);

		knowMoreButton = (Button) rootView.findViewById(R.id.btn_knowmore);

		knowMoreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView)
			{
				showAboutGsmDialog();
			}
		});

		this.radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public void onCheckedChanged(RadioGroup adapterView,
							int checkedId)
					{
						// Each choice acts at once and then unchecks its radio button, so the
						// button does not stay selected after the request or the order screen has
						// been started.
						if (checkedId == R.id.radio_haveGSMDevice)
						{
							requestDeviceCredentials();
							haveDeviceRadio.setChecked(false);
						}
						if (checkedId == R.id.radio_orderGSMDevice)
						{
							Intent localIntent = new Intent(context,
									OrderGSMDeviceActivity.class);
							startActivity(localIntent);
							orderDeviceRadio.setChecked(false);
							Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("Action", "No Place Order");
							// The order choice is logged to analytics every time it is picked,
							// before anything is known about the order.
							AnalyticsTracker.logEvent("Device Roaming", dataMap);
						}
					}
				});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.context = getActivity();
		// Attached to the activity, not the fragment; deliverMessage later receives that activity
		// to reach its fragment manager.
		this.setupResultHandler.attachActivity(getActivity());
		try
		{
		   // Inside try so that a host that is not MainActivity only logs a warning; otherwise the
		   // drawer is disabled and this fragment is registered as current.
		   MainActivity localObject = (MainActivity) this.context;
			localObject.setDrawerEnabled(false);
			localObject.setCurrentFragment(this);
		}
		catch (Exception e)
		{
			AppLog.logWarning(5, logTag, e);
		}
	}

	public void showAboutGsmDialog()
	{
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.dialog_about_gsm_device);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void onDestroy()
	{
		super.onDestroy();
		this.setupResultHandler.detachActivity();
	}

	/**
	 * Holding the queue while paused and releasing it on resume brackets when results may be
	 * delivered to the handler.
	 */
	public void onPause()
	{
		super.onPause();
		this.setupResultHandler.holdQueue();
	}

	public void onResume()
	{
		super.onResume();
		this.setupResultHandler.releaseQueue();
	}

	public void requestDeviceCredentials()
	{
		JSONObject requestJson = new JSONObject();
		try
		{
			// The stored user ID gets a leading plus, e.g. 15551234 becomes "+15551234", sent as
			// "tnumber". A JSONException is only logged and the post still goes out.
			String phoneNumber = "+" + AppSharedPreferences.getUserId(context);
			requestJson.put("tnumber", phoneNumber);
		}
		catch (JSONException localJSONException)
		{
			AppLog.logWarning(5, logTag, localJSONException);
		}
		ProgressDialog pdialog = HttpPostTask
    	        .createProgressDialog(context);		
		// The progress dialog is created here and handed to startPost along with the listener that
		// receives the reply.
		HttpPostTask.startPost(this.context, new ServerResponseListener(), pdialog, requestJson,
				ApiEndpoints.fetchDeviceInfoUrl);
	}

	class ServerResponseListener implements HttpPostTask.PostResultListener
	{
		ServerResponseListener()
		{
		}

		@Override
		public void onRequestComplete(boolean isFailedRequest, String response)
		{
			AppLog.logDebug(5, logTag, response);
			// Three outcomes: transport failure shows a connectivity dialog, a null response shows
			// a server-error dialog, and otherwise the JSON is parsed.
			if (isFailedRequest)
			{
				AppUtils.showOkDialog(context,
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
			} 
			else if(response != null)
			{
				JSONObject responseJson;
				try
				{
					responseJson = new JSONObject(response);
					String status = responseJson.getString("status");		
					// The status is compared case-insensitively, so "SUCCESS" also passes. A
					// missing "status", "userName" or "password" key throws JSONException, which
					// is only printed, and no screen change follows.
					if (status.equalsIgnoreCase("success"))
					{						
						String deviceId = responseJson.getString("userName");
						String devicePass = responseJson.getString("password");

						Bundle bundle = new Bundle();
						bundle.putString("deviceId", deviceId);
						bundle.putString("devicePass", devicePass);

						Message message = new Message();
						message.setData(bundle);
						// The credentials travel in the message's data bundle under the same keys
						// DeviceConfigurationFragment reads in onCreate.
						setupResultHandler.sendMessage(message);
					}
					else
					{
						AppUtils.showOkDialog(getActivity(),
								getString(R.string.title_server_error),
								getString(R.string.server_error));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Logged for every non-null response, whether the status was success, failure or
				// unparsable.
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("Action", "Yes Have device");
				AnalyticsTracker.logEvent("Device Roaming", dataMap);
			}
			else
			{
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_server_error),
						getString(R.string.server_error));
			}
		}
	}

	/**
	 * Static, so it holds no reference to the fragment; it works only through the activity passed
	 * to deliverMessage and the static logTag.
	 */
	static class SetupResultHandler extends QueuedHandler
	{
		@Override
		protected final void deliverMessage(FragmentActivity activity,
				Message message)
		{
			AppLog.logDebug(5, logTag, "processMessage");

			Bundle bundle = message.getData();
			DeviceConfigurationFragment fragment = new DeviceConfigurationFragment();
			fragment.setArguments(bundle);

			FragmentManager fragmentManager = activity
					.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment);
			// The two popBackStack calls drop up to two earlier back-stack entries before this
			// replacement is added. Back from the configuration screen therefore skips those
			// earlier setup screens.
			fragmentManager.popBackStack();
			fragmentManager.popBackStack();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}
}
