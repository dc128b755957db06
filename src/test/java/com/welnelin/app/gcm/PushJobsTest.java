/*
 * Runs each push type GcmIntentService handles through a Robolectric app, with a started Backend
 * whose `state` and registered subscriber supply what the app fetches. Each test sets up server
 * data, sends a push with `push`, then checks what the push left behind: rows read back through
 * the content resolver, `AppSharedPreferences` values, recorded broadcasts and posted
 * notifications. Pushes that start background fetches are followed by `waitFor` on a visible
 * result before anything is asserted. The helpers at the end read that state, and
 * `assertOpensTheDialer` shows a notification's saved intent to a MainActivity first moved off the
 * dialer.
 */
package com.welnelin.app.gcm;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.push;
import static com.welnelin.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import com.elvalio.revechatsdk.ui.ChatFragment;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.websocket.ConnectionState;
import com.welnelin.app.AppConfig;
import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.balancetransfer.BalanceTransferActivity;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.dialer.PhoneFragment;
import com.welnelin.app.settings.FeatureFlags;
import com.welnelin.app.sync.syncadapter.SyncUtils;
import com.welnelin.app.voicemail.VoiceMailFragment;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;
import com.welnelin.stubs.ChatServer;
import com.welnelin.stubs.DeviceContacts;
import com.welnelin.stubs.NumbersEndpoints;
import com.welnelin.stubs.RatesEndpoints;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SimulatedPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The pushes GcmIntentService handles, delivered as the system does, with what they store and notify. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The same digits as the device contact's "+44 7700 900555" with the plus sign and spaces
     * dropped, so pushes naming this number can be matched to that contact's name.
     */
    private static final String FRIEND = "447700900555";

    private Backend backend;
    private Application app;
    private BackendState.Subscriber subscriber;

    /**
     * Each test gets a fresh backend, a reset SIP peer and a user already registered in the app.
     * Later tests can then change `subscriber` fields, such as `balance`, `password` or `data`, to
     * control what the app fetches next.
     */
    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        SimulatedPeer.reset();
        app = RuntimeEnvironment.getApplication();
        subscriber = AppTestSupport.registeredUser(app, backend, 5f);
    }

    /**
     * The contact is added before the push, because the notification text and the profile row both
     * come from finding the pushed number among the device contacts.
     */
    @Test
    public void contactJoinedGetsTheAppsProfileRowAndANotificationThatOpensTheDialer() throws Exception {
        DeviceContacts.install();
        DeviceContacts.addContact(app, "Bob Brown", "+44 7700 900555");
        push(app, "type", "1", "contacts", FRIEND);

        // The app's own profile-mimetype data row holds "PING" followed by the pushed number, and
        // it is the only row of that mimetype.
        assertEquals("[PING" + FRIEND + "]", contactData(SyncUtils.MIME_TYPE_PROFILE));
        assertTrue(broadcast("com.welnelin.app.dialer.contacts") != null);
        // The notification names the contact ("Bob Brown"), not the raw number, which shows the
        // lookup succeeded.
        assertOpensTheDialer(notification("Bob Brown " + app.getString(R.string.gcm_user_added_msg)));
    }

    @Test
    public void updateCodesFetchWhatChangedOnTheServer() throws Exception {
        // One changed row is put in each of the outgoing, roaming and country tables, so every
        // fetched table can be checked by a single value.
        RatesEndpoints.Tables tables = RatesEndpoints.tables(backend.state)
                .setOutgoing("Germany", "Mobile", 0.06, "4915", "DEU")
                .setRoaming("Italy", "ITA", 1.4, 0.12)
                .setCountry("Testland", "ZZZ", "999", true);
        // The switch port, app version and balance are changed on the server before the pushes, so
        // each update code has something new to fetch.
        backend.state.switchPort = 5070;
        backend.state.appVersion = "2.0";
        backend.state.appVersionType = 2;
        subscriber.balance = 7.5;
        // One push per code, sent in this order. The test checks only the combined outcome after
        // the wait.
        for (String code : new String[]{"AJ016", "AJ026", "AJ027", "AJ005", "AJ030", "AJ009"}) {
            push(app, "type", "2", "update", code);
        }
        // The fetches run in the background. The wait ends only when all five preference flags
        // read false and the balance reads the server's 7.5, so none of the assertions below race
        // a fetch that is still running.
        waitFor("every update stored", () -> !AppSharedPreferences.isOutgoingRatesSynced(app)
                && !AppSharedPreferences.isRoamingRatesSynced(app) && !AppSharedPreferences.isCurrencyListSynced(app)
                && !AppSharedPreferences.isSwitchInfo(app) && !AppSharedPreferences.isAppUpdate(app)
                && AppSharedPreferences.getBalance(app) == 7.5f);
        // The stored outgoing rates hold exactly as many rows as the server's table, so the app
        // replaced the table rather than adding to it.
        assertEquals(tables.outgoing.size(), column(CheckRatesTable.CONTENT_URI, "_id", null).size());
        assertEquals("[0.06]", column(CheckRatesTable.CONTENT_URI, "ratePerMin", "destinationName='Germany'").toString());
        assertEquals("[0.12]", column(RoamingRatesTable.CONTENT_URI, "ajuraRates", "countryIso='ITA'").toString());
        assertEquals("[1]", column(CountryListTable.CONTENT_URI, "didStatus", "countryISO='ZZZ'").toString());
        // The host comes from the registered user and the port from the new `switchPort`, giving
        // "sip.example:5070". The switch update also starts RegisterService.
        assertEquals("sip.example:5070", AppSharedPreferences.getUser(app).getServer());
        assertTrue(AppTestSupport.startedService(app, com.welnelin.app.service.RegisterService.class) != null);
        assertEquals("2.0", AppSharedPreferences.getNewVersionDetail(app).getVersion());
        assertTrue(broadcast("com.welnelin.app.APPUPDATE") != null && broadcast("com.welnelin.app.BALANCE") != null);
    }

    @Test
    public void forwardingCheckStoresTheFirstSuccess() throws Exception {
        AppSharedPreferences.saveRoamingAvailability(app, true);
        AppSharedPreferences.saveDidNumber(app, "33100000009");
        // A "486BUSY" result leaves the forwarding status false. Only "200OK" sets it, and that is
        // also when the verification broadcast goes out.
        push(app, "type", "3", "FRDCHK", "486BUSY");
        assertFalse(AppSharedPreferences.isTestCallForwardingStatus(app));
        push(app, "type", "3", "FRDCHK", "200OK");
        assertTrue(AppSharedPreferences.isTestCallForwardingStatus(app));
        assertTrue(broadcast("com.welnelin.app.ACTION_CALL_FORWARDING_VERIFICATION") != null);
        // once verified, a later failed check does not undo it
        push(app, "type", "3", "FRDCHK", "486BUSY");
        assertTrue(AppSharedPreferences.isTestCallForwardingStatus(app));
    }

    @Test
    public void infoAndFamilySharingNotificationsOpenTheDialer() throws Exception {
        // Type 4 shows the push's text as it is.
        push(app, "type", "4", "info", "Calls to France are half price this week");
        assertOpensTheDialer(notification("Calls to France are half price this week"));
        String[] texts = {"gcm_family_sharing_add", "gcm_family_sharing_edit", "gcm_family_sharing_remove",
                "gcm_remove_from_parent_family_list"};
        // Operations 1 to 5 for the same number. The four string resources below are formatted
        // with "+" and the number, and each one must show up.
        for (int op = 1; op <= 5; op++) push(app, "type", "14", "familyShare", FRIEND + "|" + op);
        for (String text : texts) {
            int id = app.getResources().getIdentifier(text, "string", app.getPackageName());
            // `notification` throws when no notification carries the text, so this loop asserts
            // all four family texts without an explicit assert.
            notification(app.getString(id, "+" + FRIEND));
        }
        // One info notification plus four family ones gives 5. A sixth would mean operation 5
        // posted something too.
        assertEquals("operation 5 notifies nothing", 5, notifications().size());
    }

    @Test
    public void renewalResyncsTheNumbersAndNotifies() throws Exception {
        // The server lists one number with a renewal date one month later than the device's copy.
        // The device also holds a second number that the server no longer returns.
        Map<String, JSONObject> numbers = new LinkedHashMap<>();
        numbers.put("33100000001", new JSONObject().put("didNumber", "33100000001").put("destCountry", "FRA")
                .put("destCountryNum2", NUMBER).put("renewalDate", "2030-01-31").put("priority", 0));
        subscriber.data.put(NumbersEndpoints.NUMBERS, numbers);
        subscriber.password = "new-secret";
        // Rows are written straight into the provider, so the resync has something to replace and
        // something to drop.
        storeNumber("33100000001", "2029-12-31");
        storeNumber("33100000002", "2029-06-30");

        push(app, "type", "5", "renew", "Your global number was renewed");
        // After the resync, only the server's number is left (2 rows become 1), and it carries the
        // server's renewal date.
        waitFor("numbers resynced", () -> column(AjuraNumberTable.CONTENT_URI, "ajura_number", null).size() == 1);
        assertEquals("[2030-01-31]", column(AjuraNumberTable.CONTENT_URI, "ajura_renewal_date", null).toString());
        // The renewal also brings down the subscriber's current password.
        assertEquals("new-secret", AppSharedPreferences.getUser(app).getPassword());
        waitFor("renewal notified", () -> notifications().size() == 1);
        assertOpensTheDialer(notification("Your global number was renewed"));
    }

    @Test
    public void zeroBalanceNotificationOpensBuyCredits() throws Exception {
        DeviceContacts.install();
        DeviceContacts.addContact(app, "Bob Brown", "+44 7700 900555");
        // The payload is a contact name and a number separated by a comma and ending with a full
        // stop. The notification puts the name between the two low-balance strings.
        push(app, "type", "6", "zeroBal", "Bob Brown, " + FRIEND + ".");
        Notification missed = notification(app.getString(R.string.gcm_low_bal_msg_1) + " Bob Brown "
                + app.getString(R.string.gcm_low_bal_msg_2));
        assertEquals(BuyCreditsActivity.class.getName(),
                shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
        // A payload of "0" names nobody, so the plain low-balance message is shown instead.
        push(app, "type", "6", "zeroBal", "0");
        notification(app.getString(R.string.gcm_low_bal_msg));
    }

    @Test
    public void voicemailAndCreditTransferNotificationsEachOpenTheirScreen() throws Exception {
        // The server balance is set before the credit-transfer push, because that push fetches the
        // balance. The wait below confirms that the fetch happened.
        subscriber.balance = 25;
        push(app, "type", "7", "voicemail", "New voicemail from +33612345678");
        push(app, "type", "13", "creditTransfer", FRIEND + "|20");
        waitFor("balance refreshed", () -> AppSharedPreferences.getBalance(app) == 25f);

        Notification voicemail = notification("New voicemail from +33612345678");
        // The "FRIEND|20" payload is split at the bar: the number gets a plus sign and 20 is the
        // amount, both passed as the resource's format arguments.
        Notification credit = notification(app.getString(R.string.gcm_msg_transfer_credit, "+" + FRIEND, "20"));
        // One MainActivity takes both intents in turn. The voicemail intent swaps in the voicemail
        // fragment, and the credit intent starts BalanceTransferActivity.
        ActivityController<MainActivity> main = mainOnSettings();
        main.newIntent(shadowOf(voicemail.contentIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main) instanceof VoiceMailFragment);
        main.newIntent(shadowOf(credit.contentIntent).getSavedIntent());
        assertEquals(BalanceTransferActivity.class.getName(), nextStarted(main.get()));
    }

    @Test
    public void registerAgainRegistersOverSip() throws Exception {
        // Type 10 carries no other extras. The test then registers over SIP and checks that the
        // registered URI carries the user's number.
        push(app, "type", "10");
        AppTestSupport.registerSip(app);
        assertTrue(SimulatedPeer.registeredUris().get(0).contains(NUMBER));
    }

    @Test
    public void deviceVerificationAndCallerIdStatusAreHandedOnAndStored() throws Exception {
        push(app, "type", "11", "routerRegister", "1");
        // The "1" payload comes back as an int `device_status` extra on the verification
        // broadcast. The -1 default would show up if the extra were missing.
        assertEquals(1, broadcast("com.welnelin.app.ACTION_DEVICE_VERIFICATION").getIntExtra("device_status", -1));

        AppSharedPreferences.saveCallerId(app, "33100000001");
        push(app, "type", "12", "callIdStatus", "1");
        assertEquals(1, AppSharedPreferences.getCallerIdStatus(app));
        push(app, "type", "12", "callIdStatus", "2");
        assertEquals(2, AppSharedPreferences.getCallerIdStatus(app));
        assertEquals("33100000001", AppSharedPreferences.getCallerId(app));
        // Status 0 clears the stored caller ID as well, whereas status 2 kept it.
        push(app, "type", "12", "callIdStatus", "0");
        assertEquals(0, AppSharedPreferences.getCallerIdStatus(app));
        assertNull(AppSharedPreferences.getCallerId(app));
    }

    @Test
    public void aNewRegistrationIdIsSentToTheServer() throws Exception {
        // The C2DM send permission is granted before the registration broadcasts are sent.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // a failed registration keeps nothing
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE").putExtra("registration_id", "gcm-bad"));
        shadowOf(getMainLooper()).idle();
        // A broadcast carrying an `error` extra keeps nothing, even though it also holds a
        // registration ID, and it starts no upload service.
        assertEquals("", GcmRegistrationHelper.getRegistrationId(app));
        assertNull(AppTestSupport.startedService(app, SendChangedGcmRegIdService.class));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
                .putExtra("registration_id", "gcm-new-1"));
        shadowOf(getMainLooper()).idle();
        assertEquals("gcm-new-1", GcmRegistrationHelper.getRegistrationId(app));
        Intent started = AppTestSupport.startedService(app, SendChangedGcmRegIdService.class);
        // Robolectric only records started services, so the recorded intent is run by hand. That
        // lets the upload reach the server and set the GCM status.
        Robolectric.buildService(SendChangedGcmRegIdService.class, started).create().startCommand(0, 1);
        waitFor("saved on the server", () -> "SUCCESS".equals(AppSharedPreferences.getGcmStatus(app)));
        assertEquals("gcm-new-1", subscriber.regKey);
        assertFalse(AppSharedPreferences.isGcmRegIdChanged(app));
        // The uploaded ID is now the subscriber's `regKey`, the changed flag is cleared, and the
        // request names "ANDROID" as its originator.
        assertEquals("ANDROID", backend.requests("saveregkey").get(0).get("originator"));
    }

    @Test
    public void chatSdkPushOpensTheSdkChatLoggedInWithTheUsersDetails() throws Exception {
        ChatServer server = ChatServer.start();
        // The SDK's content provider is acquired and released once before the stored registration
        // ID and the push.
        app.getContentResolver().acquireContentProviderClient("com.elvalio.revechatsdk.contentprovider.com.welnelin.app").close();
        GcmRegistrationHelper.storeRegistrationId(app, "gcm-reg-7");
        push(app, "source", "revesdk", "message", "We are here to help", "name", "Support");

        // A push with source "revesdk" is the only notification in this test, so it sits at index
        // 0.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        ActivityController<ReveChatActivity> chat = Robolectric.buildActivity(ReveChatActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        try {
            // The test waits for the login frame, then checks that it carries the app's client ID,
            // the registration ID stored above and the registered user's name.
            waitFor("login", () -> server.last(16) != null);
            JSONObject login = server.last(16);
            assertEquals(AppConfig.clientId, login.optString("account"));
            assertEquals("gcm-reg-7", login.optString("device-id"));
            assertEquals("Alice", login.optString("name"));
            waitFor("chat screen", () -> chat.get().getSupportFragmentManager()
                    .findFragmentById(com.elvalio.revechatsdk.R.id.container) instanceof ChatFragment);
        } finally {
            // `ConnectionManager.INSTANCE` lives for the whole process. The activity is torn down
            // and the connection dropped, and the test waits for DISCONNECTED, so no later test
            // inherits a live chat connection.
            chat.pause().stop().destroy();
            server.dropConnection();
            waitFor("chat closed", () -> ConnectionManager.INSTANCE.getState() == ConnectionState.DISCONNECTED);
        }
    }

    // ---- rules and error paths

    @Test
    public void notificationSettingsAndTheSignedInUserGateThePushes() throws Exception {
        // With all three notification settings off, none of the four pushes below posts a
        // notification.
        AppSharedPreferences.saveNotificationSettings(app, new FeatureFlags(false, false, false));
        push(app, "type", "4", "info", "general news");
        push(app, "type", "7", "voicemail", "a voicemail");
        push(app, "type", "13", "creditTransfer", FRIEND + "|20");
        push(app, "type", "9", "support", "a reply", "timestamp", "1700000000000");
        assertTrue(notifications().isEmpty());
        // A muted credit transfer does not even fetch the balance. A support reply is still
        // counted as unseen.
        assertTrue("no balance fetched for a muted transfer", backend.requests("getbalance").isEmpty());
        assertEquals("the reply is stored all the same", 1, com.welnelin.app.support.SupportUtils.countUnseenSupportMessages(app));
        // the low balance and family sharing notices come whatever the settings
        push(app, "type", "6", "zeroBal", "0");
        push(app, "type", "14", "familyShare", FRIEND + "|1");
        // Only the low-balance and family-sharing notices are posted, giving 2.
        assertEquals(2, notifications().size());

        // no signed-in user: pushes are not for this device any more; an unknown type does nothing
        app.getSharedPreferences("registration_preferences", 0).edit().remove("user_id").commit();
        // Settings are turned back on, so anything ignored now is ignored because `user_id` was
        // removed. The count stays at 2 for both the info push and the unknown type 99.
        AppSharedPreferences.saveNotificationSettings(app, new FeatureFlags(true, true, true));
        push(app, "type", "4", "info", "for someone else");
        push(app, "type", "99");
        assertEquals(2, notifications().size());
        // GCM's own reports are shown as they come
        push(app, "message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
        // A GCM `send_error` report is shown as "Send error: " followed by the extras bundle's
        // string form, so only the prefix is checked.
        boolean reported = false;
        for (Notification n : notifications()) {
            reported |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Send error: Bundle[");
        }
        assertTrue(reported);
    }

    // ---- helpers

    /** MainActivity shown on another screen than the dialer (the settings). */
    private ActivityController<MainActivity> mainOnSettings() {
        // Item 6 of the navigation drawer list is clicked and the main looper is idled so the
        // fragment change completes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        android.widget.ListView drawer = (android.widget.ListView) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        shadowOf(drawer).performItemClick(6);
        shadowOf(getMainLooper()).idle();
        // This proves the start screen is not the dialer, so a later PhoneFragment can only come
        // from the intent being tested.
        assertFalse(shown(main) instanceof PhoneFragment);
        return main;
    }

    /** Tapping the notification brings MainActivity back from the settings to the dialer. */
    private void assertOpensTheDialer(Notification notification) {
        // The notification's saved intent goes to the already running activity through
        // `newIntent`, as a tap on a notification for a live activity would.
        ActivityController<MainActivity> main = mainOnSettings();
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main) instanceof PhoneFragment);
    }

    /**
     * The fragment currently in the main content container, or null if none is there.
     */
    private static Fragment shown(ActivityController<MainActivity> main) {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The started activities are drained in order. Intents with no component are skipped, and the
     * first one that names a class is returned, or null if there is none.
     */
    private static String nextStarted(MainActivity main) {
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) return next.getComponent().getClassName();
        }
        return null;
    }

    /**
     * Every notification posted through the app's NotificationManager, as Robolectric recorded it.
     */
    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notification showing this text. */
    private Notification notification(String text) {
        // A match is found by exact equality with the notification's EXTRA_TEXT.
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) {
            String shown = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (shown.equals(text)) return n;
            texts.add(shown);
        }
        // On failure, every text that was shown is listed.
        throw new AssertionError("no notification \"" + text + "\" among " + texts);
    }

    /**
     * Returns the last recorded broadcast with this action, or null. Callers use the null check as
     * "was sent".
     */
    private Intent broadcast(String action) {
        Intent found = null;
        // The loop runs to the end, so a later match replaces an earlier one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /**
     * Reads one column of the rows that match `selection`, which may be null for all rows, each
     * value as a string.
     */
    private List<String> column(Uri uri, String column, String selection) {
        List<String> found = new ArrayList<>();
        // The cursor is closed by try-with-resources even when an assertion in a caller fails
        // later.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        return found;
    }

    /**
     * Gathers the data1 values of all contacts data rows with this mimetype into a list string
     * such as "[a, b]", so a single assertEquals checks both the count and the values.
     */
    private String contactData(String mimeType) {
        List<String> found = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                "mimetype=?", new String[]{mimeType}, null)) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        return found.toString();
    }

    /**
     * Writes a number row straight into the provider with country "FRA" and the given renewal
     * date, to give the renewal test rows to replace.
     */
    private void storeNumber(String number, String renewalDate) {
        ContentValues values = new ContentValues();
        values.put("ajura_number", number);
        values.put("ajura_country_iso", "FRA");
        values.put("ajura_renewal_date", renewalDate);
        app.getContentResolver().insert(AjuraNumberTable.CONTENT_URI, values);
    }
}
