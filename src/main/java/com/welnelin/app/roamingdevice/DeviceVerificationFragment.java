/*
 * Waits up to 120 seconds for a device-verification result and then moves to the next setup
 * screen. verifyDevice starts a one-second countdown and posts the user and device IDs; when
 * offline it sets reconnectPending instead, and NetworkChangeReceiver retries once connectivity
 * returns. A result comes either from the ACTION_DEVICE_VERIFICATION broadcast or from the timer
 * running out. Both paths go through notifyVerificationSucceeded or notifyVerificationFailed,
 * which set resultState and post to resultHandler. deliverMessage then opens
 * CallForwardingFragment or DeviceVerificationFailedFragment. onDetach tears everything down and
 * starts ServiceFreeDID if no result was ever reached.
 */
package com.welnelin.app.roamingdevice;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.roaming.ServiceFreeDID;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*Waits for the device verification*/
public class DeviceVerificationFragment extends Fragment
{
	/**
	 * Total wait: 120 s, passed to CountDownTimer as 120000 ms with 1000 ms ticks.
	 */
	private static long timeoutSeconds = 120L;	

	private String logTag = "DeviceVerificationFragment";

	private Context context;

	TextView timerText;

	CountDownTimer countDownTimer = null;

	/**
	 * Set true by onTick and false by onFinish; cancelTimer uses it to skip cancelling a timer
	 * that has already finished.
	 */
	boolean timerRunning = false;

	private String deviceId = null;

	private String simNumber = null;

	ImageView progressIndicator = null;

	private VerificationStatusReceiver verificationReceiver = new VerificationStatusReceiver();

	private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

	/**
	 * Set when verifyDevice finds no network; NetworkChangeReceiver clears it and calls
	 * verifyDevice again on the next online broadcast, so a retry happens at most once per offline
	 * attempt.
	 */
	boolean reconnectPending = false;

	Dialog dialog = null;

	/**
	 * True from onCreate until a result is reached; while it stays true, onDetach starts
	 * ServiceFreeDID.
	 */
	boolean freeDidOnExit = false;

	/**
	 * 0 means no result yet, 1 success and 2 failure; deliverMessage switches on it to pick the
	 * next fragment.
	 */
	private int resultState = 0;

	public VerificationResultHandler resultHandler = new VerificationResultHandler();

	private void updateProgressIcon(long second)
	{		
		// Cycles three images by remaining seconds: 119 % 3 = 2 shows pin1, 118 shows pin2, 117
		// shows pin3, then it repeats.
		if (second%3 == 2)
		{
			progressIndicator.setImageResource(R.drawable.pin1);
		} else if (second%3 == 1)
		{
			progressIndicator.setImageResource(R.drawable.pin2);
		} else if (second%3 == 0)
		{
			progressIndicator.setImageResource(R.drawable.pin3);			
		}
	}

	private void cancelTimer()
	{
		AppLog.logDebug(4, this.logTag, "verificationTimer:" + this.countDownTimer);
		AppLog.logDebug(4, this.logTag, "isVerificationTimerRunning:" + this.timerRunning);
		if ((this.countDownTimer != null) && (this.timerRunning == true))
		{
			AppLog.logDebug(4, this.logTag, "canceling timer");
			this.countDownTimer.cancel();
		}
	}

