/*
 * Robolectric tests for the contact list, call history, favourites, the contact pickers, speed
 * dial and the contact sync that marks app users. setUp puts two device contacts in place, one
 * written with the +44 prefix and one in national form, and marks only BOB as registered on the
 * backend stub, so a sync finds exactly one app user. start() opens MainActivity and polls until
 * the sync has stored BOB as an app user and at least two phone-book rows, so later checks see a
 * settled list. The static helpers find rows by the text they show and collect one text view per
 * shown row, so the checks read the screens as a user sees them.
 */
package com.welnelin.app.dialer.contacts;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.find;
import static com.welnelin.app.AppTestSupport.isAppUser;
import static com.welnelin.app.AppTestSupport.registeredUser;
import static com.welnelin.app.AppTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.balancetransfer.BalanceTransferActivity;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.AjuraFavouriteContactsTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.database.calllog.SpeedDialTable;
import com.welnelin.app.dialer.PhoneFragment;
import com.welnelin.app.dialer.favourite.FavouriteListPicker;
import com.welnelin.app.dialer.favourite.FavouriteUtils;
import com.welnelin.app.dialer.history.CallHistoryStore;
import com.welnelin.app.dialer.history.CallRecord;
import com.welnelin.app.dialer.history.HistoryDetailFragment;
import com.welnelin.app.speeddial.SpeedDialActivity;
import com.welnelin.app.sync.account.AccountUtils;
import com.welnelin.app.sync.account.AuthenticatorService;
import com.welnelin.app.sync.syncadapter.CallIntentActivity;
import com.welnelin.app.sync.syncadapter.SyncAdapter;
import com.welnelin.app.sync.syncadapter.SyncService;
import com.welnelin.app.sync.syncadapter.SyncUtils;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.DeviceContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * BOB is the digit form of the first device contact's number; DAVE is added as a device
     * contact only in the tests that need a third one.
     */
    static final String BOB = "447700900555", DAVE = "447700900777";

    Backend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        registeredUser(app, backend, 5f);
        DeviceContacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.addContact(app, "Bob Brown", "+44 7700 900555");
        DeviceContacts.addContact(app, "Carol White", "07700 900666");
        // Only BOB answers as registered, so the other contact comes back as not an app user.
        backend.state.subscriber(BOB).registered = true;
    }

    /** Starts the app as the user does and waits until its contact sync has recorded the app user. */
    MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("contact sync", () -> isAppUser(app, BOB) && rows(PhoneBookTable.CONTENT_URI) >= 2);
        return main;
    }

    int rows(Uri table) {
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            // -1 when the provider returns no cursor, which stays distinct from 0 for an empty
            // table.
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void contactsTab() throws Exception {
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        ListView list = (ListView) main.findViewById(R.id.list_view_contact);
        // The list holds both device contacts plus one further entry, in this order.
        waitFor("contacts", () -> texts(list, R.id.contactName).equals(asList("Bob Brown", "Carol White", "WelneLin Callback")));
        waitFor("app user marked", () -> row(list, "Bob Brown").findViewById(R.id.ajuraUser).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, "Carol White").findViewById(R.id.ajuraUser).getVisibility());

        SearchView search = search(main);
        // setQuery with submit false filters the list as typing would.
        search.setQuery("car", false);
        waitFor("search", () -> texts(list, R.id.contactName).equals(asList("Carol White")));
        search.setQuery("", false);
        waitFor("all again", () -> texts(list, R.id.contactName).size() == 3);

        main.findViewById(R.id.addNewContact).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());

        View bob = row(list, "Bob Brown");
        // The item id passed is 0; the click is expected to replace the container with the
        // contact's detail.
        list.performItemClick(bob, list.getPositionForView(bob), 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactDetailFragment);
        assertEquals("Bob Brown", ((TextView) main.findViewById(R.id.contactName)).getText().toString());
        View number = ((ViewGroup) main.findViewById(R.id.contactNumbers)).getChildAt(0);
        assertEquals("+44 7700 900555", ((TextView) number.findViewById(R.id.contactNumber)).getText().toString());
        assertEquals(View.VISIBLE, number.findViewById(R.id.ajuraUser).getVisibility());
        number.performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // The free-call option shows because this number belongs to an app user.
        assertEquals(View.VISIBLE, options.findViewById(R.id.callForFree).getVisibility());
    }

    @Test
    public void callHistoryTab() throws Exception {
        String today = AppUtils.currentDate(), yesterday = AppUtils.yesterdayDate();
        // Two app calls (kind 2) to BOB today, one dialled and one missed, and a received roaming
        // call (kind 1) yesterday to the other contact's number in international digits.
        call(BOB, 1, 2, today, "c1");
        call(BOB, 2, 2, today, "c2");
        call("447700900666", 3, 1, yesterday, "c3");
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // The number stored as 447700900666 shows under the contact saved in national form, so
        // history matches contacts across the two forms.
        waitFor("history", () -> texts(list, R.id.contactName).equals(asList("Carol White", "Bob Brown")));
        assertEquals(asList("Yesterday", "Today"), texts(list, R.id.callDate));
        // "App" keeps only kind 2 calls and "Roaming" only kind 1, so each filter leaves one
        // contact.
        text(list, "App").performClick();
        waitFor("app calls", () -> texts(list, R.id.contactName).equals(asList("Bob Brown")));
        text(list, "Roaming").performClick();
        waitFor("roaming calls", () -> texts(list, R.id.contactName).equals(asList("Carol White")));
        text(list, "All").performClick();
        waitFor("all calls", () -> texts(list, R.id.contactName).size() == 2);

        View bob = row(list, "Bob Brown");
        list.performItemClick(bob, list.getPositionForView(bob), 0);
        shadowOf(getMainLooper()).idle();
        HistoryDetailFragment detail = (HistoryDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView calls = (ListView) detail.getView().findViewById(R.id.listView);
        // The detail lists that contact's calls of the day: the missed call, then the dialled one.
        waitFor("calls of the day", () -> texts(calls, R.id.callMode).equals(asList("Missed", "Outgoing")));
        assertEquals("Bob Brown", ((TextView) detail.getView().findViewById(R.id.contactName)).getText().toString());
        assertEquals("Today", ((TextView) detail.getView().findViewById(R.id.day)).getText().toString());
        // Delete-all from the detail screen removes only that contact's calls of the day, so the
        // other contact stays in the list.
        menu(main, R.id.action_delete_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        shadowOf(getMainLooper()).idle();
        ListView history = (ListView) main.findViewById(R.id.listView);
        waitFor("deleted", () -> texts(history, R.id.contactName).equals(asList("Carol White")));

        menu(main, R.id.action_delete_all);
        Dialog clear = ShadowDialog.getLatestDialog();
        // From the history list itself, delete-all asks before clearing everything.
        assertEquals("Clear the whole call history?", ((TextView) clear.findViewById(R.id.textMessageContent)).getText().toString());
        clear.findViewById(R.id.buttonYes).performClick();
        waitFor("cleared", () -> texts(history, R.id.contactName).isEmpty());
        // The empty message sits in the list's parent, not in the list.
        assertEquals("No calls yet", text((View) history.getParent(), "No calls yet").getText().toString());
    }

    @Test
    public void favouritesPicker() throws Exception {
        FavouriteListPicker picker = Robolectric.buildActivity(FavouriteListPicker.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_view_contact);
        // The picker lists only the device contacts, without the extra entry the contacts tab
        // shows.
        waitFor("contacts", () -> texts(list, R.id.contactName).equals(asList("Bob Brown", "Carol White")));
        search(picker).setQuery("car", false);
        waitFor("search", () -> texts(list, R.id.contactName).equals(asList("Carol White")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        // lookupContactId finds the contact from the number as it was saved, spaces included.
        String carol = ContactUtils.lookupContactId(app, "07700 900666");
        assertTrue(FavouriteUtils.isFavourite(app, carol));
        assertFalse(FavouriteUtils.isFavourite(app, ContactUtils.lookupContactId(app, BOB)));
    }

    @Test
    public void contactPicker() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.balance).performClick();
        BalanceTransferActivity transfer = Robolectric.buildActivity(BalanceTransferActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        transfer.findViewById(R.id.pickAjuraContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(transfer).getNextStartedActivityForResult();
        // The picker is started for a result; the test builds it from the recorded intent and
        // later hands its result back with receiveResult, as the system would.
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_view_contact);
        waitFor("app users only", () -> texts(list, R.id.contactName).equals(asList("Bob Brown")));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ajuraUser).getVisibility());
        SearchView search = search(picker);
        search.setQuery("car", false);
        // A search with no app-user match hides the list altogether.
        waitFor("no app user named car", () -> list.getVisibility() == View.GONE);
        search.setQuery("bo", false);
        waitFor("search", () -> texts(list, R.id.contactName).equals(asList("Bob Brown")));
        list.getChildAt(0).findViewById(R.id.phoneContactLayout).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(transfer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("+44 7700 900555", ((TextView) transfer.findViewById(R.id.mobileNumber)).getText().toString());
    }

    @Test
    public void speedDial() throws Exception {
        MainActivity main = start();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 6 opens the screen that holds the speed-dial entry.
        shadowOf(drawer).performItemClick(6);
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.settings_speeddial).performClick();
        SpeedDialActivity dial = Robolectric.buildActivity(SpeedDialActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first slot starts a contact pick for a result.
        dial.findViewById(R.id.userImageView1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(dial).getNextStartedActivityForResult();
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_view_contact);
        waitFor("phone book", () -> texts(list, R.id.contactName).containsAll(asList("Bob Brown", "Carol White")));
        search(picker).setQuery("car", false);
        waitFor("search", () -> texts(list, R.id.contactName).equals(asList("Carol White")));
        row(list, "Carol White").findViewById(R.id.phoneContactLayout).performClick();
        shadowOf(dial).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("Carol White (07700 900666) is now on speed dial 1.", ShadowToast.getTextOfLatestToast());
        assertEquals("Carol White", ((TextView) dial.findViewById(R.id.nameTextView1)).getText().toString());
        assertEquals("07700 900666", ((TextView) dial.findViewById(R.id.numberTextView1)).getText().toString());
        // Exactly one speed-dial row is stored for slot 1.
        assertEquals(1, rows(SpeedDialTable.CONTENT_URI));

        dial.findViewById(R.id.removeImageView1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Remove Carol White (07700 900666) from speed dial 1?",
                ((TextView) confirm.findViewById(R.id.textMessageContent)).getText().toString());
        confirm.findViewById(R.id.buttonYes).performClick();
        assertEquals(0, rows(SpeedDialTable.CONTENT_URI));
        // Removal clears the slot's name and hides its remove button.
        assertEquals("", ((TextView) dial.findViewById(R.id.nameTextView1)).getText().toString());
        assertEquals(View.GONE, dial.findViewById(R.id.removeImageView1).getVisibility());
    }

    @Test
    public void contactSync() throws Exception {
        start();
        Backend.Request sent = backend.requests("azuracontacts").get(0);
        assertEquals(NUMBER, sent.get("tnumber"));
        // Numbers are posted as digits only: "+44 7700 900555" loses '+' and spaces, and the
        // national "07700 900666" has its leading 0 replaced by 44, giving 447700900666.
        assertEquals("[\"447700900555\",\"447700900666\"]", sent.json.getJSONArray("contacts").toString());
        waitFor("Carol synced", () -> rows(AjuraContactTable.CONTENT_URI) >= 2);
        assertFalse(isAppUser(app, "447700900666"));
        try (Cursor book = app.getContentResolver().query(PhoneBookTable.CONTENT_URI, new String[]{"display_name", "contact_number"},
                null, null, "display_name")) {
            book.moveToFirst();
            assertEquals("Bob Brown", book.getString(0));
            assertEquals("+44 7700 900555", book.getString(1));
        }
        // the app user's contact got the app's profile row, in a raw contact of the app's account
        // (the contacts app shows it, and a tap on it opens the app's call screen)
        try (Cursor profile = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"contact_id", "account_type", "data3", "_id"}, "mimetype=? AND data1=?",
                new String[]{SyncUtils.MIME_TYPE_PROFILE, "PING" + BOB}, null)) {
            assertTrue(profile.moveToFirst());
            assertEquals(ContactUtils.lookupContactId(app, BOB), profile.getString(0));
            assertEquals("com.welnelin.app.network.sync.syncadapter", profile.getString(1));
            assertEquals("WelneLin Call +" + BOB, profile.getString(2));
            Uri row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, profile.getLong(3));
            // Viewing the row with its own MIME type must resolve to CallIntentActivity, which is
            // how a tap in the contacts app opens the call screen.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, app.getContentResolver().getType(row));
            assertEquals(CallIntentActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        // the sync framework finds the app's authenticator and sync adapter
        PackageManager pm = app.getPackageManager();
        // The sync framework finds these services by action, and reads the sync adapter's XML from
        // the service meta-data.
        Intent auth = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        ResolveInfo authenticator = pm.resolveService(auth, PackageManager.GET_META_DATA);
        assertEquals(AuthenticatorService.class.getName(), authenticator.serviceInfo.name);
        assertNotNull(Robolectric.buildService(AuthenticatorService.class, auth).create().get().onBind(auth));
        Intent sync = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo adapter = pm.resolveService(sync, PackageManager.GET_META_DATA);
        assertEquals(SyncService.class.getName(), adapter.serviceInfo.name);
        assertEquals(R.xml.syncadapter, adapter.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
        assertNotNull(Robolectric.buildService(SyncService.class, sync).create().get().onBind(sync));
        // The account must exist and be set to sync contacts automatically.
        AccountUtils.registerAccount(app);
        Account account = AccountUtils.createAccount();
        assertEquals(asList(account), asList(AccountManager.get(app).getAccountsByType(account.type)));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void syncPostsEachNumberOnceAndKeepsUnansweredOnes() throws Exception {
        backend.state.subscriber(BOB).registered = false;
        // A star code is never posted; the first request below holds only the two phone numbers.
        DeviceContacts.addContact(app, "Voicemail", "*123#");
        SyncAdapter.runSync(app);
        // With no app user in the reply, nothing is stored.
        assertEquals(0, rows(AjuraContactTable.CONTENT_URI));
        backend.state.subscriber(BOB).registered = true;
        SyncAdapter.runSync(app);
        assertTrue(isAppUser(app, BOB));
        assertFalse(isAppUser(app, "447700900666"));
        backend.state.subscriber(DAVE).registered = true;
        DeviceContacts.addContact(app, "Dave Green", "+44 7700 900777");
        SyncAdapter.runSync(app);
        // Four runs give three posts: the first two send both numbers, since the first stored
        // nothing; the third sends only DAVE's new number; the fourth sends none.
        SyncAdapter.runSync(app);
        assertTrue(isAppUser(app, DAVE));
        assertEquals(asList("[\"447700900555\",\"447700900666\"]", "[\"447700900555\",\"447700900666\"]", "[\"447700900777\"]"),
                posted());
        // The flag must be cleared after each run, or a later sync would be refused.
        assertFalse(SyncAdapter.isSyncing);
    }

    @Test
    public void syncGoesOnAfterAReplyThatIsNotAList() throws Exception {
        Backend.Endpoint contacts = backend.endpoint("azuracontacts");
        // Replaces the endpoint with a plain-text reply; the finally block restores it so the
        // second run and later tests get the usual reply even if runSync throws.
        backend.register("azuracontacts", r -> "Service temporarily unavailable");
        try {
            SyncAdapter.runSync(app);
        } finally {
            backend.register("azuracontacts", contacts);
        }
        assertFalse(SyncAdapter.isSyncing);
        SyncAdapter.runSync(app);
        // After the bad reply the next run still posts and marks BOB.
        assertTrue(isAppUser(app, BOB));
    }

    @Test
    public void contactAddedWhileRunningIsSyncedAndMarked() throws Exception {
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        ListView list = (ListView) main.findViewById(R.id.list_view_contact);
        backend.state.subscriber(DAVE).registered = true;
        DeviceContacts.addContact(app, "Dave Green", "+44 7700 900777");
        waitFor("Dave marked", () -> hasText(list, "Dave Green")
                && row(list, "Dave Green").findViewById(R.id.ajuraUser).getVisibility() == View.VISIBLE);
        // The newest post holds DAVE but not BOB, who is already known.
        String last = posted().get(posted().size() - 1);
        assertTrue(last, last.contains(DAVE) && !last.contains(BOB));
        // The "App users" filter lists both marked contacts and leaves out the other contact.
        text(list, "App users").performClick();
        waitFor("app users only", () -> texts(list, R.id.contactName).equals(asList("Bob Brown", "Dave Green")));
    }

    @Test
    public void historyOfUnknownAndAnonymousCallers() throws Exception {
        String today = AppUtils.currentDate();
        call("447700900666", 1, 1, today, "r1");
        call(DAVE, 2, 2, today, "u1");
        // A roaming call to a number saved as a contact, an app call from an unsaved number, and
        // an app call from "anonymous".
        call("anonymous", 3, 2, today, "a1");
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = (ListView) main.findViewById(R.id.listView);
        waitFor("history", () -> texts(list, R.id.contactNumber).equals(asList("anonymous", DAVE, "447700900666")));
        View anonymous = row(list, "anonymous");
        // Tapping the anonymous row opens no detail; the container keeps PhoneFragment.
        list.performItemClick(anonymous, list.getPositionForView(anonymous), 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhoneFragment);

        View unknown = row(list, DAVE);
        list.performItemClick(unknown, list.getPositionForView(unknown), 0);
        shadowOf(getMainLooper()).idle();
        View detail = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TextView name = (TextView) detail.findViewById(R.id.contactName);
        assertEquals(DAVE, name.getText().toString());
        // The name of an unsaved number offers to show or create a contact for its tel: URI.
        name.performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, create.getAction());
        assertEquals("tel:" + DAVE, create.getDataString());
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();

        ListView history = (ListView) main.findViewById(R.id.listView);
        text(history, "App").performClick();
        waitFor("app calls", () -> texts(history, R.id.contactNumber).equals(asList("anonymous", DAVE)));
        menu(main, R.id.action_delete_all);
        // Delete-all under the "App" filter removes only kind 2 calls, leaving the roaming call.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        text(history, "All").performClick();
        waitFor("roaming call kept", () -> texts(history, R.id.contactNumber).equals(asList("447700900666")));
    }

    @Test
    public void speedDialKeepsOnlyNumbersOfContacts() throws Exception {
        SpeedDialActivity dial = Robolectric.buildActivity(SpeedDialActivity.class).setup().get();
        Intent pick = new Intent(dial, PickContactActivity.class);
        dial.findViewById(R.id.userImageView2).performClick();
        // A number that no device contact holds is refused with a toast and nothing is stored.
        shadowOf(dial).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact_number", "+44 7700 900999"));
        assertEquals("The number is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(SpeedDialTable.CONTENT_URI));
        dial.findViewById(R.id.userImageView2).performClick();
        shadowOf(dial).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact_number", "07700 900666"));
        dial.findViewById(R.id.userImageView2).performClick();
        // Slot 2 is set twice; the second pick replaces the first, so one row remains, showing
        // BOB's contact.
        shadowOf(dial).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact_number", "+44 7700 900555"));
        assertEquals(1, rows(SpeedDialTable.CONTENT_URI));
        assertEquals("Bob Brown", ((TextView) dial.findViewById(R.id.nameTextView2)).getText().toString());
        // A new SpeedDialActivity reads the slot back from the table.
        Activity again = Robolectric.buildActivity(SpeedDialActivity.class).setup().get();
        assertEquals("+44 7700 900555", ((TextView) again.findViewById(R.id.numberTextView2)).getText().toString());
    }

    @Test
    public void pickersWithNothingToPick() throws Exception {
        // contact_type 2 asks for app users only; start() never ran, so no sync has marked one and
        // the empty message shows.
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class,
                new Intent(app, PickContactActivity.class).putExtra("contact_type", 2)).setup().get();
        TextView empty = (TextView) picker.findViewById(R.id.message);
        waitFor("no app users", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No contacts found", empty.getText().toString());
        String carol = ContactUtils.lookupContactId(app, "07700 900666");
        FavouriteUtils.markAsFavourite(app, carol);
        FavouriteListPicker favourites = Robolectric.buildActivity(FavouriteListPicker.class).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.list_view_contact);
        waitFor("contacts", () -> texts(list, R.id.contactName).size() == 2);
        // The other contact was already a favourite, so picking it again leaves one row, not two.
        list.performItemClick(row(list, "Carol White"), 1, 0);
        assertEquals(1, rows(AjuraFavouriteContactsTable.CONTENT_URI));
    }

    List<String> posted() throws Exception {
        List<String> posted = new ArrayList<>();
        for (Backend.Request r : backend.requests("azuracontacts")) posted.add(r.json.getJSONArray("contacts").toString());
        return posted;
    }

    /** A call as the server reports it: direction 1 dialled, 2 missed, 3 received; kind 1 roaming, 2 app. */
    void call(String number, int direction, int kind, String date, String id) {
        // setLookupKey gets the time of day, setPhotoUri the date and setContactId the call id, as
        // this record is filled; duration is 65 seconds.
        CallRecord r = new CallRecord();
        r.setNumber(number);
        r.setCallType(direction);
        r.setCallMode(kind);
        r.setLookupKey("10:00:00");
        r.setPhotoUri(date);
        r.setContactId(id);
        r.setDuration(65);
        CallHistoryStore.addCallRecord(app, r);
    }

    /**
     * Invalidating and idling lets the toolbar rebuild the menu for the fragment now shown before
     * the item is run.
     */
    static void menu(MainActivity main, int id) {
        main.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        find(main.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles first so the toolbar menu exists, then expands the search item so its SearchView is
     * live.
     */
    static SearchView search(Activity main) {
        shadowOf(getMainLooper()).idle();
        Toolbar bar = find(main.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** The texts of one view in each shown row of a list. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first row whose subtree shows the text, else fails with an AssertionError naming
     * that text.
     */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    static boolean hasText(View v, String text) {
        return text(v, text) != null;
    }

    /** The view showing this text. */
    static TextView text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
