/*
 * Starts MainActivity for a user already registered through AppTestSupport, then checks the
 * start-up work against the stub backend. That work is: the balance refresh, push key
 * registration, the services version request, the subscriber details upload, the operator download
 * and the app-update dialog. Backend state is set before the activity is built, because the
 * start-up requests read it. An optional update is offered once and stays dismissed across pause
 * and resume; a forced update comes back on every resume.
 */
package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.waitFor;
import static com.welnelin.app.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the start does for a registered user. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startUpWorkOfRegisteredUser() throws Exception {
        BackendState.Subscriber s = AppTestSupport.registeredUser(app, backend, 5f);
        // The server-side balance differs from the locally stored one, so the shown value proves
        // the refresh came from the backend.
        s.balance = 12.25;
        // A higher server version with type 2 gives the optional offer. The next test uses type 3,
        // which gives the forced message.
        backend.state.appVersion = "1.2";
        backend.state.appVersionType = 2;
        // as the app-update push (AJ030) leaves it
        AppSharedPreferences.saveAppUpdate(app, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView balance = main.getSupportActionBar().getCustomView().findViewById(R.id.balance);
        // The backend's 12.25 appears as $12.25 once the refresh has arrived.
        waitFor("balance", () -> "$12.25".equals(balance.getText().toString()));
        waitFor("push key", () -> "SUCCESS".equals(AppSharedPreferences.getGcmStatus(app)));
        assertTrue(s.regKey.length() > 0);
        // The first getServicesVersion request carries the registered number.
        assertEquals(NUMBER, backend.requests("getServicesVersion").get(0).get("tnumber"));
        // The app reports its own version, 1.0, in the subscriber details it sends.
        waitFor("subscriber details", () -> "1.0".equals(s.data.get("appVersion")));
        // The operator flag becomes 1 once the operators are stored, and the table then holds five
        // rows.
        waitFor("operators", () -> AppSharedPreferences.getShowOperator(app) == 1);
        try (Cursor operators = app.getContentResolver().query(MobileOperatorTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(5, operators.getCount());
        }

        // the optional update: offered once
        waitFor("update offer", () -> app.getString(R.string.updateMessage).equals(dialogMessage()));
        Dialog offer = ShadowDialog.getLatestDialog();
        // Declining closes the offer. After pause and resume, the latest dialog is still the same
        // one and dialogMessage finds no message, so the offer does not return.
        offer.findViewById(R.id.buttonNo).performClick();
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(offer, ShadowDialog.getLatestDialog());
        assertNull(dialogMessage());
    }

    @Test
    public void forcedUpdateComesBackOnEveryResume() throws Exception {
        AppTestSupport.registeredUser(app, backend, 5f);
        // Type 3 is the forced update.
        backend.state.appVersion = "2.0";
        backend.state.appVersionType = 3;
        AppSharedPreferences.saveAppUpdate(app, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("forced update", () -> app.getString(R.string.forceUpdateMessage).equals(dialogMessage()));
        Dialog first = ShadowDialog.getLatestDialog();
        // Accepting the forced update opens the store with an ACTION_VIEW intent.
        first.findViewById(R.id.buttonYes).performClick();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // On return, a new dialog instance appears with the same forced message.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.forceUpdateMessage), dialogMessage());
    }
}
