package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.myprofile.User;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import java.util.function.BooleanSupplier;

/** What the app's tests share: the backend stand-in, a registered user, and waiting for the app's work. */
public final class AppTestSupport {

    public static final String NUMBER = "447700900123";

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's network work runs on real threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * A user who has registered: the backend knows the subscriber and its token, and the app holds what
     * registration stores (user, profile, token, registration status).
     */
    public static BackendState.Subscriber registeredUser(Context context, Backend backend, float balance) {
        BackendState.Subscriber s = backend.state.subscriber(NUMBER);
        s.countryIso = "GBR";
        s.token = "token-" + NUMBER;
        s.password = "secret";
        s.registered = true;
        s.balance = balance;
        s.name = "Alice";
        s.email = "alice@mail.example";
        AppSharedPreferences.saveUser(context, new User(NUMBER, s.password, "sip.example:5060", balance, "GBR"));
        AppSharedPreferences.saveProfileDetails(context, new UserProfile(s.name, s.email, "1/1/1990"));
        AppSharedPreferences.saveAuthenticationToken(context, s.token);
        AppSharedPreferences.saveRegistrationStatus(context, true);
        return s;
    }
}