	private class NetworkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppLog.logDebug(5, logTag, "InternalNetworkChangeReceiver onReceive");
			try
			{
				if (AppUtils.isNetworkAvailable(context))
				{
					AppLog.logDebug(5, logTag, "online");					
					if (reconnectPending == true)
					{
						AppLog.logInfo(5, logTag, "previous verification failed due to network error so reverifying");
						reconnectPending = false;
						verifyDevice();
					}
				}
				else
				{
					AppLog.logDebug(5, logTag, "offline");
				}
			}
			catch (Exception exception)
			{
				AppLog.logError(5, logTag, exception.getMessage());
			}
		}
	}

	private class VerificationResponseListener implements HttpPostTask.PostResultListener
	{
		@Override
		public void onRequestComplete(boolean isFailedRequest, String response)
		{				
			AppLog.logDebug(5, logTag, "ResponseDeviceVerification:" + response);
			// Only errors are handled here: a transport failure or any reply other than "true"
			// (case-insensitive) shows a dialog. An accepted request does nothing, because the
			// result itself arrives by broadcast or timeout.
			if (isFailedRequest)
			{
				AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_connectivity_issue),
							getString(R.string.connection_error_message));
			}
			else if ((response == null) || (!response.equalsIgnoreCase("true")))
			{
				 AppUtils.showOkDialog(getActivity(),
						 getString(R.string.title_server_error),
						 getString(R.string.server_error));
			} 
		}
	}

	class VerificationStatusReceiver extends BroadcastReceiver
	{
		VerificationStatusReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppLog.logDebug(5, DeviceVerificationFragment.this.logTag, "DeviceVerificationListener on Receive");
			// A result already reached (the timeout) is final.
			if (resultState != 0) return;

			// The receiver unregisters itself once it takes a result, so later broadcasts are
			// ignored. onDetach tolerates the resulting unregister failure.
			DeviceVerificationFragment.this.getActivity().unregisterReceiver(DeviceVerificationFragment.this.verificationReceiver);
			// A "device_status" of 1 means success; any other value, including a missing extra
			// (defaulting to 0), is treated as failure.
			if (intent.getIntExtra("device_status", 0) == 1)
			{
				DeviceVerificationFragment.this.notifyVerificationSucceeded();
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("Action", "Device Verification");
				dataMap.put("Type", "Success");
				AnalyticsTracker.logEvent("Device Roaming", dataMap);
			}
			else
			{
				DeviceVerificationFragment.this.notifyVerificationFailed();
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("Action", "Device Verification");
				dataMap.put("Type", "Failed");
				AnalyticsTracker.logEvent("Device Roaming", dataMap);
			}
		}
	}

	private void verifyDevice()
	{
		// The timer starts only when a request is actually sent; an offline attempt starts neither
		// timer nor request until the network receiver retries.
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			startTimer();
			JSONObject localJSONObject = new JSONObject();
			try
			{
				localJSONObject.put("tnumber",AppSharedPreferences.getUserId(getActivity()));
				localJSONObject.put("subscriberUserId", this.deviceId);
				// A null progress dialog is passed, so the countdown screen stays visible while
				// the request runs.
				HttpPostTask.startPost(getActivity(), new VerificationResponseListener(), null, localJSONObject,ApiEndpoints.verifyDeviceUrl);
			}
			catch (JSONException localJSONException)
			{
				AppLog.logWarning(5, logTag, localJSONException);
			}
		}
		else
		{
			reconnectPending = true;
		}
	}

	/**
	 * Invoked if verification fails
	 */
	private void notifyVerificationFailed()
	{
		// Both notify methods cancel the countdown, so the timer cannot report a second result.
		// They also clear freeDidOnExit and set resultState before posting, so deliverMessage sees
		// the final state.
		this.cancelTimer();
		freeDidOnExit = false;
		resultState = 2;
		this.resultHandler.sendMessage(new Message());
	}

	/**
	 * Invoked if verification succeeds
	 */
	private void notifyVerificationSucceeded()
	{
		this.cancelTimer();
		freeDidOnExit = false;
		resultState = 1;
		this.resultHandler.sendMessage(new Message());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private class VerificationResultHandler extends QueuedHandler
	{
		@Override
		protected final void deliverMessage(FragmentActivity activity,
				Message message)
		{
			// The switch reads the shared resultState rather than anything in the empty message.
			FragmentManager localFragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction localFragmentTransaction = localFragmentManager
					.beginTransaction();
			Fragment localFragment = null;
			Bundle localBundle = new Bundle();
			switch (resultState)
			{

				case 1:
					AppLog.logDebug(5, logTag, "VERIFICATION_SUCCESS");
					CallForwardingFragment fragment = new CallForwardingFragment();
					localFragment =  fragment;

					localBundle.putString("deviceId", deviceId);
					// The USSD string and sim_number are added only when the SIM number differs
					// (case-insensitively) from the stored user ID. For example, simNumber 5550100
					// against user ID 5550199 gives ussd "*21*5550100#".
					if ((simNumber != null)
							&& (!simNumber.equalsIgnoreCase(AppSharedPreferences
							.getUserId(getActivity()))))
					{
						localBundle.putString("ussd", "*21*" + simNumber + "#");
						localBundle.putString("sim_number", simNumber);
					}
					break;
				case 2:
					AppLog.logDebug(5, logTag, "VERIFICATION_FAILED");
					DeviceVerificationFailedFragment fragment2 = new DeviceVerificationFailedFragment();
					localFragment =  fragment2;
					localBundle.putString("deviceId", deviceId);
					if ((simNumber != null)
							&& (!simNumber.equalsIgnoreCase(AppSharedPreferences
							.getUserId(getActivity()))))
					{
						localBundle.putString("sim_number", simNumber);
					}
					break;

				default:
					break;
			}
			localFragment.setArguments(localBundle);
			localFragmentTransaction.replace(R.id.container, localFragment);
			// Two earlier back-stack entries are popped before the result screen is added, so Back
			// skips the setup steps that led here.
			localFragmentManager.popBackStack();
			localFragmentManager.popBackStack();
			localFragmentTransaction.addToBackStack(null);
			localFragmentTransaction.commit();
		}
	}

	public void startTimer()
	{
		this.countDownTimer = new CountDownTimer(timeoutSeconds * 1000,
				1000)
		{
			public void onFinish()
			{
				DeviceVerificationFragment.this.timerRunning = false;
				DeviceVerificationFragment.this.timerText.setText("0");
				// Timeout counts as failure and goes through the same path as a failed broadcast,
				// setting resultState to 2.
				DeviceVerificationFragment.this.notifyVerificationFailed();
			}

			public void onTick(long paramAnonymousLong)
			{
				DeviceVerificationFragment.this.timerRunning = true;
				// Remaining milliseconds are truncated to whole seconds, e.g. 119500 ms shows 119,
				// and that value also drives the progress icon.
				long second = paramAnonymousLong / 1000L;
				DeviceVerificationFragment.this.timerText.setText("" + second);
				DeviceVerificationFragment.this.updateProgressIcon(second);
				AppLog.logDebug(4,	DeviceVerificationFragment.this.logTag, "second: " + second);
			}
		};
		this.countDownTimer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.context = getActivity();
		// Starts true so that leaving before any result frees the DID in onDetach.
		this.freeDidOnExit = true;
		// The handler is attached here, held in onPause and released in onResume, so results pass
		// through its queue.
		this.resultHandler.attachActivity(getActivity());
		try
		{
			MainActivity mainActivity = (MainActivity)this.context;
			mainActivity.setDrawerEnabled(false);
		}
		catch (Exception e)
		{
			AppLog.logWarning(5, this.logTag, e);
		}
		
		Bundle bundle = getArguments();

		this.deviceId = bundle.getString("deviceId");
		AppLog.logDebug(4, this.logTag, "deviceID:" + this.deviceId);
			try
			{
				this.simNumber = bundle.getString("sim_number");
				AppLog.logDebug(4, this.logTag, "simNumber:" + this.simNumber);
			}
			catch (Exception e)
			{
				AppLog.logWarning(4, this.logTag, e);
			}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_device_setup_verification,container, false);

		progressIndicator = (ImageView) rootView.findViewById(R.id.progressIndicator);
		timerText = (TextView) rootView.findViewById(R.id.text_View_timer);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"digital.TTF");
        timerText.setTypeface(tf);
        // Both receivers are registered on the activity here and unregistered in onDetach. Each
        // creation of the view therefore also starts a new verifyDevice attempt.
        IntentFilter intentFilter = new IntentFilter("com.welnelin.app.ACTION_DEVICE_VERIFICATION");
		getActivity().registerReceiver(this.verificationReceiver, intentFilter);

		IntentFilter internal_intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		getActivity().registerReceiver(this.networkReceiver, internal_intentFilter);

		verifyDevice();

		return rootView;
	}

	@Override
	public void onDetach()
	{
		AppLog.logDebug(4, this.logTag, "onDetach");
 
		// Cleanup order: dismiss any dialog, stop the countdown, unregister both receivers
		// independently, then free the DID only if no result was reached.
		if ((dialog != null) && (dialog.isShowing()))
		{
			dialog.dismiss();
		}

		this.cancelTimer();

		// The verification receiver may already be unregistered; that must not
		// keep the network receiver registered
		try
		{
			getActivity().unregisterReceiver(this.verificationReceiver);
		}
		catch (Exception e)
		{
			AppLog.logWarning(4, this.logTag, e);
		}
		try
		{
			getActivity().unregisterReceiver(this.networkReceiver);
		}
		catch (Exception e)
		{
			AppLog.logWarning(4, this.logTag, e);
		}

		if (freeDidOnExit == true)
		{
			AppLog.logDebug(4, this.logTag, " calling ServiceFreeDID");
			Intent serviceIntent = new Intent(getActivity(),
					ServiceFreeDID.class);
			getActivity().startService(serviceIntent);
		}

		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.resultHandler.holdQueue();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.clear();
	}

	@Override
	public void onResume()
	{
		AppLog.logDebug(5, this.logTag, "on Resume");

		super.onResume();
		this.resultHandler.releaseQueue();
	} 
}
