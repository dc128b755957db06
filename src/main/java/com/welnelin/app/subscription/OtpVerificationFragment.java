/*
 * Runs a four-digit one-time-code screen. Digits typed by the user, or taken from an incoming SMS,
 * are posted to a verification endpoint, while a countdown keeps the resend and call-request
 * buttons disabled. When the first countdown ends with no code sent, a voice call is requested
 * automatically. A matched code stores the returned token and fetches user details, and a good
 * result registers for push messages. Navigation is posted as a Message to NavigationHandler,
 * whose queue is held in onPause and released in onResume. Replies meaning the number is blocked
 * or out of attempts send the user back by popping the back stack.
 */
package com.welnelin.app.subscription;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.gcm.GcmRegistrationHelper;
import com.welnelin.app.gcm.GcmRegistrationRequest;
import com.welnelin.app.myprofile.ProfileFragment;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.sync.account.AccountUtils;
import com.welnelin.app.tour.TourActivity;
import com.welnelin.app.model.GetAppVersionRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerificationFragment extends Fragment implements
		View.OnClickListener {
	public static String TAG = "EnterVerification";
	private EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4;
	private TextView timerText, messageView, numberDisplay;
	private Button requestCallButton, resendButton;
	private ImageView activateImage;
	private SmsReceiver smsReceiver;
	/**
	 * Holds the SMS that SmsReceiver parsed most recently; each broadcast overwrites it.
	 */
	private SmsMessage lastSms = null;
	/**
	 * startCountdown reads this every time it builds a timer. ResendOtpListener resets it to 45000
	 * and RequestCallListener sets it to 25000 before they restart the countdown.
	 */
	private int timeoutMillis = 45000; // first attempt timeout

	private String pendingNumber = null;
	private String contactNumber = null,countryCode = null;
	private CountDownTimer countDownTimer = null;
	/**
	 * Set by the first timer finish. Until then requestCall treats a request as the automatic one:
	 * it shows no progress dialog and no connectivity dialog, and it shows the call notice at
	 * once.
	 */
	private boolean callRequestedOnce =false;
	/**
	 * Guards against posting the same code twice. It is set after the verify post starts and
	 * cleared when MatchOtpListener completes. A timer finish also reads it, so no call is placed
	 * while a check is pending.
	 */
	private boolean isOtpVerificationCalled = false;
	/**
	 * Set once the server returns a token, so a later first-timer finish neither places a call nor
	 * re-enables the buttons.
	 */
	private boolean otpMatched = false;

	private LinearLayout timerLayout;
	/**
	 * Attached to the activity in onCreate and detached in onDestroy; the listeners post
	 * navigation messages to it.
	 */
	private NavigationHandler navigationHandler = new NavigationHandler();
	
	/**
	 * Set when requestCall has already shown the call notice, so RequestCallListener skips a
	 * second toast and clears the flag.
	 */
	private boolean callMessageShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with arguments holding contact_number and country_code;
		// with no arguments getArguments returns null and the next line throws.
		Bundle bundle = getArguments();
		contactNumber = bundle.getString("contact_number");
		countryCode = bundle.getString("country_code");
		navigationHandler.attachActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.enterverification, container,
				false);

		otpDigit1 = (EditText) view.findViewById(R.id.et_verification_code1);
		otpDigit2 = (EditText) view.findViewById(R.id.et_verification_code2);
		otpDigit3 = (EditText) view.findViewById(R.id.et_verification_code3);
		otpDigit4 = (EditText) view.findViewById(R.id.et_verification_code4);

		timerText = (TextView) view.findViewById(R.id.txt_timer);
		numberDisplay = (TextView) view.findViewById(R.id.txt_number_display);
		numberDisplay.setText(getString(R.string.otp_sms)+countryCode + "-"
				+ contactNumber);
		messageView = (TextView) view
				.findViewById(R.id.textVerificationMessage);
		activateImage = (ImageView) view.findViewById(R.id.img_activate);

		requestCallButton = (Button) view.findViewById(R.id.btn_request_call);
		resendButton = (Button) view.findViewById(R.id.btn_resend);

		activateImage.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		requestCallButton.setOnClickListener(this);

		timerLayout = (LinearLayout) view.findViewById(R.id.timerLayout);

		otpDigit1.addTextChangedListener(digitWatcher);
		otpDigit2.addTextChangedListener(digitWatcher);
		otpDigit3.addTextChangedListener(digitWatcher);
		otpDigit4.addTextChangedListener(digitWatcher);

		// The countdown starts each time the view is built, so both buttons begin disabled.
		startCountdown();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		navigationHandler.detachActivity();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * One watcher is shared by all four fields, so an edit in any field rechecks all of them.
	 */
	TextWatcher digitWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			AppLog.logDebug(5, "EnterVerification", "onTextChanged");
			AppLog.logDebug(5, "EnterVerification", "s.length():" + s.length());
			AppLog.logDebug(5, "EnterVerification", "isOtpVerificationCalled:"
					+ isOtpVerificationCalled);

			// All four fields must hold exactly one character. The code is then auto-submitted,
			// but only while no verification request is pending; a field left with two characters
			// keeps the image hidden.
			if (otpDigit1.getText().length() == 1
					&& otpDigit2.getText().length() == 1
					&& otpDigit3.getText().length() == 1
					&& otpDigit4.getText().length() == 1) {
				activateImage.setVisibility(View.VISIBLE);
				if (!isOtpVerificationCalled) {
					String verificationCode = otpDigit1.getText().toString()
							+ otpDigit2.getText().toString()
							+ otpDigit3.getText().toString()
							+ otpDigit4.getText().toString();
					verifyOtp(verificationCode);
				}
			} else {
				activateImage.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// The checks run in order and the last one that matches wins, so focus lands after the
			// furthest filled field. For example, with fields 1 to 3 filled, focus ends on field
			// 4.
			if (otpDigit1.getText().length() == 1) {
				otpDigit2.requestFocus();
			}
			if (otpDigit2.getText().length() == 1) {
				otpDigit3.requestFocus();
			}
			if (otpDigit3.getText().length() == 1) {
				otpDigit4.requestFocus();
			}
		}
	};

	private void verifyOtp(String otp) {
		AppUtils.hideKeyboard(getActivity());
		if (AppUtils.isNetworkAvailable(getActivity())) {
			ProgressDialog progressDialog = HttpPostTask
					.createProgressDialog(getActivity());
			JSONObject json = new JSONObject();
			try {
				// The number is sent as country code and contact number joined with no separator,
				// the same key the resend and call requests use.
				json.put("tnumber", countryCode+contactNumber);
				json.put("otp", otp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpPostTask.startPost(getActivity(), new MatchOtpListener(),
					progressDialog, json, ApiEndpoints.verifyOtpUrl);
			// Set only on the online path. Offline, the flag stays false and the same digits can
			// be submitted again through the activate image.
			isOtpVerificationCalled = true;
		} else {
			AppUtils.showOkDialog(getActivity(),
					getString(R.string.title_connectivity_issue),
					getString(R.string.internet_not_available));
		}
	}

	/**
	 * A new countdown starts only when ResendOtpListener receives success, not when the request is
	 * sent.
	 */
	private void resendOtp() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			JSONObject json = new JSONObject();
			try {
				json.put("tnumber", countryCode + contactNumber);
				ProgressDialog progressDialog = HttpPostTask
						.createProgressDialog(getActivity());
				HttpPostTask.startPost(getActivity(),
						new ResendOtpListener(), progressDialog, json,
						ApiEndpoints.resendOtpUrl);
				
				Map<String,String> params = new HashMap<String,String>();
				params.put("Action", "Resend");
				
				AnalyticsTracker.logEvent("Registration", params);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			AppUtils.showOkDialog(getActivity(),
					getString(R.string.title_connectivity_issue),
					getString(R.string.internet_not_available));
		}
	}

	private void requestCall() {
		AppLog.logDebug(5, "EnterVerification", "requestOTPCall");

		if (AppUtils.isNetworkAvailable(getActivity())) {
			JSONObject json = new JSONObject();
			try {
				json.put("tnumber", countryCode + contactNumber);
				ProgressDialog progressDialog = null;
				// The automatic request from the first timer finish runs without a progress
				// dialog; button-triggered requests show one.
				if (callRequestedOnce) {
					progressDialog = HttpPostTask
							.createProgressDialog(getActivity());
				}
				HttpPostTask.startPost(getActivity(),
						new RequestCallListener(), progressDialog, json,
						ApiEndpoints.reqOtpCallUrl);
				// The first request updates the label and shows the notice at once, then marks
				// callMessageShown so the listener does not repeat it.
				if (!callRequestedOnce) {
					numberDisplay.setText(getString(R.string.otp_call)+countryCode + "-" + contactNumber);
                    AppUtils.showToast(getActivity(), getString(R.string.verification_call_shortly));
                    callMessageShown = true;
				}
				
				Map<String,String> params = new HashMap<String,String>();
				params.put("Action", "Request Call");
				
				AnalyticsTracker.logEvent("Registration", params);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			// An offline automatic request shows no dialog, but the buttons are still re-enabled
			// so the user can retry.
			if (callRequestedOnce)
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.internet_not_available));
			enableButtons();
		}
	}

	/**
	 * Builds the timer from timeoutMillis with one-second ticks. A tick with 12400 ms left prints
	 * (00:12); the fixed 00 minutes assume limits under one minute, as 45000 and 25000 are.
	 */
	public void startCountdown() {
		countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
			public void onTick(long millisUntilFinished) {

				timerText.setText(String.format("(00:%02d)", millisUntilFinished / 1000));
				timerLayout.setVisibility(View.VISIBLE);

			}

			public void onFinish() {
				AppLog.logDebug(5, "EnterVerification", "timer on Finish");

				try {
					timerLayout.setVisibility(View.INVISIBLE);
					timerText.setText("");
                    // On the first finish, with no match and no pending check, a call is requested
                    // and the buttons stay disabled. With a pending check, the buttons come back
                    // instead. Either way callRequestedOnce is set, so every later finish only
                    // re-enables the buttons.
                    if (!callRequestedOnce) {
                        if(!otpMatched) {
                            if (!isOtpVerificationCalled) {
                                disableButtons();
                                requestCall();
                                messageView.setText(R.string.verifiaction_text2);
                            } else {
                                enableButtons();
                            }
                        }
                        callRequestedOnce=true;
                    } else {
                        enableButtons();
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared so SubscriptionResultListener and onDestroy skip cancelling a timer that
				// has already ended.
				countDownTimer = null;
			}
		}.start();
		// Both buttons stay disabled for the whole countdown. They come back when a countdown ends
		// without placing the automatic call, or when a call request fails.
		disableButtons();
	}

	public void registerGcm() {
		String regId = GcmRegistrationHelper.getRegistrationId(getActivity());
		// Registration runs only when a stored push id exists; the id is sent under the full phone
		// number as the user id.
		if (regId.length() != 0) {
			String userId = countryCode+contactNumber;
			GcmRegistrationRequest regRequest = new GcmRegistrationRequest(
					getActivity());
			regRequest.updateRegistrationId(userId, regId);
			AppLog.logInfo(5, "EnterVerification", "Acme GCM regId:" + regId);

		}
	}

	public void disableButtons() {
		requestCallButton.setEnabled(false);
		// Text colour is switched along with the enabled state, since the disabled look comes from
		// this colour resource.
		requestCallButton.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.blue_button_disabled_text));
		resendButton.setEnabled(false);
		resendButton.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.blue_button_disabled_text));
	}

	public void enableButtons() {
		requestCallButton.setEnabled(true);
		requestCallButton.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.white_color));
		resendButton.setEnabled(true);
		resendButton.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.white_color)); 
	}

	@Override
	public void onClick(View v) {
		Map<String,String> params = new HashMap<String,String>();
		
		switch (v.getId()) {

		case R.id.img_activate:
			String verificationCode = otpDigit1.getText().toString()
					+ otpDigit2.getText().toString()
					+ otpDigit3.getText().toString()
					+ otpDigit4.getText().toString();
			// Joins the four fields; the request goes out only when the joined code is four
			// characters long and no check is pending.
			if (verificationCode.length() == 4) {
				if (!isOtpVerificationCalled) {
					verifyOtp(verificationCode);
				}
			}
			break;

		case R.id.btn_resend:
			resendOtp();
			break;
		case R.id.btn_request_call:
			requestCall();
			break;
		}
	}

	/**
	 * Maps the verify reply: known error words show dialogs, and any other non-null string is
	 * taken as the authentication token. The pending flag is cleared on every path, including a
	 * null result, which shows nothing.
	 */
	private class MatchOtpListener implements HttpPostTask.PostResultListener {
		@Override
		public void onRequestComplete(boolean encounteredConnectivityIssue,
				String result) {
			AppLog.logInfo(5, "EnterVerification", "matchOTPListener,result:"+result);

			if (encounteredConnectivityIssue) {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
			} else if (result != null) {
				if (result.equalsIgnoreCase("mismatch")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_validation_error),
							getString(R.string.wrong_otp_msg));

				} else if (result.equalsIgnoreCase("invalidNumber")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_validation_error),
							getString(R.string.invalid_number));

				} else if (result.equalsIgnoreCase("MAX ATTEMPT REACHED")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_validation_error),
							getString(R.string.otp_max_limit_reached));
					// Running out of attempts posts a message naming SubscriptionFragment, which
					// NavigationHandler turns into a back-stack pop.
					Message message = new Message();
		    		Bundle data = new Bundle();
		    		data.putString("next_fragment_name", SubscriptionFragment.class.getName());
		    		message.setData(data);
					navigationHandler.sendMessage(message);
				}else if (result.equalsIgnoreCase("failure")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.server_error));
				} else {
					// Set before the token is saved, so the timer will not trigger a call even if
					// the detail fetch fails.
					otpMatched = true;
					try {
						AppSharedPreferences.saveAuthenticationToken(
								getActivity(), result);
						AppLog.logDebug(5, "EnterVerification", "otp matched");
						// Fetches user details from registerUrl; its outcome reaches
						// SubscriptionResultListener.
						GetUserDetailTask getUserDetailTask = new GetUserDetailTask(
								getActivity(), new SubscriptionResultListener(),
								contactNumber, countryCode);

						getUserDetailTask.execute(ApiEndpoints.registerUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			isOtpVerificationCalled = false;
		}
	}

	private class ResendOtpListener implements HttpPostTask.PostResultListener {

		@Override
		public void onRequestComplete(boolean encounteredConnectivityIssue,
				String result) {
			AppLog.logInfo(5, "EnterVerification", "RequestOTPCallListener,result:"
					+ result);
			// Reset before the reply is inspected, so any later countdown, even one after a
			// failure, runs 45 seconds.
			timeoutMillis = 45000;
			if (encounteredConnectivityIssue) {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
			} else if (result != null) {
				if (result.equalsIgnoreCase("success")) {
					// Restarting the countdown disables both buttons again until it finishes.
					startCountdown();
					numberDisplay.setText(getString(R.string.otp_sms)+countryCode + "-" + contactNumber);
					AppLog.logInfo(5, "EnterVerification", "OTP resent");

				} else if (result.equalsIgnoreCase("blocked")) {

					AppLog.logInfo(5, "EnterVerification", "User Blocked");
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.msg_block_for_otp_request));
		    		Message message = new Message();
		    		Bundle data = new Bundle();
		    		data.putString("next_fragment_name", SubscriptionFragment.class.getName());
		    		message.setData(data);
					navigationHandler.sendMessage(message);
					
				} else if (result.equalsIgnoreCase("failure")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.server_error));
				}			
			} else {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_server_error),
						getString(R.string.server_error));
			}
		}
	}

	private class RequestCallListener implements HttpPostTask.PostResultListener {
		@Override
		public void onRequestComplete(boolean encounteredConnectivityIssue,
				String result) {
			AppLog.logInfo(5, "EnterVerification", "RequestOTPCallListener,result:"
					+ result);
			// From now on call countdowns run 25 seconds, whatever this reply turns out to be.
			timeoutMillis = 25000;
			if (encounteredConnectivityIssue) {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
				// Failure paths re-enable the buttons, which the first timer finish left disabled
				// before its automatic call.
				enableButtons();
			} else if (result != null) {
				if (result.equalsIgnoreCase("true")) {
					startCountdown();
                    // An automatic first request has already shown the notice, so this only clears
                    // the flag. Requests from the button leave the flag false and show the notice
                    // here.
                    if(!callMessageShown) {
                        numberDisplay.setText(getString(R.string.otp_call)+countryCode + "-" + contactNumber);
                        AppUtils.showToast(getActivity(), getString(R.string.verification_call_shortly));
                    }else{
                        callMessageShown = false;
                    }
				} else if (result.equalsIgnoreCase("blocked")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.msg_block_for_otp_request));
					// Unlike the other blocked case, this pops the back stack directly instead of
					// going through navigationHandler.
					getActivity().getSupportFragmentManager().popBackStack();
					
				} else if (result.equalsIgnoreCase("false")) {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.server_error));
					enableButtons();
				}
			} else {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_server_error),
						getString(R.string.server_error));
				enableButtons();
			}
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause, so SMS is read only while the fragment
	 * is in the foreground.
	 */
	public class SmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null
					&& "android.provider.Telephony.SMS_RECEIVED".equals(intent
							.getAction())) {
				Object[] objs = (Object[]) intent.getExtras().get("pdus");
				// Only the first PDU is parsed, so a message split into several parts contributes
				// just its first part.
				lastSms = SmsMessage.createFromPdu((byte[]) objs[0]);

				// The message is accepted when the sender address contains a fixed name or a fixed
				// digit string, or when the body contains that name.
				if ((lastSms.getDisplayOriginatingAddress().toString()
						.contains("Welnelin")
						|| lastSms.getDisplayOriginatingAddress().toString()
								.contains("59040") || lastSms.getMessageBody()
						.toString().contains("Welnelin"))) {

					// keep only the digits of the message, the code fills the four fields
					String msgBody = lastSms.getDisplayMessageBody()
							.replaceAll("[^+0-9]+", "").toString();

					// After stripping, only digits and '+' remain, and the first four of those
					// fill the fields; e.g. a body of "Welnelin code 4821" gives 4, 8, 2, 1. Each
					// setText fires digitWatcher, and the fourth one submits the code.
					if (msgBody.length() >= 4) {
						otpDigit1.setText(msgBody.charAt(0) + "");
						otpDigit2.setText(msgBody.charAt(1) + "");
						otpDigit3.setText(msgBody.charAt(2) + "");
						otpDigit4.setText(msgBody.charAt(3) + "");
					}

				}
			}
		}
	}

	/**
	 * Status 1 shows a connectivity dialog and status 2 a server error. Any other status with a
	 * non-null response completes registration; a null response shows nothing.
	 */
	private class SubscriptionResultListener
			implements
				GetUserDetailTask.ResultListener {
		@Override
		public void onResult(int status, String response) {

			AppLog.logDebug(5, "Server Detail", "Result:" + response);

			if (status == 1) {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));

			} else if (status == 2) {
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_server_error),
						getString(R.string.server_error));
			} else if (response != null) {
				// Registration is saved before the push id is sent and navigation is posted.
				AppSharedPreferences.saveRegistrationStatus(getActivity(), true);

				AppLog.logInfo(5, "EnterVerification", "registerForGCMService");

				registerGcm();
				AppLog.logInfo(5, "EnterVerification", "calling handler");
	    		Message message = new Message();
	    		Bundle data = new Bundle();
	    		// Any name other than SubscriptionFragment's sends NavigationHandler down its
	    		// completion branch; the TourActivity name is simply that marker.
	    		data.putString("next_fragment_name", TourActivity.class.getName());
	    		message.setData(data);
				navigationHandler.sendMessage(message);

				// Cancelling stops a later finish from requesting a call or touching buttons after
				// navigation.
				if (countDownTimer != null) {
					countDownTimer.cancel();

				}
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is built on each resume to pair with the unregister in onPause.
		smsReceiver = new SmsReceiver();
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		getActivity().registerReceiver(smsReceiver, filter);
		navigationHandler.releaseQueue();
	}

	@Override
	public void onPause() {
		super.onPause();	
		getActivity().unregisterReceiver(smsReceiver);
		navigationHandler.holdQueue();
	}
	
	/**
	 * Static, so it holds no fragment reference; deliverMessage receives the activity instead.
	 * Messages must carry next_fragment_name, or the lookup below throws.
	 */
	static class NavigationHandler extends QueuedHandler {
    	
    	@Override
		protected final void deliverMessage(FragmentActivity activity, Message message) {
    		FragmentManager manager = activity.getSupportFragmentManager();
    		manager.beginTransaction();

    		// A SubscriptionFragment name only pops the back stack. Every other name finishes
    		// verification: it registers the account, requests the latest app version, then routes
    		// by profile.
    		if (message.getData().getString("next_fragment_name").equalsIgnoreCase(SubscriptionFragment.class.getName())) {
    			AppLog.logDebug(5, "EnterVerification", "Going back to subscription fragment");
    			manager.popBackStack();
    		} else {
    		
				AppLog.logDebug(5, "EnterVerification", "verification complete");
				AccountUtils.registerAccount(activity);
				new GetAppVersionRequest(activity).requestLatestVersion();
				
				if (AppSharedPreferences.getProfileDetails(activity) != null) {
					// User already has a profile, continue to the tour
					Intent intent = new Intent(activity, TourActivity.class);
					// The tour is launched with just_subscribed set, and the current activity is
					// finished.
					intent.putExtra("just_subscribed", true);
					activity.startActivity(intent);
					activity.finish();
				} else {
					// User does not have a profile, go to profile edit screen
					AppSharedPreferences.saveProfileMandatory(activity, true);
					ProfileFragment nextFragment = new ProfileFragment();
					
					Bundle args = new Bundle();
					args.putBoolean("is_first_time", true);
					nextFragment.setArguments(args);
					// The verification entry is popped, then the container is replaced with
					// ProfileFragment, tagged MyProfile and flagged is_first_time.
					manager.popBackStack();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.replace(R.id.container, nextFragment, "MyProfile");
					transaction.commit();
				}
    		}
		}
    }
}
