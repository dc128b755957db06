/*
 * Shared base for the roaming tests. Before each test it starts a fresh simulated backend,
 * registers a user with it and grants the phone permissions. Its helpers then act on the
 * MainActivity that start or openRoamingRow builds. Most helpers end by idling the main looper, so
 * the app's reactions to a click, broadcast or service have run before the test checks anything.
 * Dialogs are reached through ShadowDialog's latest dialog, while started activities and services
 * are read from Robolectric's queues, which some helpers drain as they look.
 */
package com.welnelin.app.roaming;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.gcm.GcmIntentService;
import com.welnelin.app.roamingscheduling.RoamingSchedulingAlarmReceiver;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;
import com.welnelin.stubs.RoamingEndpoints;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** What the roaming tests share: a registered user, the app's screens and the user's moves on them. */
abstract class RoamingScreens {

    /**
     * State of the current test, set in setUp. main and controller stay null until start runs.
     */
    Backend backend;
    Application app;
    BackendState.Subscriber user;
    MainActivity main;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        user = AppTestSupport.registeredUser(app, backend, 10f);
        // The two phone permissions are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    // ---- the user's moves

    int schedulesStored() {
        // Counts the rows of the schedule table; try-with-resources closes the cursor even when
        // the count fails.
        try (Cursor c = app.getContentResolver().query(SchedulingListTable.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The alarms of the roaming schedules. */
    List<ShadowAlarmManager.ScheduledAlarm> scheduleAlarms() {
        return alarms(RoamingSchedulingAlarmReceiver.class);
    }

    /** The alarms set for one receiver, earliest first. */
    List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are matched by the component of the PendingIntent's saved intent; alarms
            // whose intent has no explicit component are skipped.
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) found.add(a);
        }
        // Sorted by trigger time, so get(0) is the earliest alarm.
        found.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return found;
    }

    /** The visiting number in France as the visiting-number test leaves it. */
    void visitingFrance(RoamingEndpoints.Roaming roaming) {
        roaming.travelNumber = "33612345678";
        roaming.travelIso = "FRA";
        AppSharedPreferences.saveUpdateTravelingCountryNumber(app, roaming.travelNumber);
    }

    /** The user turns the picker to value. */
    void pick(int id, int value) throws Exception {
        NumberPicker picker = (NumberPicker) main.findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue doesn't call the change listener. So the private listener is read
        // by reflection and called with the old and new values, as a turn by the user would.
        picker.setValue(value);
        Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) listener.get(picker)).onValueChange(picker, old, value);
    }

    static String date(long millis) {
        // Formats with the default locale and time zone as the day, the short month name and a
        // four-digit year.
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date(millis));
    }

    /** A subscriber whose country has no roaming with the own SIM (countryStatus 2) and who owns a GSM device. */
    JSONObject deviceUser(boolean on) {
        // Status false and countryStatus 2, with availability off and the device flag on, put the
        // user on the device path. The server gets an own device that is switched on or off
        // according to on.
        user.data.put("status", false);
        user.data.put("countryStatus", 2);
        AppSharedPreferences.saveRoamingAvailability(app, false);
        AppSharedPreferences.saveRoamingDevice(app, true);
        return RoamingEndpoints.ownDevice(backend.state, user, on);
    }

    static String dialogText() {
        return dialogText(R.id.textMessageContent);
    }

    static String dialogText(int id) {
        // Returns null when no dialog has been shown or when the latest one has no view with that
        // id.
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return message == null ? null : message.getText().toString();
    }

    /** Roaming with the own SIM as an earlier activation and the registration reply leave it. */
    RoamingEndpoints.Roaming verifiedRoaming() {
        // Server state as after activation, mirrored locally in the stored availability, DID, USSD
        // number and a passed test call.
        RoamingEndpoints.Roaming roaming = RoamingEndpoints.activated(backend.state, user);
        AppSharedPreferences.saveRoamingAvailability(app, true);
        AppSharedPreferences.saveDidNumber(app, roaming.did);
        AppSharedPreferences.saveUssdNumber(app, roaming.ussd);
        AppSharedPreferences.saveTestCallForwardingStatus(app, true);
        return roaming;
    }

    void dialogClick(int id) {
        // Reaches only the latest dialog; an earlier dialog that is still open is not touched.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    void pickCountry(String name) throws Exception {
        // Waits until CountryListFragment is shown and its list has rows. It then clicks the row
        // whose countryName column equals name exactly; an absent name fails the test.
        AppTestSupport.waitFor("country list", () -> screen() instanceof CountryListFragment
                && ((ListView) main.findViewById(android.R.id.list)).getCount() > 0);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndexOrThrow("countryName")))) {
                shadowOf(list).performItemClick(i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The drawer's roaming row as the drawer shows it now. */
    View roamingRow() {
        // Position 11 holds the roaming row. Passing null as the convert view makes the adapter
        // build a new view from the current state.
        return drawer().getAdapter().getView(11, null, drawer());
    }

    ListView drawer() {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    void start() {
        // setup drives the activity to resumed and visible; the idle then runs the work those
        // steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    void openRoamingRow() {
        start();
        shadowOf(drawer()).performItemClick(11);
        shadowOf(getMainLooper()).idle();
    }

    Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The code of the last call the app placed (ACTION_CALL), as the phone dials it (the shadow hands back the newest first). */
    String dialled() {
        Intent call = null;
        // Drains every started activity. The first ACTION_CALL met is the newest call, and the
        // queue is empty afterwards, so a later dialled sees only calls placed after this one.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (call == null && Intent.ACTION_CALL.equals(i.getAction())) call = i;
        }
        // Returns the part of the call URI after its scheme.
        return call == null ? null : call.getData().getSchemeSpecificPart();
    }

    /** The server's pushes reach the phone: GCM hands each to GcmBroadcastReceiver, which starts GcmIntentService. */
    void deliverPushes() throws Exception {
        for (Map<String, String> push : RoamingEndpoints.takePushes(backend.state, user)) {
            // Each push becomes a GCM RECEIVE broadcast with its fields as extras. The idle lets
            // the receiver start GcmIntentService, which is then run by hand, one push at a time.
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            for (Map.Entry<String, String> e : push.entrySet()) intent.putExtra(e.getKey(), e.getValue());
            app.sendBroadcast(intent);
            shadowOf(getMainLooper()).idle();
            runStartedService(GcmIntentService.class);
        }
    }

    /** The alarm goes off at its time: its broadcast starts the service, which the system runs. */
    void fire(ShadowAlarmManager.ScheduledAlarm alarm, Class<? extends IntentService> service) throws Exception {
        // fireAlarm sends the alarm's PendingIntent, and the service that the receiver started is
        // then run by hand.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        runStartedService(service);
        // Sleeps 300 ms and idles again, so results posted back to the main looper after the
        // service returns are handled before the test checks.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    <T extends IntentService> void runStartedService(Class<T> type) {
        // Pops started services, dropping those of other types, and runs the first match through
        // create, handleIntent and destroy; if no match is found, the test fails.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type, i).create().handleIntent().destroy();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }
}
