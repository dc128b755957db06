/*
 * Robolectric tests that drive the rate screens against a stub backend, which is started fresh for
 * each test, and check the rate tables the app keeps behind its content provider. setUp registers
 * a user against that backend before every test, and syncTables starts MainActivity once so its
 * first start fills the outgoing-rate, roaming-rate and country tables. pick, next and text step
 * through screens and read their views, while version and value read single columns back out of
 * the provider. Background work is awaited with AppTestSupport.waitFor. Where a test asserts that
 * a request did not happen, it sleeps and idles the main looper first so that a late request would
 * still be counted.
 */
package com.welnelin.app.checkrates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.RatesEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's number prefix rates, the check rates tabs and the rate tables sync. */
@RunWith(RobolectricTestRunner.class)
public class RatesJobsTest {

    /**
     * Stub server replaced in every setUp. Its per-endpoint request log, read through
     * requests(name), is what the count assertions check, and its state is changed to alter what
     * the server answers.
     */
    Backend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        // The backend has to exist before registeredUser runs, because the user is registered
        // against this backend instance.
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.registeredUser(app, backend, 10f);
        AppSharedPreferences.saveDidNumber(app, "447700900999");
    }

    /** Drawer → Check Rates; a typed number shows its country, flag and the server's rate. */
    @Test
    public void numberPrefixRates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 3 of the drawer's adapter holds the Check Rates button. Building that row through
        // getView gives a clickable view without a laid-out list.
        drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.buttonCheckRates).performClick();
        // The click only records a started intent, so next checks its target class and builds
        // NumberPrefixRatesActivity from that same intent.
        Activity rates = next(main, NumberPrefixRatesActivity.class);

        ((EditText) rates.findViewById(R.id.numberEditText)).setText("+33 6 12 34 56 78");
        View rateRow = rates.findViewById(R.id.tp_rate_layout);
        // The rate arrives asynchronously from the server, and the row turns visible only once the
        // answer is shown.
        AppTestSupport.waitFor("the rate", () -> rateRow.getVisibility() == View.VISIBLE);
        assertEquals("$ 0.08/min", text(rates, R.id.rateTextView));
        assertEquals("France", text(rates, R.id.countryNameTextView));
        ImageView flag = (ImageView) rates.findViewById(R.id.countryFlagImageView);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.fra, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // Non-digits are stripped from the destNum the server received, so the check holds however
        // the app formats it: "+33 6 12 34 56 78" gives 33612345678.
        assertEquals("33612345678", backend.requests("getDestNumberCost").get(0).get("destNum").replaceAll("[^0-9]", ""));
    }

    /** The check rates tabs: outgoing rates from a picked country to another, buy credit, roaming rates with search. */
    @Test
    public void checkRatesTabs() throws Exception {
        // The country pickers and the rate fields read the synced tables, so the tables must be
        // filled before the screen is built.
        syncTables();
        // Nothing in the app starts CheckRatesActivity: it is opened by its explicit intent, as the manifest allows.
        Activity screen = Robolectric.buildActivity(CheckRatesActivity.class,
                new Intent(app, CheckRatesActivity.class)).setup().get();
        TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
        assertEquals("outgoing", tabs.getCurrentTabTag());
        // The outgoing tab opens first, with the rate block hidden until both countries are
        // chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.rates_layout).getVisibility());

        pick(screen, R.id.from_country_layout, "In", "India");
        // Choosing only the calling-from country still leaves the block hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.rates_layout).getVisibility());
        pick(screen, R.id.to_country_layout, "Fr", "France");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rates_layout).getVisibility());
        // app rate = destination's; callback = from-country mobile (0.03) + destination's; call out only from a
        // country with local numbers (didStatus 1), which India is not
        assertEquals("$ 0.03/min", text(screen, R.id.textLandlineAjuraout));
        // Callback landline is India mobile 0.03 plus France landline 0.03, which gives 0.06. The
        // mobile line below gives 0.03 plus 0.08, which is 0.11.
        assertEquals("$ 0.06/min", text(screen, R.id.textLandlineCallback));
        assertEquals("NA", text(screen, R.id.textLandlineCallout));
        assertEquals("$ 0.08/min", text(screen, R.id.textMobileAjuraout));
        assertEquals("$ 0.11/min", text(screen, R.id.textMobileCallback));
        assertEquals("NA", text(screen, R.id.textMobileCallout));
        // The United Kingdom has local numbers, so changing the from-country turns call out on and
        // alters callback.
        pick(screen, R.id.from_country_layout, "Un", "United Kingdom");
        // 0.13 is the United Kingdom's mobile rate of 0.05 plus France's mobile rate of 0.08. Call
        // out shows the destination's own rates, 0.08 for mobile and 0.03 for landline.
        assertEquals("$ 0.13/min", text(screen, R.id.textMobileCallback));
        assertEquals("$ 0.08/min", text(screen, R.id.textMobileCallout));
        assertEquals("$ 0.03/min", text(screen, R.id.textLandlineCallout));

        screen.findViewById(R.id.buyCredit).performClick();
        // Only the started intent is checked; the credits screen itself is never built.
        assertEquals(BuyCreditsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Index 0 is the roaming tab, as the tag check on the next line confirms.
        tabs.setCurrentTab(0);  // Robolectric's TabHost keeps no tab views to tap
        assertEquals("roaming", tabs.getCurrentTabTag());
        ExpandableListView roaming = (ExpandableListView) screen.findViewById(R.id.roaming_rates_list_view);
        // With no search text, every roaming country the stub serves is a group, three in all.
        assertEquals(3, roaming.getExpandableListAdapter().getGroupCount());
        ((EditText) screen.findViewById(R.id.search_country)).setText("Sp");
        // "Sp" narrows the list to Spain alone, and the error view stays hidden.
        assertEquals(1, roaming.getExpandableListAdapter().getGroupCount());
        assertEquals(View.GONE, screen.findViewById(R.id.error_view).getVisibility());
        View group = roaming.getExpandableListAdapter().getGroupView(0, false, null, roaming);
        assertEquals("Spain", ((TextView) group.findViewById(R.id.country_name)).getText().toString());
        View child = roaming.getExpandableListAdapter().getChildView(0, 0, true, null, roaming);
        assertEquals("$1.5", ((TextView) child.findViewById(R.id.normal_rate)).getText().toString());
        assertEquals("$0.15", ((TextView) child.findViewById(R.id.ajura_rate)).getText().toString());
        // 0.15 is a tenth of 1.5, so the saving shown is 90%.
        assertEquals("90%", ((TextView) child.findViewById(R.id.cost_saved)).getText().toString());
        ((EditText) screen.findViewById(R.id.search_country)).setText("Sz");
        // "Sz" matches no country, so the error view replaces the list and the list is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, roaming.getVisibility());
    }

    /** A destination without a mobile rate shows NA for it, not the rate of the country shown before. */
    @Test
    public void outgoingRateMissingForTheNextDestination() throws Exception {
        syncTables();
        // Deleting France's mobile row (prefix 336) leaves France with only its landline rate.
        app.getContentResolver().delete(CheckRatesTable.CONTENT_URI, "numberPrefix=? AND callType=?",
                new String[]{"336", "Mobile"});
        Activity screen = Robolectric.buildActivity(CheckRatesActivity.class,
                new Intent(app, CheckRatesActivity.class)).setup().get();
        pick(screen, R.id.from_country_layout, "In", "India");
        pick(screen, R.id.to_country_layout, "Un", "United Kingdom");
        // The United Kingdom is shown first so the mobile field already holds a value, 0.05,
        // before France is picked.
        assertEquals("$ 0.05/min", text(screen, R.id.textMobileAjuraout));

        pick(screen, R.id.to_country_layout, "Fr", "France");
        assertEquals("$ 0.03/min", text(screen, R.id.textLandlineAjuraout));
        // The field must fall back to NA rather than keep 0.05. Callback is NA too, because it
        // needs the destination's mobile rate.
        assertEquals("NA", text(screen, R.id.textMobileAjuraout));
        assertEquals("NA", text(screen, R.id.textMobileCallback));
    }

    /** The versions the server reports start the table updates, and only for newer versions. */
    @Test
    public void rateTablesFollowServiceVersions() throws Exception {
        syncTables();
        // These are the values every table holds at version 1, before the server changes anything.
        assertEquals("0.08", value(CheckRatesTable.CONTENT_URI, "ratePerMin", "numberPrefix=?", "336"));
        assertEquals("1.2", value(RoamingRatesTable.CONTENT_URI, "normalRates", "countryIso=?", "FRA"));
        assertEquals("0", value(CountryListTable.CONTENT_URI, "didStatus", "countryISO=?", "IND"));

        // This changes the outgoing and country tables on the server and returns its versions,
        // indexed by service id: 1 is outgoing, 2 is roaming and 3 is the country list. Roaming is
        // left as it was.
        long[] server = RatesEndpoints.tables(backend.state).setOutgoing("France", "Mobile", 0.06, "336", "FRA")
                .removeOutgoing("919", "Mobile").setCountry("India", "IND", "91", true).versions;
        // A second start runs the version check again against the changed server.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("the outgoing rates' and country list's new versions", () ->
                String.valueOf(server[1]).equals(version(1)) && String.valueOf(server[3]).equals(version(3)));
        // Roaming's version did not move, so its table is not fetched again.
        assertEquals("1", version(2));
        assertEquals("0.06", value(CheckRatesTable.CONTENT_URI, "ratePerMin", "numberPrefix=?", "336"));
        assertNull(value(CheckRatesTable.CONTENT_URI, "ratePerMin", "numberPrefix=?", "919"));
        assertEquals("1", value(CountryListTable.CONTENT_URI, "didStatus", "countryISO=?", "IND"));
        // Each start checks versions once, which makes two checks. countryrate and countryList are
        // fetched at the first start and again after their bump, while roamingRates is fetched
        // only at the first start.
        assertEquals(2, backend.requests("getServicesVersion").size());
        assertEquals(2, backend.requests("countryrate").size());
        assertEquals(1, backend.requests("roamingRates").size());
        assertEquals(2, backend.requests("countryList").size());
    }

    /** Each server-sync flag (as an "update" push sets it) runs its request once, then is cleared. */
    @Test
    public void syncFlagsRunTheirRequestsOnce() throws Exception {
        // Rows 1 to 3 at version 1 match the server, so the version check finds nothing newer and
        // any table request has to come from a flag.
        for (int id = 1; id <= 3; id++) {  // the app holds the server's current tables already
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("service_name", "service " + id);
            row.put("service_version", "1");
            app.getContentResolver().insert(ServiceVersionTable.CONTENT_URI, row);
        }
        AppSharedPreferences.saveOutgoingRatesSynced(app, true);
        AppSharedPreferences.saveRoamingRatesSynced(app, true);
        AppSharedPreferences.saveCurrencyListSynced(app, true);
        AppSharedPreferences.saveSwitchInfoFlag(app, true);
        AppSharedPreferences.saveAppUpdate(app, true);
        // A changed switch host makes the switch config result visible in the stored user's
        // server.
        backend.state.switchHost = "switch2.example";

        Robolectric.buildActivity(MainActivity.class).setup();
        // Each of the five flags must be cleared after its request has run.
        AppTestSupport.waitFor("every flag cleared", () -> !AppSharedPreferences.isOutgoingRatesSynced(app)
                && !AppSharedPreferences.isRoamingRatesSynced(app) && !AppSharedPreferences.isCurrencyListSynced(app)
                && !AppSharedPreferences.isSwitchInfo(app) && !AppSharedPreferences.isAppUpdate(app));
        assertEquals("0.08", value(CheckRatesTable.CONTENT_URI, "ratePerMin", "numberPrefix=?", "336"));
        // The roaming rows can land after the roaming flag is cleared, so they are awaited on
        // their own.
        AppTestSupport.waitFor("roaming rates stored", () -> value(RoamingRatesTable.CONTENT_URI, "ajuraRates", "countryIso=?", "ESP") != null);
        assertTrue(AppSharedPreferences.getUser(app).getServer().contains("switch2.example"));

        // After the second start the flags are already cleared, so only the version check should
        // reach the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("the second start's version check", () -> backend.requests("getServicesVersion").size() == 2);
        // The sleep and the looper idle give any request a flag might still start time to reach
        // the backend before the counts are read.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // Each flag's endpoint must show exactly one request across both starts.
        for (String endpoint : new String[]{"countryrate", "roamingRates", "countryList", "switchconfig", "checkVersion"}) {
            assertEquals(endpoint, 1, backend.requests(endpoint).size());
        }
    }

    /** A number's country is worked out locally: without a rate for it the rate row hides, without a country so do the flag. */
    @Test
    public void prefixRatesShowOnlyWhatIsKnown() throws Exception {
        // The screen is opened straight away without syncTables, so the country shown comes from
        // the number alone.
        Activity rates = Robolectric.buildActivity(NumberPrefixRatesActivity.class).setup().get();
        EditText number = (EditText) rates.findViewById(R.id.numberEditText);
        View rateRow = rates.findViewById(R.id.tp_rate_layout);
        ImageView flag = (ImageView) rates.findViewById(R.id.countryFlagImageView);
        number.setText("+91 98 1234 5678");
        AppTestSupport.waitFor("India's mobile rate", () -> rateRow.getVisibility() == View.VISIBLE);
        assertEquals("$ 0.03/min", text(rates, R.id.rateTextView));

        number.setText("+49 30 1234567");  // Germany: the server has no rate for it
        // A hidden rate row is also the state before an answer comes, so the test waits for the
        // second request and for the loader to go away before asserting.
        AppTestSupport.waitFor("the second answer", () -> backend.requests("getDestNumberCost").size() == 2
                && rates.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        assertEquals(View.GONE, rateRow.getVisibility());
        assertEquals("Germany", text(rates, R.id.countryNameTextView));
        assertEquals(R.drawable.deu, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // An unknown prefix is judged at once with no wait: the name shows "---" and the flag
        // becomes INVISIBLE, not GONE.
        number.setText("+999 123");
        assertEquals("---", text(rates, R.id.countryNameTextView));
        assertEquals(View.INVISIBLE, flag.getVisibility());
        // A blank number still sends a third request, and the rate row stays hidden after it is
        // answered.
        number.setText(" ");
        AppTestSupport.waitFor("the third answer", () -> backend.requests("getDestNumberCost").size() == 3
                && rates.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        assertEquals(View.GONE, rateRow.getVisibility());
    }

    /** A version check the server refuses (the session has expired) starts no update. */
    @Test
    public void refusedVersionCheckStartsNothing() throws Exception {
        // An expired token makes the stub refuse this subscriber's version check.
        backend.state.subscriber(AppTestSupport.NUMBER).token = "expired";
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("the version check", () -> backend.requests("getServicesVersion").size() == 1);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // None of the three table endpoints is called after the refusal.
        assertEquals(0, backend.requests("countryrate").size() + backend.requests("roamingRates").size()
                + backend.requests("countryList").size());
        // Service row 1 is never written, so its version reads as null.
        assertNull(version(1));
    }

    /** A first start fills the three tables from the server (each at version 1). */
    void syncTables() throws Exception {
        // Version rows are keyed by _id 1 to 3, and each holds "1" once its table has been stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("all three tables at version 1", () ->
                "1".equals(version(1)) && "1".equals(version(2)) && "1".equals(version(3)));
    }

    /** Taps a country row of the outgoing tab, searches the picker and takes its only match. */
    static void pick(Activity screen, int row, String search, String country) throws Exception {
        // The click starts the picker for a result, which Robolectric records but does not launch.
        screen.findViewById(row).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is built from the recorded intent so it carries whatever the outgoing screen
        // put in it.
        Activity picker = Robolectric.buildActivity(OutgoingCountryListActivity.class, pick.intent).setup().get();
        ListView countries = (ListView) picker.findViewById(R.id.country_list);
        // Three countries come from the synced country table; the search has to wait until they
        // have loaded.
        AppTestSupport.waitFor("the countries", () -> countries.getAdapter().getCount() == 3);
        Toolbar bar = (Toolbar) picker.findViewById(R.id.mToolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(search, false);
        AppTestSupport.waitFor(country + " alone", () -> countries.getAdapter().getCount() == 1);
        // Tapping the single match sets the picker's result and finishes it, as the next line
        // checks.
        countries.performItemClick(null, 0, countries.getAdapter().getItemId(0));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the calling screen as if the
        // picker had returned.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Idling lets the screen apply the result and refresh its rate fields before the name is
        // read.
        shadowOf(getMainLooper()).idle();
        // The from row shows its choice in calling_from, and the to row shows it in calling_to.
        assertEquals(country, text(screen, row == R.id.from_country_layout ? R.id.calling_from : R.id.calling_to));
    }

    /**
     * Checks that the activity started from "from" is of the expected class, then builds it from
     * the same intent so its extras arrive.
     */
    static Activity next(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Service ids are 1 for outgoing rates, 2 for roaming and 3 for the country list. The result
     * is null until that row is stored.
     */
    String version(int service) {
        return value(ServiceVersionTable.CONTENT_URI, "service_version", "_id=?", String.valueOf(service));
    }

    /**
     * Returns the column of the first matching row as a string, or null when there is no cursor or
     * no row. The try block closes the cursor either way.
     */
    String value(Uri uri, String column, String selection, String arg) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, new String[]{arg}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
