/*
 * Drives the registration screens under Robolectric against a stub backend that is started anew
 * before each test. The tests cover: the first start redirecting to registration; the number
 * request with its local validation and its blocked case; code verification with the
 * countdown-driven call and resend buttons; the limit of five wrong codes; and a returning
 * subscriber's path through the tour to the home screen. The helpers at the end type into views
 * and click them directly, then idle the main looper so that posted work runs before the next
 * check. Server-side effects are read from the backend's recorded requests and its subscriber map;
 * client-side effects are read from AppSharedPreferences.
 */
package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.dialogMessage;
import static com.welnelin.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.myprofile.ProfileFragment;
import com.welnelin.app.subscription.OtpVerificationFragment;
import com.welnelin.app.subscription.SubscriptionActivity;
import com.welnelin.app.tour.TourActivity;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The first start, requesting and verifying the code, the tour. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /**
     * This is the stub backend of the running test. Tests edit its state, such as blocked numbers
     * and subscribers, to steer its replies, and read its recorded requests by request name.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so every screen created afterwards already holds
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void firstStartOpensRegistration() {
        // With nothing stored, MainActivity starts SubscriptionActivity and finishes itself. The
        // started intent is then reused to build the registration screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SubscriptionActivity registration = Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        assertNotNull(registration.findViewById(R.id.subsciber_number));
    }

    @Test
    public void requestCode() throws Exception {
        SubscriptionActivity registration = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        pickCountry(registration, "United Kingdom");
        // Choosing a country from the list fills in its dialling code next to the number field.
        assertEquals("+44", text(registration, R.id.tv_country_code));

        type(registration, R.id.subsciber_number, "77009");
        View terms = registration.findViewById(R.id.checkBox1);
        terms.performClick(); // terms not accepted: no continuing
        assertFalse(registration.findViewById(R.id.btn_continue).isEnabled());
        // Checking the box again makes continuing possible. The short number is then refused
        // locally with a toast, and no reqotp request reaches the backend.
        terms.performClick();
        registration.findViewById(R.id.btn_continue).performClick();
        assertEquals(app.getString(R.string.alert_enter_valid_number), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("reqotp").isEmpty());

        // A blocked number gets the blocked dialog from the server and no code screen. This is the
        // first reqotp request the backend records.
        backend.state.blocked.add(NUMBER);
        confirmNumber(registration, "7700900123");
        waitFor("blocked message", () -> app.getString(R.string.msg_block_for_otp_request).equals(dialogMessage()));
        assertEquals(0, otpScreens(registration));

        backend.state.blocked.clear();
        // Entered with a leading zero, the number must still reach the server as NUMBER. It is the
        // second reqotp request, hence index 1 below.
        confirmNumber(registration, "07700900123");
        waitFor("code screen", () -> otpScreens(registration) == 1);
        Backend.Request sent = backend.requests("reqotp").get(1);
        assertEquals(NUMBER, sent.get("tnumber"));
        assertEquals("GBR", sent.get("countryISO"));
        // After this request the server holds a code for the subscriber, and the chosen country is
        // stored locally.
        assertNotNull(backend.state.subscribers.get(NUMBER).otp);
        assertEquals("GBR", AppSharedPreferences.getCountryIso(app));
    }

    @Test
    public void verifyCode() throws Exception {
        SubscriptionActivity registration = reachCodeScreen();
        BackendState.Subscriber s = backend.state.subscribers.get(NUMBER);
        // Picks a four-digit code that differs from the real one, so the server must answer with a
        // mismatch.
        enterCode(registration, s.otp.equals("0000") ? "1111" : "0000");
        waitFor("mismatch", () -> app.getString(R.string.wrong_otp_msg).equals(dialogMessage()));

        // the first countdown runs out: the code is read out in a call; then the buttons come back
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(46));
        // Idling past the first countdown triggers one reqotpcall without any click.
        waitFor("call", () -> backend.requests("reqotpcall").size() == 1);
        // Another 26 seconds bring the buttons back. A manual call then makes a second request,
        // shows the toast and disables the call button again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(26));
        View callMe = registration.findViewById(R.id.btn_request_call);
        callMe.performClick();
        waitFor("second call", () -> backend.requests("reqotpcall").size() == 2 && !callMe.isEnabled());
        assertEquals(app.getString(R.string.verification_call_shortly), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(26));
        View resend = registration.findViewById(R.id.btn_resend);
        resend.performClick();
        // After one more wait, resend issues one resendotp request and starts a new countdown,
        // which disables the resend button.
        waitFor("resent, a new countdown", () -> backend.requests("resendotp").size() == 1 && !resend.isEnabled());

        // With the right code, the server's token, password and number are stored in preferences.
        // Because this subscriber has no profile data on the server, the profile screen opens and
        // the profile is marked mandatory.
        enterCode(registration, s.otp);
        waitFor("profile screen", () -> current(registration) instanceof ProfileFragment);
        assertEquals(s.token, AppSharedPreferences.getAuthenticationToken(app));
        assertEquals(NUMBER, AppSharedPreferences.getUserId(app));
        assertEquals(s.password, AppSharedPreferences.getUser(app).getPassword());
        assertTrue(AppSharedPreferences.isRegistered(app));
        assertTrue(AppSharedPreferences.isProfileMandatory(app));
        // The push key reaches the backend only after verification, so it is waited for rather
        // than checked at once.
        waitFor("push key", () -> s.regKey != null);
    }

    @Test
    public void refusedCallGivesTheButtonsBack() throws Exception {
        SubscriptionActivity registration = reachCodeScreen();
        // Removing the subscriber from the backend makes it refuse the automatic call. The app
        // shows the server error dialog and enables both buttons again.
        backend.state.subscribers.remove(NUMBER);
        // the first countdown runs out and the server refuses the automatic call
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(46));
        waitFor("refused call", () -> app.getString(R.string.server_error).equals(dialogMessage()));
        assertTrue(registration.findViewById(R.id.btn_resend).isEnabled());
        assertTrue(registration.findViewById(R.id.btn_request_call).isEnabled());
    }

    @Test
    public void fifthWrongCodeEndsTheAttempt() throws Exception {
        SubscriptionActivity registration = reachCodeScreen();
        // A code that surely differs from the real one, chosen the same way as in verifyCode.
        String wrong = backend.state.subscribers.get(NUMBER).otp.equals("0000") ? "1111" : "0000";
        // Each wrong entry is answered with a dialog. The first four are dismissed so that the
        // next reply's dialog is the latest one; the fifth stays open so its message can be read.
        for (int i = 1; i <= 5; i++) {
            enterCode(registration, wrong);
            waitFor("reply " + i, () -> dialogMessage() != null);
            if (i < 5) ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(app.getString(R.string.otp_max_limit_reached), dialogMessage());
        // After the fifth wrong code, the code screen is removed and the number screen, with its
        // continue button, is back.
        assertEquals(0, otpScreens(registration));
        assertNotNull(registration.findViewById(R.id.btn_continue));
    }

    @Test
    public void returningUserTakesTheTour() throws Exception {
        SubscriptionActivity registration = reachCodeScreen();
        BackendState.Subscriber s = backend.state.subscribers.get(NUMBER);
        // Server-side name, email and balance make this a returning subscriber. Verification
        // stores the name and balance, finishes registration and starts the tour instead of the
        // profile screen.
        s.name = "Alice";
        s.email = "alice@mail.example";
        s.balance = 7.5;
        enterCode(registration, s.otp);
        waitFor("tour", () -> registration.isFinishing());
        assertEquals("Alice", AppSharedPreferences.getProfileDetails(app).getName());
        assertEquals(7.5f, AppSharedPreferences.getBalance(app), 0.001f);
        Intent tourIntent = shadowOf(registration).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());

        TourActivity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
        ViewPager pager = tour.findViewById(R.id.viewPager);
        // The tour has two pages, and the get-started button is on the second. The pager is moved
        // there and the looper idled before that page's view is looked up.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        TextView getStarted = (TextView) pager.getChildAt(1).findViewById(R.id.btnGetStart);
        getStarted.performClick();
        assertTrue(tour.isFinishing());
        Intent main = shadowOf(tour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Now registered, MainActivity stays open and shows the stored balance of 7.5 as $7.50 in
        // the action bar's custom view.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(home.isFinishing());
        assertEquals("$7.50", ((TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.balance)).getText());
    }

    // --- driving the screens

    /** Country United Kingdom, the number, confirmed: the code screen of a new subscriber. */
    static SubscriptionActivity reachCodeScreen() throws Exception {
        // Package-visible and static, so it can be called without an instance of this test class.
        SubscriptionActivity registration = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        pickCountry(registration, "United Kingdom");
        // With no blocked numbers, the backend answers reqotp. The wait ends once the code
        // fragment is attached under its tag.
        confirmNumber(registration, "7700900123");
        waitFor("code screen", () -> otpScreens(registration) == 1);
        return registration;
    }

    private static void pickCountry(SubscriptionActivity registration, String country) throws Exception {
        // Tapping the country name opens a list fragment in the container. Its adapter is filled
        // later, so the row count is awaited before rows are read.
        registration.findViewById(R.id.tv_country_name).performClick();
        shadowOf(getMainLooper()).idle();
        ListFragment list = (ListFragment) current(registration);
        waitFor("countries", () -> list.getListAdapter().getCount() > 0);
        ListView view = list.getListView();
        for (int i = 0; i < view.getCount(); i++) {
            // Each item is a Cursor positioned on its row, so the name is read by column name. The
            // first match is clicked and the loop stops.
            Cursor row = (Cursor) view.getItemAtPosition(i);
            if (country.equals(row.getString(row.getColumnIndexOrThrow("countryName")))) {
                view.performItemClick(null, i, view.getItemIdAtPosition(i));
                break;
            }
        }
        // If no row matched, nothing was clicked, and the name check below fails.
        shadowOf(getMainLooper()).idle();
        assertEquals(country, text(registration, R.id.tv_country_name));
    }

    private static void confirmNumber(SubscriptionActivity registration, String number) {
        type(registration, R.id.subsciber_number, number);
        // Continue opens a confirm dialog whose yes button sends the request. The looper is idled
        // after each click so that the dialog exists before it is used, and so that the request is
        // under way before the caller waits on it.
        registration.findViewById(R.id.btn_continue).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void enterCode(SubscriptionActivity registration, String code) {
        int[] digits = {R.id.et_verification_code1, R.id.et_verification_code2, R.id.et_verification_code3,
                R.id.et_verification_code4};
        // All four boxes are cleared before any digit is typed. The code needs at least four
        // characters, or substring throws.
        for (int i = 0; i < 4; i++) type(registration, digits[i], "");
        for (int i = 0; i < 4; i++) type(registration, digits[i], code.substring(i, i + 1));
        shadowOf(getMainLooper()).idle();
    }

    private static int otpScreens(SubscriptionActivity registration) {
        // Reports whether the code fragment is attached under its tag, as 1 or 0.
        return registration.getSupportFragmentManager().findFragmentByTag(OtpVerificationFragment.TAG) != null ? 1 : 0;
    }

    static Fragment current(SubscriptionActivity registration) {
        // Returns the fragment now shown in the container, which the flow replaces screen by
        // screen.
        return registration.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void type(SubscriptionActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(SubscriptionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
