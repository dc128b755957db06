/*
 * Shows a temporary call-forwarding failure screen with the stored DID number and a verify button.
 * With a network connection, verify swaps in CallForwardingFragment; without one it shows a
 * dialog. A missing DID or a "com.welnelin.app.ROAMING_UNSUBSRCIBE" broadcast sends a message to
 * FragmentSwitchHandler, which replaces this screen with CallForwardingFailedFragment. That
 * handler, a QueuedHandler, gets holdQueue in onPause and releaseQueue in onResume. Unless the
 * "show warning" argument is true, timeLeftView stays hidden until a 30-second countdown ends. The
 * receiver is registered in onCreateView and unregistered, with the timer cancelled, in onDetach.
 */
package com.welnelin.app.roaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;

public class CallForwardingFailedTempFragment extends Fragment implements View.OnClickListener {

    Button verifyButton;
    TextView didNumberView;
    TextView operatorNoteView;

    TextView timeLeftView;

    private CountDownTimer countDownTimer = null;
    private UnsubscribeReceiver unsubscribeReceiver = new UnsubscribeReceiver();
    private FragmentSwitchHandler handler = new FragmentSwitchHandler();


    /**
     * Cancels any earlier timer so repeated calls never leave two running. Ticks every second only
     * to log; e.g. 29400 ms left logs "time 29 secs" because the division truncates. After 30 s,
     * onFinish reveals timeLeftView and clears the field so a later cancel skips it.
     */
    public void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                AppLog.logDebug(Log.INFO, "CallForwardingFailedTemp", "time " + millisUntilFinished / 1000 + " secs");
            }

            public void onFinish() {
                timeLeftView.setVisibility(View.VISIBLE);
                countDownTimer = null;
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == verifyButton.getId()) {

            // Without a network the retry would be pointless, so the user gets a connectivity
            // dialog and stays on this screen.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                Fragment fragment = new CallForwardingFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, fragment);

                // Same pattern as the other transitions: the queued pop drops the current back
                // stack entry before the replace is added.
                fragmentManager.popBackStack();

                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_connectivity_issue), getActivity().getString(R.string.internet_not_available));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "CallForwardingFailedTemp", e);
        }

        // The handler gets the activity in onCreate, before onCreateView can send it a message.
        handler.attachActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.call_forwarding_failed_temp, container, false);

        didNumberView = (TextView) view.findViewById(R.id.didNumber);
        String didNumber = AppSharedPreferences.getDidNumber(getActivity());
        if (didNumber != null) {
            didNumberView.setText(didNumber);
        } else {
            // With no stored DID there is nothing to show, so the handler is asked to move to the
            // permanent failure screen.
            handler.sendMessage(new Message());
        }

        timeLeftView = (TextView) view.findViewById(R.id.timeLeftView);

        operatorNoteView = (TextView) view.findViewById(R.id.note_check_gsm_operator);

        // getArguments is assumed non-null. A true "show warning" shows the note at once with no
        // countdown, and a missing key counts as false.
        if (getArguments().getBoolean("show warning", false)) {
            timeLeftView.setVisibility(View.VISIBLE);
        } else {
            timeLeftView.setVisibility(View.GONE);
            startCountdown();
        }

        verifyButton = (Button) view.findViewById(R.id.verify_call_forwarding);
        verifyButton.setOnClickListener(this);


        IntentFilter intentFilter = new IntentFilter("com.welnelin.app.ROAMING_UNSUBSRCIBE");
        // The receiver lives in the fragment, so every broadcast with this action triggers the
        // same screen switch.
        getActivity().registerReceiver(unsubscribeReceiver, intentFilter);


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here keeps onFinish from touching timeLeftView after the fragment has left
        // its activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        getActivity().unregisterReceiver(unsubscribeReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.releaseQueue();
    }

    /**
     * Every message, whatever its contents, leads to the same switch to
     * CallForwardingFailedFragment. The activity argument is ignored and the fragment's own
     * activity is read instead.
     */
    private class FragmentSwitchHandler extends QueuedHandler {

        @Override
        protected final void deliverMessage(FragmentActivity activity, Message message) {
            Fragment fragment = new CallForwardingFailedFragment();

            FragmentManager fragmentManager = CallForwardingFailedTempFragment.this.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);

            fragmentManager.popBackStack();

            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    class UnsubscribeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendMessage(new Message());
        }
    }
}
