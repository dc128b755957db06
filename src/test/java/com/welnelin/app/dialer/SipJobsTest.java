/*
 * Robolectric tests that drive the app's SIP calling from MainActivity with simulated taps and a
 * simulated SIP peer, then check what the peer saw, the screens, the stored call history and the
 * notifications. setUp starts a fresh backend stub, clears the simulated peer and two static call
 * fields, and registers a subscriber with microphone and phone-state permissions already granted.
 * Most tests begin with startMain, which creates MainActivity and then runs the RegisterService it
 * asked for, because Robolectric only queues started services. Helpers take the next started
 * activity or intent off the application's queue, click views by id, and poll with
 * AppTestSupport.waitFor because backend replies and SIP events arrive off the main thread.
 */
package com.welnelin.app.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.dialer.call.CallActivity;
import com.welnelin.app.dialer.call.CallUtils;
import com.welnelin.app.dialer.call.ContactListActivity;
import com.welnelin.app.navigationdrawer.NavigationDrawerFragment;
import com.welnelin.app.service.RegisterService;
import com.welnelin.app.subscription.SubscriptionActivity;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;
import com.welnelin.stubs.RatesEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SimulatedPeer;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Calls over SIP: registration, outgoing and incoming calls, in-call controls, GSM callback and
 *  call-through, the server's SIP MESSAGEs and voicemail, each driven from MainActivity as a user gets there. */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {

    /**
     * CALLEE is dialled and also rings in as a second caller; CALLER rings in first; ME is the
     * subscriber's own number, which the expected SIP URIs and the server message lines below
     * embed.
     */
    static final String CALLEE = "447700900555";
    static final String CALLER = "447700900777";
    static final String ME = AppTestSupport.NUMBER;

    Backend backend;
    Application app;
    BackendState.Subscriber user;
    ActivityController<MainActivity> mainController;
    /**
     * Written by incomingCall; tests copy it into a local before another call arrives, since the
     * next incomingCall overwrites it.
     */
    int callId;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        SimulatedPeer.reset();
        // Both fields are static and so outlive a test in the same JVM; without clearing them, a
        // call or a missed-call count left by an earlier test would leak into this one.
        CallActivity.currentCall = null;
        CallUtils.missedCallCount = 0;
        app = RuntimeEnvironment.getApplication();
        user = AppTestSupport.registeredUser(app, backend, 10f);
        AppSharedPreferences.saveDidNumber(app, "447700900999");
        // Granted before MainActivity starts so the app does not prompt for them;
        // freeCallToAppUserAfterMicrophoneGrantIsRewarded denies RECORD_AUDIO again to reach the
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    // ---- how a user gets there

    /** MainActivity as a registered user opens it; the system runs the RegisterService it starts. */
    MainActivity startMain(boolean waitOnline) throws Exception {
        // setup() runs create, start and resume, during which MainActivity asks to start
        // RegisterService; Robolectric records that intent but runs nothing.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        Intent service;
        // Skips other queued service intents until the RegisterService one; if the queue runs dry,
        // getNextStartedService returns null and the loop ends in a NullPointerException.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!String.valueOf(service.getComponent()).contains("RegisterService"));
        // Creates the service from the recorded intent and calls onStartCommand with no flags and
        // start id 1, as the system would after starting it.
        Robolectric.buildService(RegisterService.class, service).create().startCommand(0, 1);
        // Passing false lets a test watch a registration that fails instead of waiting for the
        // online icon.
        if (waitOnline) AppTestSupport.waitFor("online icon", () -> showsIcon(main, R.drawable.online_icon));
        return main;
    }

    static boolean showsIcon(Activity main, int drawable) {
        ImageView icon = (ImageView) main.findViewById(R.id.regStatus);
        // Compares the resource id the shown drawable was created from, so online_icon and offline
        // are told apart without comparing bitmaps.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * Clicks the tab view at index tab inside the TabLayout's first child, idles the main looper
     * so the page change and fragment transaction run, then returns the view of the child fragment
     * at the same index; these tests use 1 for the call history and 2 for the dialpad.
     */
    static View openPhoneTab(MainActivity main, int tab) {
        Fragment phone = main.getSupportFragmentManager().findFragmentByTag("PHONE_FRAGMENT");
        TabLayout tabs = (TabLayout) phone.getView().findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        shadowOf(getMainLooper()).idle();
        return phone.getChildFragmentManager().getFragments().get(tab).getView();
    }

    static void openDrawerItem(MainActivity main, int position) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) {
                ListView list = (ListView) f.getView();
                // Clicks row position in each NavigationDrawerFragment; the adapter builds a fresh
                // row view because performItemClick needs one, and the position doubles as the row
                // id.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Each character selects one key: a digit indexes ids, so '7' clicks ids[7], while '#' and '*'
     * click pound and star; any other character, such as '+', gives an index outside 0..9 ('+' -
     * '0' is -5) and throws ArrayIndexOutOfBoundsException.
     */
    static void press(View keys, String digits) {
        int[] ids = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine};
        for (char c : digits.toCharArray()) {
            keys.findViewById(c == '#' ? R.id.pound : c == '*' ? R.id.star : ids[c - '0']).performClick();
        }
    }

    /** Types the number on the dialpad and presses call: the calling options sheet. */
    static Dialog callingOptions(MainActivity main, String number) {
        View dialpad = openPhoneTab(main, 2);
        press(dialpad, number);
        dialpad.findViewById(R.id.dialpad_call_button).performClick();
        // The sheet is simply the latest dialog, so nothing may show another dialog between the
        // click and this read.
        return ShadowDialog.getLatestDialog();
    }

    /** The next activity the app started of this class, as the system would create it. */
    <T extends Activity> T started(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!String.valueOf(intent.getComponent()).contains(type.getSimpleName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next dial intent (ACTION_CALL) the app started. */
    Intent nextCall() {
        Intent intent;
        do {
            // Drops every queued activity intent that is not ACTION_CALL, such as the CallActivity
            // or permission screens started earlier.
            intent = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(intent.getAction()));
        return intent;
    }

    /** An INVITE from this number: the ringing screen (callId is the call's id in the SIP network). */
    CallActivity incomingCall(String from) {
        // The From value is a SIP URI in angle brackets; the returned id is what the peer's other
        // methods (lastStatusCode, hangupRemote, mediaStatus) take.
        callId = SimulatedPeer.deliverIncomingCall("<sip:" + from + "@sip.example>");
        return started(CallActivity.class);
    }

    /** The system hands the user's answer to the app's last permission request back to the activity. */
    void answerPermissions(Activity activity, boolean grant) {
        // Builds one result per requested permission, all granted or all denied, and on grant also
        // grants them to the application so later permission checks agree with the answer.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(ask.requestedPermissions);
        // The answer travels in the same Intent extras the framework uses, and the non-public
        // dispatchRequestPermissionsResult is reached by reflection so the activity and its
        // fragments get the callback along the normal route.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, ask.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        StringBuilder all = new StringBuilder();
        // Joins every TextView's text in the latest dialog, depth first, each followed by '|', so
        // a test can look for a phrase without knowing which view holds it.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        return all.toString();
    }

    static void collect(View view, StringBuilder all) {
        // A view is appended before its children are walked; Button and other TextView subclasses
        // count as text too.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    List<String> history(String column) {
        List<String> values = new ArrayList<>();
        // Rows come back ordered by _id, the order of insertion, so a call_mode list of "[3, 2]"
        // means a received call stored before a missed one.
        try (Cursor c = app.getContentResolver().query(HistoryTable.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static void waitForTimer(CallActivity call) throws InterruptedException {
        // Matches only 00:01 to 00:09: the call is connected and its timer has ticked at least
        // once, while 00:00 or a timer past nine seconds does not match.
        AppTestSupport.waitFor("call timer", () -> text(call, R.id.textViewCallState).matches("00:0[1-9]"));
    }

    // ---- the jobs

    @Test
    public void registersAndShowsOnline() throws Exception {
        startMain(true);
        // Registration is checked from three sides: the URI and caller id the peer saw, the server
        // address the app stored, and exactly one switchconfig request to the backend.
        assertEquals("[\"Alice\"<sip:" + ME + "@sip.example:5060>]", SimulatedPeer.registeredUris().toString());
        assertEquals(ME, SimulatedPeer.callerId());
        assertEquals("sip.example:5060", AppSharedPreferences.getUser(app).getServer());
        assertEquals(1, backend.requests("switchconfig").size());
    }

    @Test
    public void outgoingCallFromDialpad() throws Exception {
        MainActivity main = startMain(true);
        View dialpad = openPhoneTab(main, 2);
        TextView rate = (TextView) dialpad.findViewById(R.id.callRateTextView);
        // Gives getDestNumberCost a known rate table so each prefix typed has a known label.
        RatesEndpoints.tables(backend.state).setOutgoing("Zone 4", "Landline", 0.5, "4", "GBR");
        String[] rates = {"0.5", "0.02", "0.05"}; // the longest prefix that the number starts with
        // After one key the dialpad holds "4", after two "44", after three "447"; the label must
        // show each prefix's rate before the next key is pressed, so the replies cannot overtake
        // one another.
        for (int i = 0; i < 3; i++) {
            press(dialpad, CALLEE.substring(i, i + 1));
            String shown = "Call Cost : US$" + rates[i] + "/min";
            AppTestSupport.waitFor(shown, () -> rate.getText().toString().equals(shown));
        }
        press(dialpad, CALLEE.substring(3));
        // One cost request per key is expected, so CALLEE.length() requests once all digits are
        // in.
        AppTestSupport.waitFor("a rate per key", () -> backend.requests("getDestNumberCost").size() == CALLEE.length());
        // the requests run side by side, so the whole number's need not arrive last
        assertTrue(backend.requests("getDestNumberCost").stream().anyMatch(r -> CALLEE.equals(r.get("destNum"))));

        dialpad.findViewById(R.id.dialpad_call_button).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // The free-call option stays hidden because CALLEE is not in the app-user table, unlike
        // the test that inserts it there first.
        assertEquals(View.GONE, options.findViewById(R.id.callForFree).getVisibility());
        options.findViewById(R.id.callAjuraOut).performClick();
        CallActivity call = started(CallActivity.class);
        int id = SimulatedPeer.lastOutgoingCall();
        assertEquals("sip:" + CALLEE + "@sip.example:5060", SimulatedPeer.remoteUri(id));
        assertEquals("Dialing", text(call, R.id.textViewCallState));
        assertEquals(CALLEE, text(call, R.id.textViewPeer));

        SimulatedPeer.answerOutgoing(id);
        waitForTimer(call);
        assertTrue(SimulatedPeer.isAudioConnected(id));
        // The balance label can only reach $9.50 if the app fetches the balance after the call
        // ends.
        user.balance = 9.5; // the switch bills the call
        call.findViewById(R.id.hangupButton).performClick();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, SimulatedPeer.callState(id));
        assertTrue(call.isFinishing());
        AppTestSupport.waitFor("balance after the call", () -> text(main, R.id.balance).equals("$9.50"));
        assertEquals("[" + CALLEE + "]", history("contact_number").toString());
        assertEquals("[1]", history("call_mode").toString()); // dialled
        // At least one second, because waitForTimer saw the timer tick before hangup.
        assertTrue(Integer.parseInt(history("call_duration").get(0)) >= 1);
    }

    @Test
    public void incomingCallAnsweredOrMissed() throws Exception {
        MainActivity main = startMain(true);
        CallActivity call = incomingCall(CALLER);
        int id = callId;
        // 180 is SIP's Ringing: the app must answer the INVITE with it before the user acts.
        assertEquals(180, SimulatedPeer.lastStatusCode(id));
        assertEquals("Incoming call", text(call, R.id.textViewCallState));
        assertEquals(View.VISIBLE, call.findViewById(R.id.callAnswerContainer).getVisibility());
        call.findViewById(R.id.acceptButton).performClick();
        waitForTimer(call);
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, SimulatedPeer.mediaStatus(id));
        SimulatedPeer.hangupRemote(id);
        AppTestSupport.waitFor("call ended", call::isFinishing);
        assertEquals("[3]", history("call_mode").toString()); // received
        // An answered call leaves no missed-call notification behind; the later check depends on
        // the list being empty here.
        assertTrue(notifications().isEmpty());

        // a call nobody answers: the caller gives up, a missed-call notification opens the history page
        CallActivity ringing = incomingCall(CALLEE);
        // The remote side hangs up before anyone answers, which turns the ringing call into a
        // missed one (mode 2).
        SimulatedPeer.hangupRemote(callId);
        AppTestSupport.waitFor("missed call", () -> !notifications().isEmpty());
        assertTrue(ringing.isFinishing());
        assertEquals("[3, 2]", history("call_mode").toString());
        Notification missed = notifications().get(0);
        assertEquals("+" + CALLEE, missed.extras.getString(Notification.EXTRA_TEXT));
        // Hands the notification's saved intent to the running MainActivity as a new intent; the
        // pager must then sit on item 1, the history page.
        mainController.newIntent(shadowOf(missed.contentIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        Fragment phone = main.getSupportFragmentManager().findFragmentByTag("PHONE_FRAGMENT");
        assertEquals(1, ((ViewPager) phone.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void inCallControls() throws Exception {
        MainActivity main = startMain(true);
        CallActivity call = incomingCall(CALLER);
        call.findViewById(R.id.acceptButton).performClick();
        waitForTimer(call);
        int id = callId;
        AudioManager audio = app.getSystemService(AudioManager.class);

        // Each click on the hold row toggles hold, which the peer sees as local hold and then as
        // active media again.
        call.findViewById(R.id.holdLayout).performClick();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD, SimulatedPeer.mediaStatus(id));
        call.findViewById(R.id.holdLayout).performClick();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, SimulatedPeer.mediaStatus(id));
        call.findViewById(R.id.muteLayout).performClick();
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.speakerLayout).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        call.findViewById(R.id.speakerLayout).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        call.findViewById(R.id.dialpadTextView).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        // The in-call keypad uses the same digit and pound ids as the dialpad, so press works on
        // the dialog's decor view; each digit must reach the peer as DTMF and also be echoed in
        // the dialog.
        press(keypad.getWindow().getDecorView(), "12#");
        assertEquals("12#", SimulatedPeer.dtmfReceived(id));
        assertEquals("12#", ((TextView) keypad.findViewById(R.id.dtmfDigits)).getText().toString());

        call.findViewById(R.id.contactTextView).performClick();
        ContactListActivity contacts = started(ContactListActivity.class);
        assertNotNull(contacts.getSupportFragmentManager().findFragmentById(R.id.container));
        // Opening the contact list must leave the call connected.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SimulatedPeer.callState(id));
        call.findViewById(R.id.hangupButton).performClick();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, SimulatedPeer.callState(id));
    }

    @Test
    public void gsmCallbackAndCallThrough() throws Exception {
        // The stored call-through number becomes the first part of the dial string checked at the
        // end.
        AppSharedPreferences.saveCallThrough(app, "442071234567");
        MainActivity main = startMain(true);
        answerPermissions(main, false); // the user denies contacts and location when the app asks at its start
        Dialog options = callingOptions(main, CALLEE);
        options.findViewById(R.id.callGSMCallBack).performClick();
        AppTestSupport.waitFor("callback answer", () -> dialogText().contains("callback request has been sent"));
        // The backend stub records each accepted callback under the subscriber's data; one entry
        // means one request.
        assertEquals("[" + CALLEE + "]", String.valueOf(user.data.get("callbacks")));

        ShadowDialog.getLatestDialog().dismiss();
        // Pressing call again reopens the calling options with the number still typed on the
        // dialpad.
        openPhoneTab(main, 2).findViewById(R.id.dialpad_call_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.callGSMCallOut).performClick();
        // CALL_PHONE was not granted in setUp, so the call-through option must ask for it first.
        assertEquals("[" + Manifest.permission.CALL_PHONE + "]",
                Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        answerPermissions(main, true);
        // The dial string is '+' and the call-through number, a comma pause, the callee, then '#',
        // which the URI carries as %23.
        assertEquals("tel:+442071234567," + CALLEE + "%23", nextCall().getData().toString());
    }

    @Test
    public void callThroughUsesOwnNumberWhenRoamingNumberIsZero() throws Exception {
        // A roaming number of "0" must give the same dial string as the call-through number alone.
        AppSharedPreferences.saveCallThroughRoaming(app, "0");
        AppSharedPreferences.saveCallThrough(app, "442071234567");
        // With CALL_PHONE granted up front no prompt appears and the dial intent is started at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startMain(true);
        callingOptions(main, CALLEE).findViewById(R.id.callGSMCallOut).performClick();
        assertEquals("tel:+442071234567," + CALLEE + "%23", nextCall().getData().toString());
    }

    @Test
    public void serverMessagesAreStoredAndShown() throws Exception {
        MainActivity main = startMain(true);
        String from = "\"Server\" <sip:server@sip.example>";
        // type 1: the server's call history (callback, call-through, roaming) and the balance
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=1\ngmt=+00:00\nbalance=7.25\n"
                + "Roaming=1\n" + CALLER + "," + ME + ",3,2024-05-01 10:00:00,60,0.10,r-1\n"
                + "Ajura=0\nCallback=1\n" + ME + "," + CALLEE + ",1,2024-05-01 11:00:00,120,0.30,cb-1\n"
                + "Freecall=0\nCallThrough=1\n" + ME + ",447700900888,1,2024-05-01 12:00:00,30,0.05,ct-1");
        shadowOf(getMainLooper()).idle();
        assertEquals("$7.25", text(main, R.id.balance));
        // Each section count is followed by that many call lines; the roaming, callback and
        // call-through lines give three rows in message order, while the sections with a count of
        // 0 add none.
        assertEquals("[r-1, cb-1, ct-1]", history("call_id").toString());
        ListView historyList = (ListView) openPhoneTab(main, 1).findViewById(R.id.listView);
        AppTestSupport.waitFor("history list", () -> historyList.getAdapter().getCount() == 4); // + header row

        // type 2: balance and a recharge
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=2\nBalance=17.25\nRecharge=10");
        shadowOf(getMainLooper()).idle();
        assertEquals("$17.25", text(main, R.id.balance));
        // The recharge notification is the only notification, so it is at index 0.
        assertEquals("Recharge of $ 10 is successful.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // type 8: calls of the family members, charged to this subscriber; the balance is fetched
        user.balance = 16.75;
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=8\ngmt=+00:00\nx=0\n"
                + "447700900444," + CALLEE + ",90,0.50,2024-05-02 09:00:00,fs-1");
        // Index 3 is the fourth row, the one the family-call line added, stored with mode 4.
        assertEquals("4", history("call_mode").get(3));
        AppTestSupport.waitFor("balance fetched", () -> text(main, R.id.balance).equals("$16.75"));
        // Five adapter rows: the four history rows plus the header.
        AppTestSupport.waitFor("history list", () -> historyList.getAdapter().getCount() == 5);
    }

    @Test
    public void voicemailListAndPlayback() throws Exception {
        MainActivity main = startMain(true);
        SimulatedPeer.deliverInstantMessage("<sip:server@sip.example>", "text/plain", "key=3\ngmt=+00:00\ncount=2\n"
                + "7," + CALLER + ",2024-05-01 10:15:00,0\n8," + CALLEE + ",2024-05-02 11:20:00,1");
        // Drawer row 6 opens the screen that holds the voicemail entry, as in the speed-dial test.
        openDrawerItem(main, 6);
        main.findViewById(R.id.settings_voicemail).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.voiceMailListView);
        AppTestSupport.waitFor("voicemails", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // A ListView only creates its child views during layout, so without measure and layout
        // getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View newest = list.getChildAt(0); // date desc: serial 8 first
        // Unheard voicemails show their time in red and heard ones in black.
        assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.contactTime)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) newest.findViewById(R.id.contactTime)).getCurrentTextColor()); // heard
        newest.findViewById(R.id.playVoiceMail).performClick();
        CallActivity call = started(CallActivity.class);
        int id = SimulatedPeer.lastOutgoingCall();
        // Playing one voicemail calls "VM", its serial, "P" and the subscriber's number; playing
        // all uses serial 0, as the check at the end shows.
        assertEquals("sip:VM8P" + ME + "@sip.example:5060", SimulatedPeer.remoteUri(id));
        assertEquals("Voicemail", text(call, R.id.textViewPeer));
        SimulatedPeer.answerOutgoing(id);
        SimulatedPeer.hangupRemote(id);
        AppTestSupport.waitFor("voicemail played", call::isFinishing);
        assertTrue(history("call_id").isEmpty()); // listening to voicemail is not a call in the history

        main.findViewById(R.id.playAllVoiceMail).performClick();
        started(CallActivity.class);
        assertEquals("sip:VM0P" + ME + "@sip.example:5060", SimulatedPeer.remoteUri(SimulatedPeer.lastOutgoingCall()));
    }

    // ---- the rules and error paths these jobs rest on

    @Test
    public void callScreenOpenedUnregisteredGoesToRegistration() throws Exception {
        AppSharedPreferences.saveRegistrationStatus(app, false);
        // With the registration flag cleared, CallActivity must queue SubscriptionActivity during
        // setup, since it is destroyed before the check.
        Robolectric.buildActivity(CallActivity.class).setup().destroy();
        started(SubscriptionActivity.class);
    }

    @Test
    public void refusedRegistrationStaysOfflineAndPlacesNoCall() throws Exception {
        // The registrar answers 403 Forbidden, so the app never comes online.
        SimulatedPeer.setRegistrarAnswer(pjsip_status_code.PJSIP_SC_FORBIDDEN);
        MainActivity main = startMain(false);
        WelneLinApplication sip = (WelneLinApplication) app;
        // The application's getDialedNumber carries the registration result text while
        // registration fails.
        AppTestSupport.waitFor("registrar's answer", () -> sip.getDialedNumber().startsWith("Registration failed"));
        assertTrue(showsIcon(main, R.drawable.offline));
        callingOptions(main, CALLEE).findViewById(R.id.callAjuraOut).performClick();
        assertTrue(dialogText().contains("not connected to the call server"));
        // -1 means the peer saw no outgoing call, so nothing was placed while offline.
        assertEquals(-1, SimulatedPeer.lastOutgoingCall());
    }

    @Test
    public void freeCallToAppUserAfterMicrophoneGrantIsRewarded() throws Exception {
        ContentValues appUser = new ContentValues();
        appUser.put(AjuraContactTable.CONTACT_ID, 1);
        appUser.put(AjuraContactTable.CONTACT_NUMBER, CALLEE);
        appUser.put(AjuraContactTable.IS_AJURA, 1);
        // Marks CALLEE as an app user, which makes the free-call option visible on the sheet.
        app.getContentResolver().insert(AjuraContactTable.CONTENT_URI, appUser);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain(true);
        answerPermissions(main, false); // the user denies the microphone when the app asks at its start
        Dialog options = callingOptions(main, CALLEE);
        assertEquals(View.VISIBLE, options.findViewById(R.id.callForFree).getVisibility());
        // With the rationale flag set, a tap first shows the explanation dialog, whose Yes button
        // asks for the microphone again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        options.findViewById(R.id.callForFree).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick(); // the app explains, asks again
        assertEquals("[" + Manifest.permission.RECORD_AUDIO + "]",
                Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // No call may start before the microphone is granted.
        assertEquals(-1, SimulatedPeer.lastOutgoingCall());
        answerPermissions(main, true);
        CallActivity call = started(CallActivity.class);
        int id = SimulatedPeer.lastOutgoingCall();
        // A free call to an app user goes to "PING" and the callee's number.
        assertEquals("sip:PING" + CALLEE + "@sip.example:5060", SimulatedPeer.remoteUri(id));
        assertEquals(CALLEE, text(call, R.id.textViewPeer));
        SimulatedPeer.answerOutgoing(id);
        waitForTimer(call);
        call.findViewById(R.id.hangupButton).performClick();
        // The SIP call id stored in history is echoed in the Freecall line below, so the server
        // message updates that row instead of adding a new one.
        String sipCallId = history("call_id").get(0);
        // the server rewards the free call: the row of that call gets its charge
        SimulatedPeer.deliverInstantMessage("<sip:server@sip.example>", "text/plain", "key=1\ngmt=+00:00\nbalance=10.2\n"
                + "Freecall=1\n" + ME + "," + CALLEE + ",2,2024-05-01 10:00:00,42,0.20," + sipCallId);
        assertEquals("[1]", history("call_charge_status").toString());
        assertEquals("[0.2]", history("call_charge").toString());
        // The row keeps the server's duration, 42, over the one the app measured.
        assertEquals("[42]", history("call_duration").toString());
    }

    @Test
    public void busyDeclinedAndRefusedCalls() throws Exception {
        MainActivity main = startMain(true);
        // the far end is busy
        callingOptions(main, CALLEE).findViewById(R.id.callAjuraOut).performClick();
        CallActivity call = started(CallActivity.class);
        // 486 Busy Here on the outgoing call must end the call screen.
        SimulatedPeer.rejectOutgoing(SimulatedPeer.lastOutgoingCall(), pjsip_status_code.PJSIP_SC_BUSY_HERE);
        AppTestSupport.waitFor("busy call ends", call::isFinishing);
        assertEquals("Call ended", text(call, R.id.textViewCallState));
        // A refused outgoing call is still logged as dialled.
        assertEquals("[1]", history("call_mode").toString());

        // a second caller gets busy while a call is on; the first call goes on
        CallActivity first = incomingCall(CALLER);
        first.findViewById(R.id.acceptButton).performClick();
        int firstId = callId;
        int second = SimulatedPeer.deliverIncomingCall("<sip:" + CALLEE + "@sip.example>");
        // While one call is connected, a second INVITE gets 486 Busy Here.
        assertEquals(486, SimulatedPeer.lastStatusCode(second));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SimulatedPeer.callState(firstId));
        first.findViewById(R.id.hangupButton).performClick();

        // the user declines a call
        CallActivity ringing = incomingCall(CALLEE);
        ringing.findViewById(R.id.declineButton).performClick();
        // Declining answers 603 Decline.
        assertEquals(603, SimulatedPeer.lastStatusCode(callId));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void serverRefusesCostAndCallback() throws Exception {
        MainActivity main = startMain(true);
        View dialpad = openPhoneTab(main, 2);
        TextView rate = (TextView) dialpad.findViewById(R.id.callRateTextView);
        press(dialpad, "3"); // one key at a time: the replies for "3" and "33" may come back in either order
        AppTestSupport.waitFor("no rate for 3", () -> backend.requests("getDestNumberCost").size() == 1);
        // The pause and idle let any late reply for "3" land before the next key, so it cannot
        // overwrite the label for "33".
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        press(dialpad, "3");
        AppTestSupport.waitFor("rate of 33", () -> rate.getText().toString().equals("Call Cost : US$0.03/min"));
        // The third request is for "3" again; with no rate the label is hidden rather than left
        // showing the old one.
        dialpad.findViewById(R.id.deleteButton).performClick(); // "3": no destination starts so
        AppTestSupport.waitFor("no rate", () -> backend.requests("getDestNumberCost").size() == 3
                && rate.getVisibility() == View.INVISIBLE);

        user.balance = 0.05; // short of a minute of both legs (0.05 + 0.05)
        // A long press on delete clears the whole dialpad before the full number is typed.
        dialpad.findViewById(R.id.deleteButton).performLongClick();
        press(dialpad, CALLEE);
        dialpad.findViewById(R.id.dialpad_call_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.callGSMCallBack).performClick();
        AppTestSupport.waitFor("callback refused", () -> dialogText().contains("could not be sent"));
        // No entry is recorded, so the refused callback never reached the subscriber's data.
        assertNull(user.data.get("callbacks"));
    }

    @Test
    public void repeatedMessagesUpdateHistoryAndReplaceVoicemails() throws Exception {
        startMain(true);
        String from = "<sip:server@sip.example>";
        String line = ME + "," + CALLEE + ",1,2024-05-01 11:00:00,%d,%s,cb-1";
        // Two type-1 messages carry the same id cb-1: the second must replace duration and charge
        // in the one row rather than add another.
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=1\ngmt=+00:00\nbalance=9\nRoaming=0\nAjura=0\n"
                + "Callback=1\n" + String.format(line, 60, "0.10"));
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=1\ngmt=+00:00\nbalance=8.8\nCallback=1\n"
                + String.format(line, 90, "0.30"));
        assertEquals("[cb-1]", history("call_id").toString());
        assertEquals("[90]", history("call_duration").toString());
        assertEquals("[0.3]", history("call_charge").toString());

        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=3\ngmt=+00:00\ncount=2\n"
                + "7," + CALLER + ",2024-05-01 10:15:00,0\n8," + CALLEE + ",2024-05-02 11:20:00,0");
        // The second list holds only serial 8, now heard, so serial 7 must disappear and the table
        // mirror the latest list.
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=3\ngmt=+00:00\ncount=1\n"
                + "8," + CALLEE + ",2024-05-02 11:20:00,1");
        try (Cursor c = app.getContentResolver().query(VoiceMailsTable.CONTENT_URI,
                new String[]{"serialNumber", "status"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("8/1", c.getString(0) + "/" + c.getString(1)); // heard now
        }
        // An unknown key must leave the stored history untouched.
        SimulatedPeer.deliverInstantMessage(from, "text/plain", "key=99\nwhatever"); // unknown: ignored
        assertEquals("[cb-1]", history("call_id").toString());
    }
}
