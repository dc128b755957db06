package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.gcm.GcmIntentService;
import com.welnelin.app.myprofile.User;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.app.service.RegisterService;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import org.pjsip.pjsua2.SimulatedPeer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.util.function.BooleanSupplier;

/** What the app's tests share: the backend stand-in, a registered user, and waiting for the app's work. */
public final class AppTestSupport {

    public static final String NUMBER = "447700900123";

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's network work runs on real threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The message of the app's dialog (OkDialog, yes/no dialogs) that is showing now, or null. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null || !dialog.isShowing() ? null
                : (android.widget.TextView) dialog.findViewById(R.id.textMessageContent);
        return message == null ? null : message.getText().toString();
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

    /** The last start of this service that the app asked for, or null. */
    public static Intent startedService(Context context, Class<?> service) {
        Intent found = null;
        for (Intent i : shadowOf((Application) context.getApplicationContext()).getAllStartedServices()) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /**
     * Delivers a GCM push as the system does: the c2dm RECEIVE broadcast (extras as key, value pairs) reaches
     * GcmBroadcastReceiver, which starts GcmIntentService; the service handles it on its worker thread.
     */
    public static void push(Context context, String... extras) throws InterruptedException {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
        Intent started = startedService(app, GcmIntentService.class);
        assertTrue("GcmBroadcastReceiver starts GcmIntentService", started != null);
        IntentServiceController<GcmIntentService> service =
                Robolectric.buildIntentService(GcmIntentService.class, started).create().startCommand(0, 1);
        waitFor("the push handled", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Runs the RegisterService that the app started (provisioning, then SIP REGISTER) until the account is registered. */
    public static void registerSip(Context context) throws InterruptedException {
        Intent started = startedService(context, RegisterService.class);
        Robolectric.buildService(RegisterService.class, started != null ? started : new Intent(context, RegisterService.class))
                .create().startCommand(0, 1);
        waitFor("SIP registration", () -> !SimulatedPeer.registeredUris().isEmpty());
    }

    /** Whether the app's contact sync has recorded this full number as an app user. */
    public static boolean isAppUser(Context context, String number) {
        try (Cursor c = context.getContentResolver().query(AjuraContactTable.CONTENT_URI, new String[]{"is_ajura"},
                "contact_number=?", new String[]{number}, null)) {
            return c != null && c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /** The first view of this type under a view, or null. */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts under a view, in order, separated by spaces. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
