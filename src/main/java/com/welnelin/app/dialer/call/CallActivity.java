/*
 * Runs the full-screen screen for one SIP call, either placing an outgoing call when the intent
 * carries a number or showing an answer control for an incoming one. Call state reaches the screen
 * as Handler messages on the static currentCallHandler: a state change carries a CallInfo, and a
 * one-second timer sends ticks. updateCallState turns each state into a ringing, dialing,
 * connected or disconnected view and fills a CallRecord along the way. onCallDisconnected saves
 * that record, releases the wake lock and audio mode, and finishes the activity only when the end
 * was expected. Static fields hold the live call and its last info, so they outlast this activity.
 */
package com.welnelin.app.dialer.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppRateReminder;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.dialer.history.CallHistoryUtils;
import com.welnelin.app.dialer.history.CallRecord;
import com.welnelin.app.dialer.sip.SipCall;
import com.welnelin.app.service.RegisterService;
import com.welnelin.app.subscription.SubscriptionActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Activity to handle calls.
 */

public class CallActivity extends FragmentActivity implements Handler.Callback {

    static String TAG = "CallActivity";
    /**
     * Shared target for call events and timer ticks; set in onCreate and cleared in stopTimer, so
     * ticks queued after the call ends have no target.
     */
    public static Handler currentCallHandler;
    public static String EXTRA_CONTACT_NUMBER = "contactNumber";
    private static boolean inBackground = false; // true if the UI of this activity is in the background
    /**
     * True while the call is ringing or dialing and false once confirmed or ended; onPause and
     * onResume use it to show or drop the notification only during that phase.
     */
    private static boolean callInProgress = false;
    /**
     * The one live call for the whole app; startCall refuses to open a second call screen while
     * this is non-null.
     */
    public static SipCall currentCall = null;
    /**
     * Last CallInfo seen, reused for notifications and read when the screen is rebuilt with no
     * live call.
     */
    private static CallInfo currentCallInfo;
    /**
     * Dispatches to handleMessage on the thread that created the activity, so timer ticks from the
     * Timer thread touch views only here.
     */
    private final Handler handler = new Handler(this);
    TextView peerNameView, contactNumberView, callStateView;
    ImageView userIconView;
    TextView muteLabel, micLabel, contactLabel, dialpadLabel, holdLabel;
    LinearLayout answerContainer;
    ImageView micIcon, holdIcon, muteIcon;
    LinearLayout muteContainer, holdContainer;
    View lineDivider;
    TextView countryNameView;
    WelneLinApplication app;
    private CallRecord callRecord = null;
    private int callType;
    private String peerNumber = null;
    private EditText dtmfDigitsView;
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager;
    /**
     * Wake lock level used for both outgoing and answered calls; keeps this default if the
     * reflective lookup in onCreate throws.
     */
    private int wakeLockFlag = 32;
    /**
     * Seconds since the call was confirmed, incremented on the timer thread and read on the UI
     * thread.
     */
    private int durationSeconds = 0;
    private Timer timer;
    private String notificationTitle = "";
    RelativeLayout voiceOptionsLayout = null;
    /**
     * Set after a local hangup so a later DISCONNECTED state update does not run
     * onCallDisconnected a second time and save the call twice.
     */
    private boolean userHungUp = false;
    private Ringer ringtonePlayer;
    String callId = null;
    private String remoteName;
    /**
     * Audio mode saved before switching to in-call mode; stays -1 if the call never reached the
     * confirmed state.
     */
    private int previousAudioMode = -1;
    private boolean isPing = false;
    private CallOptions callOptions;
    private PhoneStateListener phoneStateMonitor;
    /**
     * Decides whether onCallDisconnected finishes the activity and whether onDestroy must hang up
     * the call itself.
     */
    private boolean callEndedProperly = false;
    /**
     * Remote user part from the SIP URI with the GSM and PING markers removed; also the number
     * shown and stored.
     */
    String remoteNumber = null;
    /**
     * State label shown under the name, set by the incoming, dialing, confirmed and disconnected
     * handlers and written out at the end of updateCallState.
     */
    String statusText = "";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the call screen unless the user is not registered, in which case the subscription
     * screen replaces the whole task. A number extra means an outgoing call, which is placed here;
     * no number means an incoming call already held in currentCall. The initial state is then
     * drawn from currentCall, or from the last saved info when there is none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppSharedPreferences.isRegistered(this)) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // Window features must be requested before setContentView adds content, which is why
            // this comes first.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

            try {
                // The lookup result is an int constant read by reflection; any failure leaves
                // wakeLockFlag at its field default.
                wakeLockFlag = android.os.PowerManager.class.getClass()
                        .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch (Throwable ignored) {
            }

            try {
                getActionBar().hide();
            } catch (Exception ex) {
                AppLog.logWarning(5, TAG, ex);
            }

            setContentView(R.layout.activity_call);

            app = (WelneLinApplication) getApplicationContext();
            ringtonePlayer = new Ringer(this);
            callOptions = new CallOptions(this);

            dtmfDigitsView = (EditText) findViewById(R.id.dtmfDigits);
            peerNameView = (TextView) findViewById(R.id.textViewPeer);
            contactNumberView = (TextView) findViewById(R.id.textViewContact);
            callStateView = (TextView) findViewById(R.id.textViewCallState);
            userIconView = (ImageView) findViewById(R.id.userIcon);
            lineDivider = (View) findViewById(R.id.lineDivider);
            muteLabel = (TextView) findViewById(R.id.muteTextView);
            micLabel = (TextView) findViewById(R.id.micTextView);
            dialpadLabel = (TextView) findViewById(R.id.dialpadTextView);
            holdLabel = (TextView) findViewById(R.id.holdTextView);
            contactLabel = (TextView) findViewById(R.id.contactTextView);
            answerContainer = (LinearLayout) findViewById(R.id.callAnswerContainer);
            micIcon = (ImageView) findViewById(R.id.mic);
            holdIcon = (ImageView) findViewById(R.id.hold);
            muteIcon = (ImageView) findViewById(R.id.mute);
            holdContainer = (LinearLayout) findViewById(R.id.holdLayout);
            muteContainer = (LinearLayout) findViewById(R.id.muteLayout);
            voiceOptionsLayout = (RelativeLayout) findViewById(R.id.voiceOptions);
            countryNameView = (TextView) findViewById(R.id.countryName);

            // A missing extras bundle throws here and is only logged, leaving peerNumber null so
            // the screen falls into the incoming-call branch.
            try {

                peerNumber = getIntent().getExtras().getString(EXTRA_CONTACT_NUMBER);
                callType = getIntent().getExtras().getInt("call_type");
            } catch (Exception ex) {
                AppLog.logWarning(5, TAG, ex);
            }

            if (peerNumber != null) {
                if (peerNumber.contains("PING"))
                    isPing = true;

                voiceOptionsLayout.setVisibility(View.VISIBLE);
                // Normalized before dialing, so the number passed to placeCall and showUserImage
                // may differ from the raw extra.
                peerNumber = CallUtils.normalizeNumber(peerNumber);

                // Without an initialized SIP layer there is no account to dial from, so the screen
                // closes before placing the call.
                if (!app.isInitialized()) {
                    finish();
                    return;
                }

                CallUtils.placeCall(this, app.getAccount(), peerNumber);
                showUserImage(peerNumber);
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(wakeLockFlag, getLocalClassName());
                // The lock is acquired only once; a lock already held is left as is.
                if (wakeLock != null && !wakeLock.isHeld())
                    wakeLock.acquire();

            } else {
                // Incoming call: the answer button is shown and the in-call controls stay hidden
                // until the call is answered.
                answerContainer.setVisibility(View.VISIBLE);
                voiceOptionsLayout.setVisibility(View.GONE);
            }

            callRecord = new CallRecord();

            // Published before reading state so call events arriving from now on reach this
            // instance.
            currentCallHandler = handler;

            if (currentCall != null) {
                AppLog.logDebug(5, TAG, "call not null");
                try {
                    // getInfo can throw from the native layer; the screen then keeps its layout
                    // defaults.
                    currentCallInfo = currentCall.getInfo();
                    updateCallState(currentCallInfo);
                } catch (Exception ex) {
                    AppLog.logWarning(5, TAG, ex);
                }
            } else {
                AppLog.logDebug(5, TAG, "call null");
                // With no live call, a null saved info renders the disconnected view and returns
                // early in updateCallState.
                updateCallState(currentCallInfo);
            }

            // remoteNumber is filled only when updateCallState got a non-null CallInfo; otherwise
            // this receives null.
            setCountryName(remoteNumber);

            TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            phoneStateMonitor = new PhoneStateMonitor(this);
            // Registers for device call-state changes; onDestroy unregisters it with LISTEN_NONE.
            mgr.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);

            callEndedProperly = false;
            // Marked as not yet ended so onDestroy still hangs up if the screen is closed
            // mid-call.
            requestAudioFocus2();
        }
    }

    /**
     * Focus changes are only logged; the listener exists so focus can be requested and later
     * abandoned with the same object.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(final int focusChange) {
            AppLog.logDebug(5, TAG, "onAudioFocusChange");
        }
    };

    /**
     * Tears down the call screen. If no expected end was recorded, it hangs up with a null view,
     * which keeps callEndedProperly false so onCallDisconnected does not call finish again during
     * destroy.
     */
    @Override
    protected void onDestroy() {
        AppLog.logDebug(5, TAG, "OnDestroy");

        if (!callEndedProperly) {
            AppLog.logInfo(5, TAG, "call disconnected improperly");
            hangupCall(null);
        } else {
            AppLog.logInfo(5, TAG, "call disconnected properly");
        }

        abandonAudioFocus2();
        if (callOptions != null)
            callOptions.resetAudio();
        if (phoneStateMonitor != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);

        // The background registration service is stopped only when the main screen is not running.
        if (MainActivity.isRunning == false) {
            AppLog.logDebug(4, TAG, "MainActivity is not alive,so Stopping service");
            stopService(new Intent(this, RegisterService.class));
        } else {
            AppLog.logDebug(4, TAG, "MainActivity is alive");
        }

        super.onDestroy();
    }

    /**
     * Starts the ringtone once per call, guarded by the ringer's enabled flag, and marks the
     * record as incoming.
     */
    private void showIncomingCall() {
        AppLog.logDebug(5, TAG, "onIncomingCall");

        if (!ringtonePlayer.isRingerEnabled()) {
            ringtonePlayer.startRinging();
            ringtonePlayer.setRingerEnabled(true);
        }

        callInProgress = true;
        notificationTitle = getString(R.string.incoming_call);
        statusText = getString(R.string.incoming_call);

        // Only an unset type of 0 is changed; a later acceptCall overwrites it with 3, so an
        // unanswered call keeps 2 and later gets a missed-call notification.
        if (callRecord.getCallType() == 0)
            callRecord.setCallType(2);
    }

    /**
     * Static entry point for placing a call from other screens. Each failed check shows a dialog
     * and returns: no network, empty number, or SIP layer not initialized. If a call is already
     * live it returns silently without a dialog.
     */
    public static void startCall(Context context, String contact, int callType) {

        AppLog.logDebug(5, TAG, "contact:" + contact);
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.not_registered_msg));
            return;
        }

        if (contact == null || contact.equals("")) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_validation_error), context.getString(R.string.invalid_number_call));
            return;
        }

        WelneLinApplication app = (WelneLinApplication) context.getApplicationContext();
        if (!app.isInitialized()) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.not_registered_msg));
            return;
        }

        if (currentCall != null)
            return;

        try {
            Intent intent = new Intent(context, CallActivity.class);
            // CLEAR_TOP reuses an existing call screen in the task instead of stacking a second
            // one above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (contact != null)
                intent.putExtra(CallActivity.EXTRA_CONTACT_NUMBER, contact);

            intent.putExtra("call_type", callType);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.logWarning(4, TAG, ex);
        }
    }

    /**
     * Maps a CallInfo onto the screen and the call record. A null info shows the disconnected view
     * and sets the record type to 1. Otherwise states before CONFIRMED show ringing or dialing,
     * CONFIRMED starts the timer, and DISCONNECTED ends the call. It then resolves the display
     * name and number from the remote URI.
     */
    private void updateCallState(CallInfo callInfo) {
        AppLog.logDebug(5, TAG, "updateCallState Entry");

        if (callInfo == null) {
            AppLog.logDebug(5, TAG, "CallInfo null");
            if (peerNumber != null) {
                // Markers are stripped only for display and the record, e.g. a peer of PING4412
                // shows and stores 4412.
                String displayNumber = peerNumber.replace("GSM", "");
                displayNumber = displayNumber.replace("PING", "");

                peerNameView.setText(displayNumber);
                callRecord.setNumber(displayNumber);
            }

            lineDivider.setVisibility(View.GONE);
            contactNumberView.setVisibility(View.GONE);
            callStateView.setText(getString(R.string.disconnected));
            answerContainer.setVisibility(View.GONE);
            voiceOptionsLayout.setVisibility(View.VISIBLE);
            callRecord.setCallType(1);
            return;

        } else {

            // A caller-side role means this device placed the call, so the answer control is never
            // shown for it.
            if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                answerContainer.setVisibility(View.GONE);
                voiceOptionsLayout.setVisibility(View.VISIBLE);
            }

            if (callInfo.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {

                // Captured during the early states only, and only the first time, so the record
                // keeps one stable SIP call id.
                recordCallId(callInfo);

                // UAS means the remote side called this device; otherwise the call is outgoing and
                // shows the dialing state.
                if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)
                    showIncomingCall();
                else
                    showDialing(callInfo);

            } else if (callInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {

                if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    AppLog.logDebug(5, TAG, "PJSIP_INV_STATE_CONFIRMED");
                    onCallConfirmed(callInfo);
                }
                else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    AppLog.logDebug(5, TAG, "PJSIP_INV_STATE_DISCONNECTED");
                    // After a local hangup the record was already saved; this path handles a
                    // remote end and sets callEndedProperly first so onCallDisconnected finishes
                    // the activity.
                    if (!userHungUp) {
                        callEndedProperly = true;
                        onCallDisconnected(callInfo);
                    }
                }
            }
        }

        // Reached for every non-null info, including a disconnected one, so the name and number
        // are refreshed even on the final update.
        String remoteContactUri = callInfo.getRemoteUri();
        String remoteContactName = null;
        AppLog.logInfo(5, "remoteContactUri", remoteContactUri);
        try {
            // If extraction returns null, replace throws and is caught, leaving remoteNumber from
            // an earlier update and skipping the photo.
            remoteNumber = AppUtils.extractUsername(remoteContactUri);
            remoteNumber = remoteNumber.replace("GSM", "");
            remoteNumber = remoteNumber.replace("PING", "");
            showUserImage(remoteNumber);
        } catch (Exception ex) {
            AppLog.logDebug(5, TAG, "Exception:" + ex.getMessage());
            ex.printStackTrace();
        }

        remoteContactName = AppUtils.extractQuotedText(this, remoteContactUri, remoteNumber);
        // A local contact name is preferred; the quoted name from the SIP URI is used only when
        // lookup finds nothing.
        remoteName = ContactUtils.lookupDisplayName(this, remoteNumber);

        // A peer containing VM is treated as voicemail and shown under a fixed label with no
        // number line.
        if (peerNumber != null && peerNumber.contains("VM")) {
            remoteName = getString(R.string.ajura_voicemail);
            contactNumberView.setVisibility(View.GONE);
            lineDivider.setVisibility(View.GONE);
        } else {
            if (remoteName == null)
                remoteName = remoteContactName;
        }

        AppLog.logInfo(5, "remoteContactName", "" + remoteName);

        try {
            // A name equal to the number, ignoring case and outer spaces, is blanked so the number
            // is not shown twice.
            if (remoteName != null && !remoteName.trim().equalsIgnoreCase(remoteNumber.trim())) {
                peerNameView.setText(AppUtils.truncateText(remoteName));
            } else
                peerNameView.setText("");
        } catch (Exception ex) {
            AppLog.logWarning(5, TAG, ex);
        }

        // With no distinct name, the number takes the name line and the second line and divider
        // are hidden.
        if (peerNameView.getText().equals("")) {
            peerNameView.setText(remoteNumber);
            lineDivider.setVisibility(View.GONE);
            contactNumberView.setVisibility(View.GONE);
        } else {
            contactNumberView.setText(remoteNumber);
        }

        callStateView.setText(AppUtils.capitalize(statusText));

        // The record keeps the first number and name it sees; later updates never overwrite them.
        if (callRecord.getNumber() == null && remoteNumber != null)
            callRecord.setNumber(remoteNumber);

        if (callRecord.getName() == null && remoteContactName != null)
            callRecord.setName(remoteContactName);
    }

    /**
     * Posts a tick every 1000 ms starting at once, so the first tick arrives with durationSeconds
     * already at 1.
     */
    private void startTimer() {

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                AppLog.logDebug(5, TAG, "call sendToTarget");
                durationSeconds++;
                // If currentCallHandler has been cleared, sendToTarget throws and the tick is only
                // logged.
                Message msg = Message.obtain(currentCallHandler, 5);
                try {
                    msg.sendToTarget();
                } catch (Exception ex) {
                    AppLog.logWarning(5, TAG, ex);
                }
            }
        }, 0, 1000);
    }

    /**
     * Country lookup expects international form, e.g. 4412 becomes +4412; a null lookup hides the
     * country line.
     */
    private void setCountryName(String number) {
        AppLog.logDebug(4, TAG, "setCountryName for number:" + number);
        number = "+" + number;

        String name = AppUtils.getContactCountryName(this, number);
        if (name != null)
            countryNameView.setText(name);
        else
            countryNameView.setVisibility(View.GONE);
    }

    /**
     * Shows the outgoing state. In EARLY the custom tone rings while waiting; in CONNECTING the
     * tone stops.
     */
    private void showDialing(CallInfo callInfo) {
        AppLog.logDebug(5, TAG, "onDialing");

        notificationTitle = getString(R.string.dialing);

        callInProgress = true;
        if (callInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY
                .swigValue()) {
            AppLog.logDebug(5, TAG, "PJSIP_INV_STATE_EARLY");
            ringtonePlayer.setUseCustomTone(true);

            ringtonePlayer.startRinging();
        } else if (callInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                .swigValue()) {
            AppLog.logDebug(5, TAG, "PJSIP_INV_STATE_CONNECTING");
            ringtonePlayer.stopRinging();
        }

        statusText = getString(R.string.dialing);

        // Marks the record outgoing only if no type was set yet.
        if (callRecord.getCallType() == 0)
            callRecord.setCallType(1);
    }

    /**
     * Ends timing and notifications for the call; timer is null if the call was never confirmed,
     * which throws and is only logged.
     */
    private void stopTimer() {
        AppLog.logDebug(5, TAG, "stopTimer");

        try {
            timer.cancel();
        } catch (Exception ex) {
            AppLog.logWarning(5, TAG, ex);
        }

        // Clearing the shared handler stops further call events and ticks from reaching this
        // screen.
        currentCallHandler = null;
        CallUtils.cancelNotification(this, 1);
        inBackground = false;
    }

    /**
     * Writes the formatted elapsed time on each tick and, while the screen is in the background,
     * refreshes the call notification with it.
     */
    private void displayCallDuration(String callStatus) {
        AppLog.logDebug(5, TAG, "displayCallDuration");

        String timeString = CallUtils.formatDuration(durationSeconds);

        callStateView.setText(timeString);

        if (!inBackground) {
            AppLog.logDebug(5, TAG, "do not showInCallNotificationFlag");
            CallUtils.cancelNotification(this, 1);
        } else {
            CallUtils.showCallNotification(this, callStatus, CallUtils.buildCallerLabel(remoteName, peerNumber, timeString, currentCallInfo), currentCallInfo);
        }
    }

    /**
     * Runs once on CONFIRMED: starts the duration timer, enables hold and mute, and switches the
     * device to communication audio mode.
     */
    private void onCallConfirmed(CallInfo callInfo) {
        AppLog.logDebug(5, TAG, "onCallConfirm");

        startTimer();

        muteContainer.setClickable(true);
        holdContainer.setClickable(true);
        // Turning this off hands background notification duties from onPause to the per-second
        // tick.
        callInProgress = false;
        answerContainer.setVisibility(View.GONE);
        voiceOptionsLayout.setVisibility(View.VISIBLE);
        statusText = getString(R.string.connected);
        setAudioModeInCall();
    }

    /**
     * Falls back to the dialed number when no display name has been resolved yet.
     */
    private void showCallNotification() {
        if (remoteName != null)
            CallUtils.showCallNotification(this, notificationTitle, remoteName, currentCallInfo);
        else
            CallUtils.showCallNotification(this, notificationTitle, peerNumber, currentCallInfo);
    }

    /**
     * Ends the call locally. A null info comes from hangupCall and leaves statusText unchanged. It
     * stores duration, timestamps and the record, shows a missed-call notice for an unanswered
     * incoming call, refreshes the balance, and releases the wake lock and audio mode.
     */
    private void onCallDisconnected(CallInfo callInfo) {

        AppLog.logDebug(5, TAG, "Call Disconnected");
        ringtonePlayer.stopRinging();
        stopTimer();

        callRecord.setDuration(durationSeconds);
        callInProgress = false;

        if (callInfo != null)
            statusText = getString(R.string.call_disconnected);

        callRecord.setLookupKey(AppUtils.formatCurrentTime());
        callRecord.setPhotoUri(AppUtils.currentDate());

        // Calls started with type 1 are not written to history and do not count toward the rating
        // reminder.
        if (callType != 1) {
            CallHistoryUtils.addCallRecord(this, callRecord);

            if (callRecord.getCallMode() != 1)
                AppRateReminder.onCallEvent(this, callRecord.getDuration());
        }

        // Type 2 survives only for an incoming call that was never accepted, so this marks it
        // missed.
        if (callRecord.getCallType() == 2)
            CallUtils.showMissedCallNotification(this, callRecord);

        BalanceFetcher balanceFetcher = new BalanceFetcher(this);
        balanceFetcher.fetchBalance();
        AppLog.logDebug(5, TAG, "Balance Updated...");

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        // Restores the mode saved in setAudioModeInCall; if the call never connected the saved
        // value is still -1.
        restoreAudioMode();

        // An end from a remote disconnect or the hangup button closes the screen; a hangup from
        // onDestroy does not.
        if (callEndedProperly) {
            AppLog.logDebug(5, TAG, "calling finish");
            finish();
        }
        else
            AppLog.logDebug(5, TAG, "not calling finish");
    }

    /**
     * Saves the current mode first so restoreAudioMode can put it back after the call.
     */
    private void setAudioModeInCall() {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        previousAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void recordCallId(CallInfo callInfo) {
        if (callId == null) {
            callId = callInfo.getCallIdString();
            AppLog.logInfo(5, TAG, "CallIdString : " + callId);
            callRecord.setContactId(callId);
        }
    }

    /**
     * A SecurityException from setMode is logged so teardown continues.
     */
    private void restoreAudioMode() {
        try {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.setMode(previousAudioMode);

        } catch (SecurityException ex) {
            AppLog.logWarning(4, TAG, ex);
        }
    }

    /**
     * Requested in onCreate and released in abandonAudioFocus2 from onDestroy; failures are only
     * logged.
     */
    private void requestAudioFocus2() {
        try {
            ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception ex) {
            AppLog.logWarning(5, TAG, ex);
        }
    }

    private void abandonAudioFocus2() {
        try {
            ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE))
                    .abandonAudioFocus(audioFocusListener);
        } catch (Exception ex) {
            AppLog.logWarning(5, TAG, ex);
        }
    }

    /**
     * Loads the contact photo for the number into the avatar; an empty number or any lookup or
     * decode failure leaves the existing icon.
     */
    public void showUserImage(String contact) {
        AppLog.logDebug(5, TAG, "showUserImage");
        if (contact == null || contact.equals(""))
            return;

        try {
            Uri photoUri = ContactUtils.lookupDisplayPhotoUri(this, contact);
            Bitmap bitmap = (MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri));
            userIconView.setScaleType(ImageView.ScaleType.FIT_XY);
            userIconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers the incoming call with 200 OK, then switches the screen to in-call controls and
     * holds a wake lock for the call.
     */
    public void acceptCall(View view) {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            currentCall.answer(prm);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // Frees the native parameter object even if answering threw.
        prm.delete();

        ringtonePlayer.stopRinging();
        view.setVisibility(View.GONE);
        // Overwrites the incoming type 2 so the call is not later reported as missed.
        callRecord.setCallType(3);
        voiceOptionsLayout.setVisibility(View.VISIBLE);
        answerContainer.setVisibility(View.GONE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockFlag, getLocalClassName());

        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Delegates to CallOptions, which tracks the hold state itself.
     */
    public void callHold(View view) {
        callOptions.callHold(view, holdLabel);
    }

    public void contact(View view) {
        Intent intent = new Intent(this, ContactListActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_up_dialog, R.anim.no_change);
    }

    public void dialPad(View view) {
        DialpadDialog dialpadDialg = new DialpadDialog(this);
        dialpadDialg.show();
    }

    /**
     * what 2 carries a CallInfo in obj and redraws the state, 5 is a timer tick, and 6 stops the
     * custom tone; any other code returns false so it is not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        AppLog.logDebug(5, TAG, "handleMessage");

        if (msg.what == 2) {
            currentCallInfo = (CallInfo) msg.obj;
            updateCallState(currentCallInfo);
        } else if (msg.what == 5) {
            displayCallDuration(getString(R.string.in_call));
        } else if (msg.what == 6) {
            if (ringtonePlayer.isUseCustomTone()) {
                AppLog.logDebug(5, TAG, "STOP_RINGING");
                ringtonePlayer.stopRinging();
            }
        } else
            return false;
        return true;
    }

    /**
     * Ends the call from the UI or from onDestroy. A non-null view means the hangup button, which
     * counts as an expected end and closes the screen; a null view does not.
     */
    public void hangupCall(View view) {
        AppLog.logDebug(5, TAG, "hangupCall");
        try {
            if (view != null)
                callEndedProperly = true;
            else
                callEndedProperly = false;

            if (currentCall != null) {
                CallOpParam prm = new CallOpParam();
                // Hangs up with a decline status, which also rejects a still-ringing incoming
                // call.
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    AppLog.logDebug(5, TAG, " === ACME === calling hangup");
                    currentCall.hangup(prm);
                    AppLog.logDebug(5, TAG, " === ACME === hangup done") ;
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                prm.delete();
            }

            // Runs the local end at once rather than waiting for the DISCONNECTED event.
            onCallDisconnected(null);
            // Set after the local end so the later DISCONNECTED update is ignored.
            userHungUp = true;
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    public void mic(View view) {
        callOptions.mic(view, micLabel);
    }

    public void mute(View view) 
    {
        callOptions.mute(view, muteLabel);
    }

    /**
     * Volume keys silence the incoming ringtone but not the outgoing custom tone; the key is still
     * passed on for normal volume handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!ringtonePlayer.isUseCustomTone()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                ringtonePlayer.stopRinging();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the screen as backgrounded and, while ringing or dialing, shows the notification that
     * later ticks keep updated.
     */
    @Override
    protected void onPause() {
        AppLog.logDebug(5, TAG, "pause");
        inBackground = true;
        if (callInProgress) {
            showCallNotification();
        }

        super.onPause();
    }

    /**
     * Back in front: the notification is dropped only while ringing or dialing; after confirmation
     * the next tick cancels it.
     */
    @Override
    protected void onResume() {
        AppLog.logDebug(5, TAG, "Resume");
        inBackground = false;
        if (callInProgress) {
            CallUtils.cancelNotification(this, 1);
        }

        super.onResume();
    }
}
