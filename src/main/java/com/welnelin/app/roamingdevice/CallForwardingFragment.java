/*
 * Sets up call forwarding for a roaming device, checks with the server that it works, and then
 * moves to a result screen. If the arguments carry a USSD code, forwarding is first enabled
 * locally. Verification then starts after a 30-second timer or when the call-forwarding indicator
 * turns on. Without a code, verification starts at once. Verification posts the user and device
 * ids, runs a 120-second countdown and waits for a broadcast; the outcome itself is read from
 * shared preferences. The broadcast and the timeout both set verificationHandled, so only the
 * first of them queues a result. onResume also queues a success that is already recorded.
 * VerificationHandler delivers the result by replacing this fragment with RoamingStatusFragment or
 * CallForwardingFailedFragment. Timers, receivers, the telephony listener and the dialog are
 * released in onDetach.
 */
package com.welnelin.app.roamingdevice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.roaming.RoamingStatusFragment;
import com.welnelin.app.roaming.RoamingUnsubscriber;
import com.welnelin.app.roaming.RoamingUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallForwardingFragment extends Fragment {
    RelativeLayout layoutCallForwarding, layoutVerifyCallForwarding;
    TextView verificationMessage, activationText;
    LinearLayout layoutFailed;
    ImageView progressIndicator;
    TextView timerText;
    TextView simNumberText;
    LinearLayout layoutSimNumber;

    LinearLayout layoutInProgress;
    ImageView progressIndicatorSecondary;

    CountDownTimer forwardingTimer = null;//for 30 secs timer before verifying

    /**
     * When non-null, onCreateView enables forwarding locally and waits before verifying. When
     * null, verification starts immediately.
     */
    String ussd = null;

    CallForwardingStateListener callStateListener = null;

    /**
     * Converted to milliseconds when the timer is built: 120 * 1000 = 120000 ms, ticking every
     * 1000 ms.
     */
    private static long VERIFICATION_TIMEOUT_SECONDS = 120;
    /**
     * Counts indicator callbacks, so the first callback after registering can never start
     * verification. Only a later callback reporting "enabled" does.
     */
    private int callForwardingIndicatorCount = 0;
    private boolean leaveConfirmed = false;
    private VerificationReceiver verificationReceiver = new VerificationReceiver();
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    public VerificationHandler verificationHandler = new VerificationHandler();
    /**
     * Set true by testCallForwarding. While true, the pin animation uses the secondary indicator,
     * and neither the forwarding timer's finish nor the indicator listener can start a second
     * verification.
     */
    boolean testCallInProgress = false;
    CountDownTimer verificationTimer = null;
    /**
     * Set when verification could not start for lack of network. NetworkChangeReceiver clears it
     * and retries once the device is online again.
     */
    boolean retryOnNetworkRestore = false;
    private String deviceId = null;
    /**
     * Carries the outcome to VerificationHandler, because the queued Message is empty. The handler
     * reads this field at delivery time, so the last value set before delivery decides the next
     * screen.
     */
    private int verificationResult = 0;

    Dialog confirmDialog = null;
    /**
     * Reset at the start of each verification. The receiver and the timeout set it so that only
     * one of them reports a result.
     */
    private boolean verificationHandled = false;
    /**
     * Both running flags become true on each tick and false on finish, so a timer is cancelled
     * only once it has started ticking. verificationTimerRunning starts true, so an existing
     * verification timer counts as running before its first tick.
     */
    boolean forwardingTimerRunning = false;
    boolean verificationTimerRunning = true;
    private String simNumber = null;

    /**
     * Cycles three pin images by the seconds left modulo 3, for example 29 gives pin1, 28 gives
     * pin2 and 27 gives pin3. The primary indicator is used before verification and the secondary
     * one while the test call is in progress.
     */
    private void updatePinIndicator(long seconds) {
        if (!testCallInProgress) {
            if (seconds % 3 == 2) {
                progressIndicator.setImageResource(R.drawable.pin1);

            } else if (seconds % 3 == 1) {
                progressIndicator.setImageResource(R.drawable.pin2);
            } else if (seconds % 3 == 0) {
                progressIndicator.setImageResource(R.drawable.pin3);
            }
        } else {
            if(seconds % 3 == 2) {
                progressIndicatorSecondary.setImageResource(R.drawable.pin1);
            } else if (seconds % 3 == 1) {
                progressIndicatorSecondary.setImageResource(R.drawable.pin2);
            } else if (seconds % 3 == 0) {
                progressIndicatorSecondary.setImageResource(R.drawable.pin3);
            }
        }
    }

    /**
     * Asks RoamingUtils to dial the USSD code, then gives the network 30 seconds before the check
     * starts.
     */
    private void startLocalCallForwarding() {
        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "localCallForwarding");
        RoamingUtils.enableCallForwarding(getActivity(), ussd);
        startForwardingTimer(); //check local call forwarding is done or not
    }

    private void showVerificationFailed() {
        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "onVerificationFailed");
        // Only the field carries the result; the message is a bare trigger for the handler.
        verificationResult = VerificationHandler.VERIFICATION_FAILED;
        Message msg = new Message();
        verificationHandler.sendMessage(msg);
    }

    private void showVerificationSuccess() {
        verificationResult = VerificationHandler.VERIFICATION_SUCCESS;
        Message msg = new Message();
        verificationHandler.sendMessage(msg);
    }

    /**
     * Resets verificationHandled so that a new broadcast or timeout counts, and swaps to the
     * verification layout. When online, it starts the countdown and then the request. When
     * offline, it shows a dialog and marks a retry for when the network returns.
     */
    private void testCallForwarding() {
        verificationHandled = false;
        testCallInProgress = true;
        layoutCallForwarding.setVisibility(View.GONE);
        layoutVerifyCallForwarding.setVisibility(View.VISIBLE);
        AppLog.logDebug(5, "DeviceCallForwardingFragment", "calling testPhoneCallForwarding");
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The countdown starts before the request, so a request that never gets answered still
            // ends as a failure after 120 seconds.
            startVerificationTimer();
            try {
                JSONObject params = new JSONObject();
                // The server receives the user id as tnumber and the device id as
                // subscriberUserId.
                params.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
                params.put("subscriberUserId", deviceId);
                HttpPostTask.startPost(getActivity(), callForwardingTestListener, null, params, ApiEndpoints.verifyDeviceFwdingUrl);

            } catch (JSONException e) {
                AppLog.logWarning(Log.INFO, "DeviceCallForwardingFragment", e);
            }
        } else {
            AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "Internet not available");
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.internet_not_available));
            retryOnNetworkRestore = true;
        }
    }

    /**
     * Only logs the response. The actual outcome arrives later through the verification broadcast,
     * so a server error here does not end verification; the countdown still runs out to a failure.
     */
    PostResultListener callForwardingTestListener = new PostResultListener() {
        @Override
        public void onRequestComplete(boolean internalServerError, String result) {
            try {
                AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "result:" + result);
                if (internalServerError) {
                    AppLog.logError(Log.WARN, "DeviceCallForwardingFragment", "network error");
                    // verification network error
                } else if (result != null) {
                    if (result.equalsIgnoreCase("true")) {
                        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "Test call forwarding service called...");
                    }
                }
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, "DeviceCallForwardingFragment", e);
            }
        }
    };

    /**
     * Stops a running verification countdown, then counts down 30 * 1000 ms in 1-second steps. On
     * finish it starts verification unless the indicator listener already did.
     */
    public void startForwardingTimer() {//before verification starts

        if (verificationTimer != null && verificationTimerRunning) {
            verificationTimer.cancel();
            verificationTimer = null;
        }
        forwardingTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                forwardingTimerRunning = true;
                // Whole seconds left, for example 29500 ms becomes 29, which drives the pin
                // animation.
                long seconds = millisUntilFinished / 1000;
                AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "Call Forwarding time-00:" + seconds);
                updatePinIndicator(seconds);
            }

            @Override
            public void onFinish() {
                AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "callForwardingTimer finish");
                forwardingTimerRunning = false;
                if (!testCallInProgress) {
                    testCallForwarding();
                }
            }
        };
        forwardingTimer.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
            ((MainActivity) getActivity()).setCurrentFragment(this);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "DeviceCallForwardingFragment", e);
        }
        // The handler needs the activity before any result can be queued, because it uses that
        // activity's fragment manager when delivering.
        verificationHandler.attachActivity(getActivity());

        Bundle bundle = getArguments();

        // Arguments are optional; without them deviceId, ussd and simNumber stay null and
        // verification starts immediately.
        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            try {
                ussd = bundle.getString("ussd");
            } catch (Exception e) {
                AppLog.logWarning(Log.INFO, "DeviceCallForwardingFragment", e);
            }
            try {
                simNumber=bundle.getString("sim_number");

            } catch (Exception e) {
                AppLog.logWarning(Log.INFO, "DeviceCallForwardingFragment", e);
            }
            AppLog.logDebug(Log.INFO, "DeviceCallForwardingFragment", "deviceID:" + deviceId);
            AppLog.logDebug(Log.INFO, "DeviceCallForwardingFragment", "ussd:" + ussd);
            AppLog.logDebug(Log.INFO, "DeviceCallForwardingFragment", "Sim Number:" + simNumber);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_call_forwarding, container, false);

        layoutCallForwarding = (RelativeLayout) rootView.findViewById(R.id.layout_call_forwarding);
        layoutVerifyCallForwarding = (RelativeLayout) rootView.findViewById(R.id.layout_verify_call_forwarding);
        verificationMessage = (TextView) rootView.findViewById(R.id.text_verification_msg);
        activationText = (TextView) rootView.findViewById(R.id.call_forwarding_activation);
        layoutFailed = (LinearLayout) rootView.findViewById(R.id.layout_failed);
        progressIndicator = (ImageView) rootView.findViewById(R.id.progressIndicator);
        // The listener must exist before it is registered with TelephonyManager below and removed
        // again in onDetach.
        callStateListener = new CallForwardingStateListener();

        layoutInProgress = (LinearLayout)rootView.findViewById(R.id.layout_in_progress);
        progressIndicatorSecondary = (ImageView)rootView.findViewById(R.id.progressIndicator1);

        timerText = (TextView) rootView.findViewById(R.id.text_View_timer);
        // The countdown is drawn with the digital.TTF font from the app assets.
        Typeface timerFont = Typeface.createFromAsset(getActivity().getAssets(), "digital.TTF");
        timerText.setTypeface(timerFont);

        layoutSimNumber=(LinearLayout)rootView.findViewById(R.id.layoutSimNumber);

        // The SIM number row appears only when the arguments supplied a number.
        if(simNumber!=null){
            layoutSimNumber.setVisibility(View.VISIBLE);
            simNumberText =(TextView) rootView.findViewById(R.id.simNumber);
            simNumberText.setText(simNumber);
        }
        else{
            layoutSimNumber.setVisibility(View.GONE);
        }

        timerText = (TextView) rootView.findViewById(R.id.text_View_timer);

        try {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // Registration failures are logged, so the screen still works on the timer alone.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
        } catch (Exception e) {
            AppLog.logWarning(5, "DeviceCallForwardingFragment", e);
        }

        // Both receivers are registered before verification starts below, so a fast broadcast or a
        // network change is not missed. onDetach unregisters them.
        IntentFilter verificationIntentFilter = new IntentFilter("com.welnelin.app.ACTION_CALL_FORWARDING_VERIFICATION");
        getActivity().registerReceiver(verificationReceiver, verificationIntentFilter);
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkChangeReceiver, networkIntentFilter);

        // Local forwarding first when there is a USSD code, otherwise verification straight away.
        if (ussd != null) {
            startLocalCallForwarding();
        } else {
            testCallForwarding();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "on Detach");
        super.onDetach();
        // Timers are cancelled here because their callbacks touch this fragment's views.
        if (forwardingTimer != null && forwardingTimerRunning) {
            forwardingTimer.cancel();
        }
        if (verificationTimer != null && verificationTimerRunning) {
            verificationTimer.cancel();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (callStateListener != null) {
            // Stops indicator callbacks, which could otherwise start verification after the screen
            // has gone.
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        try {
            getActivity().unregisterReceiver(verificationReceiver);
        } catch (Exception ex) {
            AppLog.logWarning(Log.WARN, "DeviceCallForwardingFragment", ex);
        }
        // the verification receiver may already have unregistered itself
        try {
            getActivity().unregisterReceiver(networkChangeReceiver);
        } catch (Exception ex) {
            AppLog.logWarning(Log.WARN, "DeviceCallForwardingFragment", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with releaseQueue in onResume. Results queued by the timer or receiver in between
        // go through VerificationHandler, whose delivery commits a fragment transaction.
        verificationHandler.holdQueue();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "on Resume");
        super.onResume();
        verificationHandler.releaseQueue();
        // A success already stored in preferences is acted on at resume, unless the broadcast was
        // already handled and its result queued.
        if (!verificationHandled && AppSharedPreferences.isTestCallForwardingStatus(getActivity())) {
            showVerificationSuccess();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a bottom-anchored yes/no dialog that only its buttons can close. Yes unsubscribes from
     * roaming behind a progress dialog and pops this screen; No only dismisses. The dialog is kept
     * in confirmDialog so that onDetach can dismiss it.
     */
    public void showLeaveConfirmDialog() {
        try {
            confirmDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
            confirmDialog.setContentView(R.layout.dialog_yes_no);
            confirmDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.getWindow().setGravity(Gravity.BOTTOM);

            // The dialog is shown before its views are looked up; they exist once setContentView
            // has run.
            confirmDialog.show();

            TextView title = (TextView) confirmDialog.findViewById(R.id.textTitleContent);
            TextView message = (TextView) confirmDialog.findViewById(R.id.textMessageContent);

            final Button yes = (Button) confirmDialog.findViewById(R.id.buttonYes);
            final Button no = (Button) confirmDialog.findViewById(R.id.buttonNo);
            title.setText(getString(R.string.confirmation));
            message.setText(getString(R.string.on_back_warning_message));

            confirmDialog.setCancelable(false);

            // if yes button is clicked, close the custom dialog
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.please_wait));
                    leaveConfirmed = true;
                    RoamingUnsubscriber roamingUnsubscriber = new RoamingUnsubscriber(getActivity(), null);
                    roamingUnsubscriber.unsubscribe(progressDialog, true);
                    // Popping the back stack detaches this fragment, and onDetach then cancels the
                    // timers and receivers.
                    getActivity().getSupportFragmentManager().popBackStack();
                    confirmDialog.dismiss();
                }
            });
            // if no button is clicked, close the custom dialog
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

        } catch (Exception e) {
            AppLog.logWarning(5, "DeviceCallForwardingFragment", e);
        }
    }

    /**
     * Watches the call-forwarding indicator, so verification can start as soon as the network
     * reports that forwarding is on, without waiting for the 30-second timer.
     */
    class CallForwardingStateListener extends PhoneStateListener {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "onCellInfoChanged =");
        }

        @Override
        public void onCallForwardingIndicatorChanged(boolean enable) {
            AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "onCallForwardingIndicatorChanged  CFI =" + enable);
            // For example, a first callback of true only raises the count to 1. A later true with
            // no test running starts verification.
            if (enable && callForwardingIndicatorCount > 0 && !testCallInProgress) {
                AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "called from here");
                testCallForwarding();
            }
            callForwardingIndicatorCount++;

            super.onCallForwardingIndicatorChanged(enable);
        }
    }

    /**
     * Stops a running forwarding timer, then counts down 120000 ms in 1-second steps. Each tick
     * shows the whole seconds left (45500 ms shows 45) and advances the pin animation.
     */
    public void startVerificationTimer() {
        if (forwardingTimer != null && forwardingTimerRunning) {
            forwardingTimer.cancel();
            forwardingTimer = null;
        }
        verificationTimer = new CountDownTimer(VERIFICATION_TIMEOUT_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                verificationTimerRunning = true;
                long seconds = millisUntilFinished / 1000;
                timerText.setText(seconds + "");
                updatePinIndicator(seconds);
            }

            @Override
            public void onFinish() {
                verificationTimerRunning = false;
                timerText.setText("0");
                // A timeout counts as a failed verification unless a result was already handled.
                if (!verificationHandled) {
                    verificationHandled = true;
                    showVerificationFailed();
                }
            }
        };
        verificationTimer.start();
    }

    /**
     * Acts on the first verification broadcast only. The outcome is read from shared preferences
     * rather than from the intent, and an analytics event records success or failure.
     */
    class VerificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "CallForwardingVerificationListener on Receive");
            if (!verificationHandled) {
                verificationHandled = true;
                // Unregistering here means later broadcasts are ignored.
                getActivity().unregisterReceiver(verificationReceiver);
                if (AppSharedPreferences.isTestCallForwardingStatus(getActivity())) {
                    showVerificationSuccess();

                    Map<String, String> analyticsParams = new HashMap<>();
                    analyticsParams.put("Action", "Call forwarding");
                    analyticsParams.put("Status", "Success");
                    AnalyticsTracker.logEvent("Device Roaming", analyticsParams);
                } else {
                    showVerificationFailed();

                    Map<String, String> analyticsParams = new HashMap<>();
                    analyticsParams.put("Action", "Call forwarding");
                    analyticsParams.put("Status", "Failed");
                    AnalyticsTracker.logEvent("Device Roaming", analyticsParams);
                }
            }
        }
    }

    /**
     * Turns verificationResult into the next screen. A failure passes the device id on so the
     * retry keeps the same device, and a success passes empty arguments.
     */
    private class VerificationHandler extends QueuedHandler {
        static final int VERIFICATION_SUCCESS = 1;
        static final int VERIFICATION_FAILED = 2;

        @Override
        protected final void deliverMessage(FragmentActivity activity, Message msg) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            switch (verificationResult) {
                case VERIFICATION_FAILED:
                    AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "VerificationHandler------VERIFICATION_FAILED");
                    fragment = new CallForwardingFailedFragment();
                    args.putString("deviceId", deviceId);
                    break;
                case VERIFICATION_SUCCESS:
                    AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "VERIFICATION_SUCCESS");
                    fragment = new RoamingStatusFragment();
                    break;
            }
            fragment.setArguments(args);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);
            // The pending pop removes the entry that showed this screen, so the result screen
            // replaces it in the back stack instead of stacking on top.
            fragmentManager.popBackStack();
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Retries verification once, and only when the earlier attempt was skipped for lack of network
     * and the device is now online.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "InternalNetworkChangeReceiver onReceive");
            try {
                if (AppUtils.isNetworkAvailable(context)) {
                    AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "online");
                    if (retryOnNetworkRestore) {
                        AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "previous verification failed due to network error so reverifying");
                        retryOnNetworkRestore = false;
                        testCallForwarding();
                    }
                } else {
                    AppLog.logDebug(Log.WARN, "DeviceCallForwardingFragment", "offline");
                }
            } catch (Exception ex) {
                AppLog.logError(Log.WARN, "DeviceCallForwardingFragment", ex.getMessage());
            }
        }
    }
}
