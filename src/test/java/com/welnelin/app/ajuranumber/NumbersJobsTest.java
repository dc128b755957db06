/*
 * Drives the app's virtual-number screens end to end through MainActivity under Robolectric, with
 * a Backend started in setUp and a user registered holding a balance of 10. Each test opens the
 * numbers item of the navigation drawer, then taps lists, dialogs and buttons, idling the main
 * looper when the work stays on it and polling with AppTestSupport.waitFor when a server answer is
 * needed. Results are checked on three sides: the fragment and texts on screen, the server's
 * records through NumbersEndpoints and backend.requests, and the app's own numbers table as read
 * back by storedNumbers. Tests that start from an owned number call own before openNumbers, so the
 * server and the table already agree when the activity is built.
 */
package com.welnelin.app.ajuranumber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;
import com.welnelin.stubs.NumbersEndpoints;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Virtual ("WelneLin") numbers from the drawer's numbers item, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NumbersJobsTest {

    /**
     * Numbers are kept as digits without a plus sign; the screens show them with a leading "+",
     * while storedNumbers and the server records hold them as they are here.
     */
    private static final String US_NUMBER = "12025550140";
    private static final String UK_NUMBER = "442079460100";

    private Backend backend;
    private Application app;
    private BackendState.Subscriber user;
    /**
     * Set only by openNumbers, so screen, text and countryList can be used only after a test has
     * opened the numbers screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started before every test, before the user is registered against it, so each test's
        // pools, numbers and recorded requests belong to that test alone.
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // The balance of 10 decides buyANumberWithinTheBalance: the yearly package at $45 is over
        // it, while the monthly one at $5 fits and leaves 5.
        user = AppTestSupport.registeredUser(app, backend, 10f);
    }

    @Test
    public void buyANumberWithinTheBalance() throws Exception {
        openNumbers();
        assertTrue(screen() instanceof SetCountryFragment);
        ListView countries = countryList();
        assertEquals("only the countries with numbers", 10, countries.getCount());
        shadowOf(countries).performItemClick(row(countries, "United Kingdom"));
        // Tapping a country makes the app ask the server for that country's packages, so the
        // package screen appears only after a reply; waitFor polls for it, since a single idle may
        // not be enough.
        AppTestSupport.waitFor("the packages", () -> screen() instanceof AjuraGlobalNumberFragment);
        ListView packages = main.findViewById(R.id.globalPackListView);
        assertEquals("Monthly $5.00", AppTestSupport.texts(packages.getAdapter().getView(0, null, packages)));
        assertEquals("1 year Save 25% $45.00", AppTestSupport.texts(packages.getAdapter().getView(2, null, packages)));

        // a year costs more than the balance of $10
        confirmPackage(packages, 2);
        // The app refuses against its stored balance before sending anything, which is why
        // declining leaves the subscribeazura request list empty.
        assertEquals(app.getString(R.string.ajurapacklowbal), AppTestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        assertTrue(backend.requests("subscribeazura").isEmpty());

        // The monthly package at $5 goes through: the server balance falls from 10 to 5, the
        // number leaves the GBR pool and its renewal date is set 30 days ahead.
        confirmPackage(packages, 0);
        AppTestSupport.waitFor("the new number", () -> screen() instanceof SubscribedAjuraNumberFragment);
        assertTrue(AppTestSupport.texts(main.findViewById(R.id.container)).contains("Your United Kingdom number is +" + UK_NUMBER));
        assertEquals(5.0, user.balance, 0.001);
        assertFalse(NumbersEndpoints.pool(backend.state, "GBR").contains(UK_NUMBER));
        // The expected renewal date is today plus 30 days, written as yyyy-MM-dd, the form the
        // server record uses.
        Calendar renewal = Calendar.getInstance();
        renewal.add(Calendar.DAY_OF_YEAR, 30);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(renewal.getTime());
        assertEquals(date, NumbersEndpoints.numbers(user).get(UK_NUMBER).getString("renewalDate"));
        // A new number forwards to the user's registered NUMBER with priority 0, and the table row
        // has the form number|country|renewal|forward|priority.
        assertEquals(UK_NUMBER + "|GBR|" + date + "|" + AppTestSupport.NUMBER + "|0", storedNumbers());
    }

    @Test
    public void myNumbersAndWhereTheyForward() throws Exception {
        // Two owned numbers that differ only in priority: 0 for the US number, 1 for the UK one.
        own(US_NUMBER, "USA", "2027-03-01", AppTestSupport.NUMBER, 0);
        own(UK_NUMBER, "GBR", "2027-05-20", AppTestSupport.NUMBER, 1);
        openNumbers();
        ListView list = main.findViewById(R.id.listView);
        // With priority 0 the row shows the forward number and its country (NUMBER appears as
        // +447700900123 United Kingdom); with priority 1 it shows "WelneLin app" instead, and the
        // renewal date 2027-03-01 is shown as 01-Mar-2027.
        assertEquals("+12025550140 United States +447700900123 United Kingdom Renewal date : 01-Mar-2027",
                AppTestSupport.texts(list.getChildAt(0)));
        assertEquals("+442079460100 United Kingdom WelneLin app Renewal date : 20-May-2027", AppTestSupport.texts(list.getChildAt(1)));

        // Opening a number's details needs no server call, so one idle is enough here.
        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(AppTestSupport.texts(main.findViewById(R.id.container)).startsWith("+12025550140 United States +447700900123"));
        changeForwarding(R.id.listItem1, "Forward to the app");
        // After "Forward to the app" is accepted, the detail's local-number text reads "App" and
        // the server record's priority becomes 1; the next step switches it back to 0.
        AppTestSupport.waitFor("forwarded to the app", () -> "App".equals(text(R.id.myLocalNumber)));
        assertEquals(1, NumbersEndpoints.numbers(user).get(US_NUMBER).getInt("priority"));

        changeForwarding(R.id.listItem1, "Forward to my number");
        AppTestSupport.waitFor("forwarded to my number", () -> "+447700900123".equals(text(R.id.myLocalNumber)));
        assertEquals(0, NumbersEndpoints.numbers(user).get(US_NUMBER).getInt("priority"));

        // The third choice leaves the details for ChangeForwardNumberFragment, whose country field
        // opens the same country list.
        changeForwarding(R.id.listItem3, "Forward to another number");
        assertTrue(screen() instanceof ChangeForwardNumberFragment);
        ListView countries = countryList();
        shadowOf(countries).performItemClick(row(countries, "Germany"));
        shadowOf(getMainLooper()).idle();
        // Picking Germany fills in its dialling code, +49.
        assertEquals("+49", text(R.id.ajuraCountryCode));
        ((EditText) main.findViewById(R.id.ajuraInsertNumber)).setText("301234");
        main.findViewById(R.id.changeForwardNumber).performClick();
        // "301234" is turned down with the valid-number dialog; the longer "30123456" on the next
        // try is accepted.
        assertEquals(app.getString(R.string.enter_valid_forwarding_number), AppTestSupport.dialogMessage());
        ((EditText) main.findViewById(R.id.ajuraInsertNumber)).setText("30123456");
        main.findViewById(R.id.changeForwardNumber).performClick();
        AppTestSupport.waitFor("the list again", () -> screen() instanceof AjuraNumberListFragment);
        // The server stores the new forward number as the country code and the typed digits joined
        // with no plus: "49" + "30123456".
        assertEquals("4930123456", NumbersEndpoints.numbers(user).get(US_NUMBER).getString("destCountryNum2"));
        shadowOf(getMainLooper()).idle();
        ListView updated = main.findViewById(R.id.listView);
        assertTrue(AppTestSupport.texts(updated.getChildAt(0)).contains("+4930123456 Germany"));
        // Only the US row changes, taking the new forward number and keeping priority 0; the UK
        // row is left as own wrote it.
        assertEquals(US_NUMBER + "|USA|2027-03-01|4930123456|0\n" + UK_NUMBER + "|GBR|2027-05-20|"
                + AppTestSupport.NUMBER + "|1", storedNumbers());
    }

    @Test
    public void aNumberForwardedToACountryWithoutIso3Code() throws Exception {
        // Kosovo's +383 has a country code but no ISO3 code, so its country lookup finds none
        own(US_NUMBER, "USA", "2027-03-01", "38344123456", 0);
        openNumbers();
        ListView list = main.findViewById(R.id.listView);
        // The lookup finds no country for +383, so the row shows the bare forward number with no
        // country name after it, and the list still renders.
        assertEquals("+12025550140 United States +38344123456 Renewal date : 01-Mar-2027",
                AppTestSupport.texts(list.getChildAt(0)));

        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        // The detail screen also opens and shows the number without a country.
        assertTrue(AppTestSupport.texts(main.findViewById(R.id.container)).startsWith("+12025550140 United States +38344123456"));
    }

    @Test
    public void saveShareAndUnsubscribeANumber() throws Exception {
        own(US_NUMBER, "USA", "2027-03-01", AppTestSupport.NUMBER, 1);
        openNumbers();
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        shadowOf(getMainLooper()).idle();

        // Save starts the contacts app with SHOW_OR_CREATE_CONTACT, a tel: URI of the number with
        // its plus, and a contact name built from the number's country.
        main.findViewById(R.id.saveAjuraNumber).performClick();
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("tel:+" + US_NUMBER, save.getDataString());
        assertEquals("My WelneLin number - United States", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        main.findViewById(R.id.shareAjuraNumber).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hi, +12025550140 is my United States number, please dial it to reach me.",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Unsubscribe first shows a confirmation dialog, and only its Yes button sends the
        // request.
        main.findViewById(R.id.unsubsAjuraNumber).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        // with no number left the list hands on to choosing a country
        AppTestSupport.waitFor("numbers screen without numbers", () -> screen() instanceof SetCountryFragment);
        // After unsubscribing, the table is empty, the server holds no numbers for the user, and
        // the number is back in the USA pool for others to buy.
        assertEquals("", storedNumbers());
        assertTrue(NumbersEndpoints.numbers(user).isEmpty());
        assertTrue(NumbersEndpoints.pool(backend.state, "USA").contains(US_NUMBER));
    }

    @Test
    public void serverRefusals() throws Exception {
        // a country whose numbers are all taken offers no packages
        NumbersEndpoints.pool(backend.state, "GBR").clear();
        // The GBR pool was emptied before the activity was built, so asking for UK packages gets a
        // refusal.
        openNumbers();
        ListView countries = countryList();
        shadowOf(countries).performItemClick(row(countries, "United Kingdom"));
        // The refusal shows as the server_error dialog while the screen stays on
        // SetCountryFragment.
        AppTestSupport.waitFor("the server's answer", () -> AppTestSupport.dialogMessage() != null);
        assertEquals(app.getString(R.string.server_error), AppTestSupport.dialogMessage());
        assertTrue(screen() instanceof SetCountryFragment);
        // The error dialog is closed before the next step.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        // the app's stored balance is out of date: the server refuses what the balance does not cover
        user.balance = 2;
        // This tap already opens the country list, so countryList finds CountryListFragment
        // showing and does not tap again.
        main.findViewById(R.id.ajuraCountryName).performClick();
        shadowOf(getMainLooper()).idle();
        countries = countryList();
        shadowOf(countries).performItemClick(row(countries, "United States"));
        AppTestSupport.waitFor("the packages", () -> screen() instanceof AjuraGlobalNumberFragment);
        // The app still has 10 as its stored balance and sends the request; the server, holding
        // only 2, turns down the $5 package.
        confirmPackage(main.findViewById(R.id.globalPackListView), 0);
        AppTestSupport.waitFor("the server's answer", () -> AppTestSupport.dialogMessage() != null);
        assertEquals(app.getString(R.string.server_error), AppTestSupport.dialogMessage());
        // Exactly one subscribeazura request; the balance stays at 2, the USA pool keeps both of
        // its numbers and no number is stored.
        assertEquals(1, backend.requests("subscribeazura").size());
        assertEquals(2.0, user.balance, 0.001);
        assertEquals(2, NumbersEndpoints.pool(backend.state, "USA").size());
        assertEquals("", storedNumbers());
    }

    @Test
    public void aNumberTheServerNoLongerHolds() throws Exception {
        own(US_NUMBER, "USA", "2027-03-01", AppTestSupport.NUMBER, 0);
        // The record is cleared on the server after own, so the app's table lists a number that
        // the server no longer has.
        NumbersEndpoints.numbers(user).clear();
        openNumbers();
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        shadowOf(getMainLooper()).idle();

        // unsubscribing is refused and the number stays
        main.findViewById(R.id.unsubsAjuraNumber).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        // The confirmation dialog is itself the latest dialog until the answer arrives, so the
        // condition skips its unsubAjuraText message and waits for the next one.
        AppTestSupport.waitFor("the server's answer", () -> AppTestSupport.dialogMessage() != null
                && !AppTestSupport.dialogMessage().equals(app.getString(R.string.unsubAjuraText)));
        assertEquals(app.getString(R.string.server_error), AppTestSupport.dialogMessage());
        // After the refusal, the number is still in the app's table.
        assertEquals(1, AjuraNumberUtils.countRows(app));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        // changing its forwarding tells the app it is gone: the stored number is dropped
        changeForwarding(R.id.listItem1, "Forward to the app");
        // A priority change for this number makes the app drop its stored row; one priority
        // request is all it takes.
        AppTestSupport.waitFor("the number dropped", () -> AjuraNumberUtils.countRows(app) == 0);
        assertEquals(1, backend.requests("priority").size());
    }

    // ---------------------------------------------------------------------------------------------

    /** The subscriber owns this number: on the server and in the app's table, as registration leaves it. */
    private void own(String did, String iso, String renewal, String forward, int priority) throws Exception {
        // Taking the number out of its country pool matches what a purchase does, so pool sizes
        // stay consistent with what is owned.
        NumbersEndpoints.pool(backend.state, iso).remove(did);
        // The keys match the server record that buyANumberWithinTheBalance reads back:
        // renewalDate, priority and destCountryNum2.
        NumbersEndpoints.numbers(user).put(did, new JSONObject().put("didNumber", did).put("destCountry", iso)
                .put("destCountryNum2", forward).put("renewalDate", renewal).put("priority", priority));
        // The same values go into the app's table, and each test calls own before openNumbers
        // builds the screen.
        AjuraNumberUtils.insertNumber(app, new AjuraNumberModel(did, forward, iso, renewal, priority));
    }

    private void openNumbers() {
        // A new activity for each call; the drawer needs one idle before its list view can be
        // clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The drawer fragment's root view is the ListView itself, and position 2 is the numbers
        // item.
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        shadowOf(drawer).performItemClick(2);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the fragment in the main container, which is how tests tell which screen is up; null
     * when the container holds none.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the country field of the screen and waits for the list of countries. */
    private ListView countryList() throws InterruptedException {
        // Skips the tap when the country list is already on screen, as it is when a test opened it
        // itself just before.
        if (!(screen() instanceof com.welnelin.app.Utility.CountryListFragment)) {
            main.findViewById(R.id.ajuraCountryName).performClick();
        }
        // Polls until android.R.id.list exists and has at least one row.
        AppTestSupport.waitFor("the countries", () -> {
            View list = main.findViewById(android.R.id.list);
            return list != null && ((ListView) list).getCount() > 0;
        });
        return main.findViewById(android.R.id.list);
    }

    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Only the first row whose texts begin with the name and a space is returned, so
            // "Germany" does not match a name that merely starts with those letters.
            if (AppTestSupport.texts(list.getAdapter().getView(i, null, list)).startsWith(text + " ")) return i;
        }
        // A missing country fails the test and names the row it looked for.
        throw new AssertionError("no row " + text);
    }

    /**
     * Taps the package, idles so the confirmation dialog appears, then presses Yes; the server's
     * answer arrives later, so callers still have to wait for it.
     */
    private void confirmPackage(ListView packages, int position) {
        shadowOf(packages).performItemClick(position);
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void changeForwarding(int item, String label) {
        main.findViewById(R.id.changeLocalNumber).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The label is checked before the tap, so a different dialog order fails on the text
        // instead of sending the wrong forwarding choice.
        assertEquals(label, ((TextView) dialog.findViewById(item)).getText().toString());
        dialog.findViewById(item).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        View view = main.findViewById(id);
        // Returns null when the view is gone, so waitFor conditions such as
        // "App".equals(text(...)) stay false instead of throwing while screens change.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The app's stored numbers, one line each: number|country|renewal|forward|priority. */
    private String storedNumbers() {
        StringBuilder out = new StringBuilder();
        // Rows come out in _id order; an empty table gives the empty string.
        try (Cursor c = app.getContentResolver().query(AjuraNumberTable.CONTENT_URI, new String[]{"ajura_number",
                "ajura_country_iso", "ajura_renewal_date", "ajura_forward_nubmer", "priority"}, null, null, "_id")) {
            while (c.moveToNext()) {
                // A newline goes only between rows, so a single row has none and two rows have
                // exactly one.
                out.append(out.length() == 0 ? "" : "\n").append(c.getString(0)).append('|').append(c.getString(1))
                        .append('|').append(c.getString(2)).append('|').append(c.getString(3)).append('|').append(c.getInt(4));
            }
        }
        return out.toString();
    }
}
