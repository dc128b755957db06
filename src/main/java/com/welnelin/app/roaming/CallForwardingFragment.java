/*
 * Turns on call forwarding to the stored number, then asks the server to check it, and moves to a
 * result fragment. onCreate loads the stored numbers and the failure count. onCreateView registers
 * a phone-state listener and two broadcast receivers, then either activates forwarding on the
 * device (failure count 0) or goes straight to verification. Verification starts from a later
 * forwarding-indicator event or when the 30-second forwarding timer ends. Its outcome comes from
 * the result broadcast, the saved status on resume, the 120-second timeout, or a server
 * "UNSUBSCRIBE". Each outcome sets nextStep and posts to stepHandler, which swaps in the next
 * fragment; verificationHandled keeps the broadcast, resume and timeout paths from handling one
 * verification twice.
 */
package com.welnelin.app.roaming;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Activates call forwarding locally on the first attempt, then asks the server to verify it
    and waits for the verification broadcast. When the verify timer runs out the verification
    counts as failed.
*/

public class CallForwardingFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(5, TAG, "on Resume");
        super.onResume();
        // Paired with holdQueue in onPause; all step messages from timers, receivers and the
        // server callback go through this handler.
        stepHandler.releaseQueue();
        // A forwarding status already saved while the fragment was paused counts as success, even
        // if no verification broadcast arrived, unless a result was already handled and queued.
        if (!verificationHandled && AppSharedPreferences.isTestCallForwardingStatus(getActivity())) {
            handleVerificationSuccess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stepHandler.holdQueue();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.logDebug(5, TAG, "onAttach");
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes every menu item while this screen is shown.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(5, TAG, "on Detach");
        super.onDetach();

        // Each timer is cancelled only while its running flag is set; the flags are set in onTick
        // and cleared in onFinish.
        if (callForwardingTimer != null && forwardingTimerRunning) {
            callForwardingTimer.cancel();
        }

        if (verifyTimer != null && verifyTimerRunning) {
            verifyTimer.cancel();
        }

        if (backDialog != null) {
            if (backDialog.isShowing()) {
                backDialog.dismiss();
            }
        }

        // LISTEN_NONE stops the callbacks that onCreateView asked for with this listener.
        if (phoneStateListener != null) {
            ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Unregisters both receivers from onCreateView; any exception is only logged.
        try {
            getActivity().unregisterReceiver(verificationReceiver);
            getActivity().unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    private static final String TAG = "CallForwardingFragment";
    /**
     * Verify timer length, multiplied by 1000 in startVerifyTimer, giving 120000 ms.
     */
    private static long verifyTimeoutSeconds = 120;


    RelativeLayout forwardingLayout;
    RelativeLayout verifyLayout;
    TextView verificationMsg, activationText;
    LinearLayout failedLayout;
    ImageView progressIndicator;
    TextView timerText;
    LinearLayout inProgressLayout;
    ImageView inProgressIndicator;

    CountDownTimer callForwardingTimer = null;
    String localNumber = null;
    CallForwardingListener phoneStateListener = null;
    /**
     * Counts forwarding-indicator callbacks; verification is started only from the second one on.
     */
    private int indicatorChangeCount = 0;
    private VerificationResultReceiver verificationReceiver = new VerificationResultReceiver();
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    /**
     * Carries all step changes; StepHandler.deliverMessage reads nextStep, not the message
     * contents.
     */
    public StepHandler stepHandler = new StepHandler();
    /**
     * Set by startVerification; blocks a second start from the indicator or the forwarding timer,
     * and picks which image the pin animation updates.
     */
    boolean verifying = false;
    CountDownTimer verifyTimer = null;
    /**
     * Set when verification found no network; NetworkChangeReceiver then starts it again once.
     */
    boolean retryOnNetwork = false;
    private String did = null;
    /**
     * nextStep: 1 success, 2 failed, 3 unsubscribed, read when the message is delivered.
     * failedCount is loaded from preferences and grows by one per failure.
     */
    private int nextStep = 0, failedCount = 0;
    Dialog backDialog = null;
    /**
     * Reset to false each time verification starts; set by the first outcome so later outcomes for
     * the same verification are ignored.
     */
    private boolean verificationHandled = false;
    boolean forwardingTimerRunning = false;
    /**
     * Starts true, unlike forwardingTimerRunning.
     */
    boolean verifyTimerRunning = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_forwarding, container, false);
        forwardingLayout = (RelativeLayout) view.findViewById(R.id.layout_call_forwarding);
        verifyLayout = (RelativeLayout) view.findViewById(R.id.layout_verify_call_forwarding);
        verificationMsg = (TextView) view.findViewById(R.id.text_verification_msg);
        activationText = (TextView) view.findViewById(R.id.call_forwarding_activation);
        failedLayout = (LinearLayout) view.findViewById(R.id.layout_failed);
        progressIndicator = (ImageView) view.findViewById(R.id.progressIndicator);
        phoneStateListener = new CallForwardingListener();
        inProgressLayout = (LinearLayout) view.findViewById(R.id.layout_in_progress);
        inProgressIndicator = (ImageView) view.findViewById(R.id.progressIndicator1);
        timerText = (TextView) view.findViewById(R.id.text_View_timer);

        // Loads the "digital.TTF" font from assets for the countdown text.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "digital.TTF");
        timerText.setTypeface(type);


        // If this listen fails, only the 30-second forwarding timer can start verification.
        try {
            ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }

        // Receives the verification result broadcast handled by VerificationResultReceiver.
        IntentFilter filter = new IntentFilter("com.welnelin.app.ACTION_CALL_FORWARDING_VERIFICATION");
        getActivity().registerReceiver(verificationReceiver, filter);

        // Connectivity changes let a verification blocked by no network be retried.
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, netFilter);

        // The failure count is stored across fragment instances; after any failure, device
        // activation is skipped and verification starts at once.
        if (failedCount == 0) {
            activateLocally();
        } else {
            startVerification();
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A host that is not MainActivity throws here; the exception is logged and the drawer
            // setting is left unchanged.
            MainActivity activity = (MainActivity) getActivity();
            activity.setDrawerEnabled(false);
            activity.setCurrentFragment(this);
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }

        // The attached activity is what deliverMessage gets for its fragment transactions.
        stepHandler.attachActivity(getActivity());

        localNumber = AppSharedPreferences.getUssdNumber(getActivity());
        did = AppSharedPreferences.getDidNumber(getActivity());
        // Decides in onCreateView between activating forwarding and verifying directly.
        failedCount = AppSharedPreferences.getVerificationFailedCount(getActivity());
    }

    private void activateLocally() {
        AppLog.logDebug(5, TAG, "localCallForwarding");
        // The 30-second timer that follows starts verification at its end if the indicator
        // callback has not already.
        RoamingUtils.enableCallForwarding(getActivity(), localNumber);
        startForwardingTimer();

        Map<String, String> event = new HashMap<>();
        event.put("Action", "Call forwarding");
        AnalyticsTracker.logEvent("Roaming", event);
    }

    /**
     * The broadcast's extras are not read; the outcome comes from the stored test forwarding
     * status. Only the first broadcast after verification starts counts, because
     * verificationHandled is set here and cleared in startVerification.
     */
    class VerificationResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.logDebug(5, TAG, "on Receive");

            if (!verificationHandled) {
                verificationHandled = true;

                if (AppSharedPreferences.isTestCallForwardingStatus(getActivity())) {
                    handleVerificationSuccess();
                    Map<String, String> event = new HashMap<>();
                    event.put("Action", "Verification Success");
                    AnalyticsTracker.logEvent("Roaming", event);
                } else {
                    handleVerificationFailed();
                    Map<String, String> event = new HashMap<>();
                    event.put("Action", "Verification Failed");
                    AnalyticsTracker.logEvent("Roaming", event);
                }
            }
        }
    }

    /**
     * Persists the new count so a later instance of this fragment skips device activation.
     * Example: first failure 0 to 1, then StepHandler passes "show warning" false; second failure
     * 1 to 2, passes true.
     */
    private void handleVerificationFailed() {
        AppLog.logDebug(5, TAG, "onVerificationFailed");
        failedCount++;
        AppSharedPreferences.saveVerificationFailedCount(getActivity(), failedCount);

        nextStep = 2;
        stepHandler.sendMessage(new Message());

        Map<String, String> event = new HashMap<>();
        event.put("Failed Count", String.valueOf(failedCount));
        AnalyticsTracker.logEvent("Roaming", event);
    }

    private void handleVerificationSuccess() {
        // Set here too, because onResume calls this without the broadcast; later broadcasts and
        // the timeout then do nothing.
        verificationHandled = true;
        nextStep = 1;
        stepHandler.sendMessage(new Message());
    }

    class CallForwardingListener extends PhoneStateListener {

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            AppLog.logDebug(5, TAG, "onCellInfoChanged =");

        }

        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            AppLog.logDebug(5, TAG, "onCallForwardingIndicatorChanged  CFI =" + cfi);

            // The first indicator event is ignored; a later enabled event starts verification.
            if (cfi && indicatorChangeCount > 0 && !verifying) {
                AppLog.logDebug(5, TAG, "called from here");
                startVerification();
            }
            // Counted after the check, so the first callback, which Android sends with the current
            // state when listening begins, sees 0 and never starts verification.
            indicatorChangeCount++;

            super.onCallForwardingIndicatorChanged(cfi);
        }
    }


    /**
     * Switches to the verify layout and resets the outcome flags. When online, it starts the
     * verify timer, which also cancels the forwarding timer, before any request, so the timeout
     * runs even when no request is sent. The request goes out only if a DID is stored and the test
     * forwarding status is not already true. When offline, it shows a dialog and leaves the retry
     * to NetworkChangeReceiver.
     */
    private void startVerification() {
        AppLog.logInfo(5, TAG, "verifyPhoneCallForwarding");
        forwardingLayout.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.VISIBLE);
        verificationHandled = false;
        verifying = true;

        if (AppUtils.isNetworkAvailable(getActivity())) {

            Map<String, String> event = new HashMap<>();
            event.put("Action", "Verifying");
            AnalyticsTracker.logEvent("Roaming", event);

            startVerifyTimer();

            // The check reads the stored DID again, while the request sends the did field loaded
            // in onCreate.
            if (AppSharedPreferences.getDidNumber(getContext()) != null) {
                if (!AppSharedPreferences.isTestCallForwardingStatus(getActivity())) {
                    try {
                        JSONObject sendObj = new JSONObject();
                        sendObj.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
                        sendObj.put("did", did);
                        HttpPostTask.startPost(getActivity(), verificationCallback, null, sendObj,
                                ApiEndpoints.validateFwdingUrl);

                    } catch (JSONException je) {
                        AppLog.logWarning(4, TAG, je);
                    }
                }
            }
        } else {
            AppLog.logDebug(5, TAG, "Internet not available");
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue),
                    getString(R.string.internet_not_available));
            retryOnNetwork = true;
        }
    }

    // Handles the server's answer to the verification request.
    HttpPostTask.PostResultListener verificationCallback = new HttpPostTask.PostResultListener() {
        @Override
        public void onRequestComplete(boolean isNetworkError, String result) {
            try {
                AppLog.logDebug(5, TAG, "result:" + result);

                if (isNetworkError) {
                    AppLog.logError(5, TAG, "network error");
                } else if (result != null) {

                    if (result.equalsIgnoreCase("true")) {
                        AppLog.logDebug(5, TAG, "Test call forwarding service called...");
                    } else if (result.equalsIgnoreCase("UNSUBSCRIBE")) {
                        nextStep = 3;
                        stepHandler.sendMessage(new Message());
                    }
                }
            } catch (Exception e) {
                AppLog.logWarning(5, TAG, e);
            }
        }
    };


    /**
     * Cancels a running verify timer first, so only one timer drives the pin animation. Runs 30000
     * ms in 1000 ms ticks.
     */
    public void startForwardingTimer() {
        if (verifyTimer != null) {
            if (verifyTimerRunning) {
                verifyTimer.cancel();
                verifyTimer = null;
            }
        }

        callForwardingTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                forwardingTimerRunning = true;
                // Whole seconds left, rounded down; for example 29990 ms gives 29.
                long forwardingTime = millisUntilFinished / 1000;

                AppLog.logDebug(5, TAG, "Call Forwarding time-00:" + forwardingTime);
                showPinAnimation(forwardingTime);

            }

            @Override
            public void onFinish() {
                AppLog.logDebug(5, TAG, "callForwardingTimer finish");
                forwardingTimerRunning = false;
                if (!verifying) {
                    // Skipped when the indicator callback already began verification during these
                    // 30 seconds.
                    startVerification();
                }
            }
        };
        callForwardingTimer.start();
    }


    /**
     * Builds a full-width dialog at the bottom of the screen that cannot be dismissed by back or
     * outside touches, so only its buttons close it. Yes logs the event, unsubscribes through
     * RoamingUnsubscriber with a progress dialog, pops the back stack and closes the dialog. No
     * only closes it. It is kept in backDialog so onDetach can dismiss it.
     */
    public void showBackWarningDialog() {

        try {
            final Button yesButton, noButton;
            TextView title, message;
            backDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
            backDialog.setContentView(R.layout.dialog_yes_no);
            backDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            backDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            backDialog.getWindow().setGravity(Gravity.BOTTOM);
            backDialog.show();

            title = (TextView) backDialog.findViewById(R.id.textTitleContent);
            message = (TextView) backDialog.findViewById(R.id.textMessageContent);
            yesButton = (Button) backDialog.findViewById(R.id.buttonYes);
            noButton = (Button) backDialog.findViewById(R.id.buttonNo);

            title.setText(getString(R.string.confirmation));
            message.setText(getString(R.string.on_back_warning_message));
            backDialog.setCancelable(false);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> event = new HashMap<>();
                    event.put("Action", "Back pressed");
                    AnalyticsTracker.logEvent("Roaming", event);
                    try {
                        ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.please_wait));
                        (new RoamingUnsubscriber(getActivity(), null)).unsubscribe(progressDialog, true);
                        // Pops right after starting the unsubscribe call; any exception in these
                        // steps is logged and the dialog is still dismissed.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        AppLog.logWarning(4, TAG, e);
                    }

                    backDialog.dismiss();

                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backDialog.dismiss();
                }
            });
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }


    /**
     * Reacts to every connectivity change, but only restarts verification when the last attempt
     * stopped for lack of network.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.logDebug(5, TAG, "InternalNetworkChangeReceiver onReceive");
            try {
                if (AppUtils.isNetworkAvailable(context)) {
                    AppLog.logDebug(5, TAG, "online");
                    if (retryOnNetwork) {
                        AppLog.logInfo(5, TAG, "previous verification failed due to network error so reverifying");
                        // Cleared before restarting, so a further offline result sets it again
                        // instead of looping.
                        retryOnNetwork = false;
                        startVerification();
                    }
                } else {
                    AppLog.logDebug(5, TAG, "offline");
                }
            } catch (Exception e) {
                AppLog.logError(5, TAG, e.getMessage());
            }
        }
    }

    /**
     * Cancels a running forwarding timer, then counts down verifyTimeoutSeconds, showing the
     * seconds left and animating the pin. Its end is treated as a failed verification.
     */
    public void startVerifyTimer() {

        if (callForwardingTimer != null) {
            if (forwardingTimerRunning) {
                callForwardingTimer.cancel();
                callForwardingTimer = null;
            }
        }

        verifyTimer = new CountDownTimer(verifyTimeoutSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                verifyTimerRunning = true;
                // For example 119500 ms left shows "119".
                long seconds = millisUntilFinished / 1000L;
                timerText.setText("" + seconds);
                showPinAnimation(seconds);
            }

            @Override
            public void onFinish() {
                verifyTimerRunning = false;
                timerText.setText("0");
                // Running out of time counts as a failed verification unless a result was already handled.
                if (!verificationHandled) {
                    verificationHandled = true;
                    handleVerificationFailed();
                }
            }
        };
        verifyTimer.start();
    }

    /**
     * Builds the fragment for nextStep, replaces the container with it, pops the top back-stack
     * entry and adds this transaction as a new entry.
     */
    private class StepHandler extends QueuedHandler {

        @Override
        protected final void deliverMessage(FragmentActivity activity, Message msg) {
            Fragment nextFragment = null;
            Bundle fragmentData = new Bundle();

            switch (nextStep) {
                case 1:
                    AppLog.logDebug(5, TAG, "VERIFICATION_SUCCESS");
                    nextFragment = new RoamingStatusFragment();
                    break;
                case 2:
                    AppLog.logDebug(5, TAG, "VERIFICATION_FAILED");
                    nextFragment = new CallForwardingFailedTempFragment();
                    // With failedCount 1 the warning is off; from 2 upward it is on, since
                    // handleVerificationFailed increments the count before posting.
                    if (failedCount < 2) {
                        fragmentData.putBoolean("show warning", false);
                    } else {
                        fragmentData.putBoolean("show warning", true);
                    }
                    break;
                case 3:
                    AppLog.logDebug(5, TAG, "Roaming unsubscribed");
                    nextFragment = new CallForwardingFailedFragment();
                    break;
            }

            // The Bundle is empty except for step 2, where it holds the warning flag.
            nextFragment.setArguments(fragmentData);
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, nextFragment);
            fm.popBackStack();
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Cycles three pin images by seconds mod 3: 29 gives pin1, 28 gives pin2, 27 gives pin3, then
     * it repeats. Before verification it updates the forwarding screen's image, and afterwards the
     * verify screen's.
     */
    private void showPinAnimation(long seconds) {
        if (!verifying) {
            if (seconds % 3 == 2) {
                progressIndicator.setImageResource(R.drawable.pin1);
            } else if (seconds % 3 == 1) {
                progressIndicator.setImageResource(R.drawable.pin2);
            } else if (seconds % 3 == 0) {
                progressIndicator.setImageResource(R.drawable.pin3);
            }
        } else {
            if (seconds % 3 == 2) {
                inProgressIndicator.setImageResource(R.drawable.pin1);
            } else if (seconds % 3 == 1) {
                inProgressIndicator.setImageResource(R.drawable.pin2);
            } else if (seconds % 3 == 0) {
                inProgressIndicator.setImageResource(R.drawable.pin3);
            }
        }
    }
}
