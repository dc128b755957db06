package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.ajuranumber.AjuraNumberModel;
import com.welnelin.app.ajuranumber.AjuraNumberUtils;
import com.welnelin.app.ajuranumber.SetCountryFragment;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.checkrates.NumberPrefixRatesActivity;
import com.welnelin.app.dialer.PhoneFragment;
import com.welnelin.app.fingerprint.FaqFragment;
import com.welnelin.app.myprofile.ProfileFragment;
import com.welnelin.app.outcallpackages.OutcallPackageListFragment;
import com.welnelin.app.settings.AjuraNumberIdFragment;
import com.welnelin.app.settings.AppSettingsFragment;
import com.welnelin.app.settings.CallerIdFragment;
import com.welnelin.app.settings.FeatureFlags;
import com.welnelin.app.settings.NotificationSettingsFragment;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** The drawer's items and the settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsJobsTest {

    /**
     * Started fresh for each test in setUp; registeredUser writes the subscriber into its state.
     */
    private Backend backend;
    private Application app;
    /**
     * Set by start() and null until then, so every helper below needs start() to have run first.
     */
    private MainActivity main;
    /**
     * The drawer fragment's root view, which is itself the ListView whose positions select()
     * clicks.
     */
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // what was left queued on the main looper before the drawer fragment is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    @Test
    public void drawerOpensEachScreen() {
        AppTestSupport.registeredUser(app, backend, 3f);
        start();
        // Indexed by drawer position; null marks a position that is checked another way below, for
        // example 4 starts BuyCreditsActivity and 7 opens a share chooser.
        Class<?>[] screens = {ProfileFragment.class, null, SetCountryFragment.class, null, null,
                OutcallPackageListFragment.class, AppSettingsFragment.class, null, FaqFragment.class};
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] == null) continue;
            select(position);
            assertEquals(screens[position], current().getClass());
        }
        select(4);
        // next() returns the oldest started intent that has not yet been read.
        assertEquals(BuyCreditsActivity.class.getName(), next().getComponent().getClassName());
        select(7);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT, and that intent's text must
        // end with the app's web link string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.web_link)));

        // Rows 3 and 9 carry their own buttons; row() builds a new row from the adapter, so these
        // clicks work only through listeners that the adapter sets in getView.
        row(3).findViewById(R.id.buttonCheckRates).performClick();
        assertEquals(NumberPrefixRatesActivity.class.getName(), next().getComponent().getClassName());
        View appInfo = row(9);
        // The version label is expected to read the section title followed by the version name
        // "1.0".
        assertEquals(app.getString(R.string.title_section14) + " 1.0",
                ((TextView) appInfo.findViewById(R.id.versionName)).getText().toString());
        appInfo.findViewById(R.id.termsOfUse).performClick();
        assertEquals("https://appsite.example/terms-conditions", next().getDataString());
    }

    @Test
    public void theDialerComesBackAfterAnotherItem() {
        AppTestSupport.registeredUser(app, backend, 3f);
        start();
        // Position 1 is the dialer; after leaving it for the profile at 0, selecting 1 again must
        // put a PhoneFragment back in the container.
        select(1);
        select(0);
        assertEquals(ProfileFragment.class, current().getClass());
        select(1);
        assertEquals(PhoneFragment.class, current().getClass());
    }

    @Test
    public void settings() throws Exception {
        BackendState.Subscriber s = AppTestSupport.registeredUser(app, backend, 3f);
        String global = "442079460100";
        // One global number, known both to the backend's subscriber data and to the app's local
        // store, so the caller-id list has exactly one row to show.
        Map<String, JSONObject> numbers = new LinkedHashMap<>();
        numbers.put(global, new JSONObject().put("didNumber", global).put("destCountry", "GBR")
                .put("destCountryNum2", NUMBER).put("renewalDate", "2030-01-01").put("priority", 0));
        s.data.put("azuranumbers", numbers);
        AjuraNumberUtils.insertNumber(app, new AjuraNumberModel(global, NUMBER, "GBR", "2030-01-01", 0));
        start();
        // Position 6 is the app settings screen, as drawerOpensEachScreen checks.
        select(6);

        // language
        main.findViewById(R.id.settings_language).performClick();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 5 of the language list is expected to be German: the saved code, the activity's
        // locale and the shown name must all agree on "de" or German.
        shadowOf(languages).clickOnItem(5);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click left queued on the main looper before the locale is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("de", AppSharedPreferences.getLanguage(app));
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("German", ((TextView) main.findViewById(R.id.selectedLanguage)).getText());

        // notification switches
        open(R.id.settings_notification, NotificationSettingsFragment.class);
        // Turning general notifications off leaves important and support on and unchecks the
        // all-notifications switch; clicking that switch then turns all three back on.
        main.findViewById(R.id.switch_general).performClick();
        FeatureFlags flags = AppSharedPreferences.getNotificationSettings(app);
        assertFalse(flags.isGeneralEnabled());
        assertTrue(flags.isImportantEnabled() && flags.isSupportEnabled());
        assertFalse(((ToggleButton) main.findViewById(R.id.switch_all_notification)).isChecked());
        main.findViewById(R.id.switch_all_notification).performClick();
        flags = AppSharedPreferences.getNotificationSettings(app);
        assertTrue(flags.isGeneralEnabled() && flags.isImportantEnabled() && flags.isSupportEnabled());
        // Back pops the notifications screen so the settings rows can be found again.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();

        // caller id: a global number, then back to the own number
        open(R.id.settings_caller_id, CallerIdFragment.class);
        assertEquals("+" + NUMBER, ((TextView) main.findViewById(R.id.currentId)).getText());
        open(R.id.ajuraNumberID, AjuraNumberIdFragment.class);
        ListView list = main.findViewById(R.id.ajuraNumberIds);
        // The number list fills on another thread, so the test waits until its single row is
        // there.
        waitFor("numbers", () -> list.getCount() == 1);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Status 2 is what the app stores once the chosen global number is accepted; the backend's
        // subscriber must record the same caller id.
        waitFor("global caller id", () -> AppSharedPreferences.getCallerIdStatus(app) == 2);
        assertEquals(global, AppSharedPreferences.getCallerId(app));
        assertEquals(global, s.callerId);
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("+" + global, ((TextView) main.findViewById(R.id.currentId)).getText());
        ToggleButton own = main.findViewById(R.id.switch_caller_id);
        assertFalse(own.isChecked());
        own.performClick();
        // Clicking the own-number switch sets the status back to 0 and clears the backend's
        // callerId to null.
        waitFor("own caller id", () -> AppSharedPreferences.getCallerIdStatus(app) == 0);
        assertEquals("+" + NUMBER, ((TextView) main.findViewById(R.id.currentId)).getText());
        assertTrue(own.isChecked());
        assertNull(s.callerId);
    }

    private void select(int position) {
        // The id passed equals the position; idling completes the fragment transaction that the
        // click starts.
        drawer.performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Clicks a settings row and checks which fragment now fills the container.
     */
    private void open(int row, Class<?> screen) {
        main.findViewById(row).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(screen, current().getClass());
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row view instead of reusing one.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Intent next() {
        // Each call takes one intent from the activity's started list and returns null once none
        // are left.
        return shadowOf(main).getNextStartedActivity();
    }
}
