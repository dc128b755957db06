/*
 * Covers the roaming flows from the drawer's roaming row: forwarding with the user's own SIM, the
 * traveling-number status screen, the GSM device path, bought packs and server schedules. The
 * activity, backend, user and helpers such as `openRoamingRow`, `click`, `screen`, `dialled`,
 * `deliverPushes` and `fire` come from RoamingScreens. Each flow acts through the UI and then
 * waits with `AppTestSupport.waitFor` for a server request or screen change. Server outcomes are
 * handed to the app with `deliverPushes`, which is why each wait for a result screen comes after
 * it. The checks compare server records from RoamingEndpoints with preferences, dialled codes and
 * on-screen text.
 */
package com.welnelin.app.roaming;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.roamingdevice.DeviceConfigurationFragment;
import com.welnelin.app.roamingdevice.DeviceVerificationFailedFragment;
import com.welnelin.app.roamingdevice.OrderGSMDeviceActivity;
import com.welnelin.app.roamingdevice.RoamingDeviceFragment;
import com.welnelin.app.roamingpackage.ChoosePackageFragment;
import com.welnelin.app.roamingpackage.RoamingPackageFragment;
import com.welnelin.app.roamingscheduling.SchedulingAlarmService;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.subscription.GetUserDetailTask;
import com.welnelin.stubs.RatesEndpoints;
import com.welnelin.stubs.RoamingEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The roaming jobs, each driven from the drawer's roaming row against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoamingJobsTest extends RoamingScreens {

    /** Activation with the own SIM, the forwarding code dialled, a failed test call, the retry, the 17-minute alarm. */
    @Test
    public void ownSimActivationWithCallForwarding() throws Exception {
        AppSharedPreferences.saveRoamingAvailability(app, true); // registration: "status": true
        openRoamingRow();
        assertTrue(screen() instanceof RoamingFragment);
        // Activating moves to the call forwarding screen once the server has given out a DID. That
        // DID is saved locally and dialled as the forwarding code.
        click(R.id.btn_activateroaming);
        AppTestSupport.waitFor("call forwarding screen", () -> screen() instanceof CallForwardingFragment);
        RoamingEndpoints.Roaming roaming = RoamingEndpoints.roaming(user);
        assertEquals(roaming.did, AppSharedPreferences.getDidNumber(app));
        assertEquals("*21*" + roaming.did + "#", dialled());
        // The release alarm goes to FreeingDIDBroadcastReceiver and fires at 17 × 60 × 1000 =
        // 1,020,000 ms from now. The 5000 ms tolerance covers the time taken between scheduling
        // and this check.
        ShadowAlarmManager.ScheduledAlarm release = alarms(FreeingDIDBroadcastReceiver.class).get(0);
        assertEquals(17 * 60 * 1000, release.triggerAtTime - System.currentTimeMillis(), 5000);

        // the call did not get through: after 30 s the server's test call fails
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Idling the main looper for 30 seconds runs the delayed test-call request. The forwarding
        // code was never dialled on the server, so its result is a failure.
        AppTestSupport.waitFor("test call", () -> backend.requests("validatefwding").size() == 1);
        deliverPushes();
        AppTestSupport.waitFor("failed screen", () -> screen() instanceof CallForwardingFailedTempFragment);
        assertEquals(roaming.did, text(R.id.didNumber));
        // The failed screen shows the DID but hides the time-left view.
        assertEquals(View.GONE, main.findViewById(R.id.timeLeftView).getVisibility());

        // the user dials the code again; "verify" asks for a new test call without dialling
        RoamingEndpoints.dial(backend.state, AppTestSupport.NUMBER, roaming.ussd);
        // The server is told the code was dialled before "verify" is pressed, so this second test
        // call succeeds.
        click(R.id.verify_call_forwarding);
        AppTestSupport.waitFor("second test call", () -> backend.requests("validatefwding").size() == 2);
        // No activity was started, which shows that "verify" asked for a test call without
        // dialling the code again.
        assertNull(shadowOf(main).getNextStartedActivity());
        deliverPushes();
        AppTestSupport.waitFor("roaming status", () -> screen() instanceof RoamingStatusFragment);
        // The server marks the roaming verified and the app stores the successful test, which
        // brings up the status screen with the user's own number.
        assertTrue(roaming.verified && AppSharedPreferences.isTestCallForwardingStatus(app));
        assertEquals("+" + AppTestSupport.NUMBER, text(R.id.userNumber));

        // 17 minutes on, the alarm finds the number verified and keeps it
        fire(release, ServiceFreeDID.class);
        // When fired after verification, ServiceFreeDID does not unsubscribe and the DID stays
        // saved.
        assertEquals(0, backend.requests("unsubscribe").size());
        assertEquals(roaming.did, AppSharedPreferences.getDidNumber(app));
    }

    /** The visiting number set by hand and from a contact with its rate, call priority, removal, deactivation. */
    @Test
    public void roamingStatus() throws Exception {
        RoamingEndpoints.Roaming roaming = verifiedRoaming();
        openRoamingRow();
        // The rates for the visiting number must be synced before its rate can be shown, so the
        // test waits for them first.
        AppTestSupport.waitFor("rates synced", () -> AppUtils.getVisitingCountryRates(app, "33612345678") != null);
        assertTrue(screen() instanceof RoamingStatusFragment);
        assertEquals(app.getString(R.string.addtravelnumber), text(R.id.change_travel_country_number));

        // by hand: France from the country list, then the local number
        click(R.id.change_travel_country_number);
        dialogClick(R.id.listItem1);
        click(R.id.countryName);
        pickCountry("France");
        // Picking France fills in the "+33" code, and the local number is typed after it.
        assertEquals("+33", text(R.id.countryCode));
        ((EditText) main.findViewById(R.id.travelingNumber)).setText("612345678");
        click(R.id.btn_submit);
        AppTestSupport.waitFor("number set", () -> screen() instanceof RoamingStatusFragment && roaming.travelNumber != null);
        // Submitting sends code and number together as "33612345678" with ISO "FRA", and the
        // server hands back the call-through DID that the app saves.
        assertEquals("33612345678", roaming.travelNumber);
        assertEquals("FRA", roaming.travelIso);
        assertEquals(roaming.callThroughDid, AppSharedPreferences.getCallThroughRoaming(app));
        assertEquals("+33612345678", text(R.id.travelCountryNumber));
        // The displayed rate for the visiting number comes from the synced rates, which give 0.08.
        assertTrue(text(R.id.roamingRateForVisitingCountry).contains("0.08"));

        // call priority from the drawer's roaming row: the app rings first (1) becomes the SIM (0)
        assertEquals(1, AppSharedPreferences.getCallPriority(app));
        roamingRow().findViewById(R.id.callReceiveLayout).performClick();
        dialogClick(R.id.buttonYes);
        AppTestSupport.waitFor("priority", () -> AppSharedPreferences.getCallPriority(app) == 0);
        assertEquals(0, roaming.priority);

        // from a contact: the picker hands back the number, the country comes from it
        click(R.id.change_travel_country_number);
        dialogClick(R.id.listItem2);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(PickContactActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's result is passed in directly. "0034 612 345 678" becomes "34612345678" once
        // the spaces and the leading 00 are dropped.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contact_number", "0034 612 345 678"));
        shadowOf(getMainLooper()).idle();
        assertEquals("34612345678", text(R.id.travelingNumber));
        click(R.id.btn_submit);
        AppTestSupport.waitFor("number from contact", () -> "34612345678".equals(roaming.travelNumber) && screen() instanceof RoamingStatusFragment);
        // Spain's ISO comes from the number's "34" prefix, since no country was picked.
        assertEquals("ESP", roaming.travelIso);
        assertEquals("+34612345678", text(R.id.travelCountryNumber));

        // remove it
        click(R.id.change_travel_country_number);
        dialogClick(R.id.listItem3);
        // Removing the number clears the saved traveling number and the server's copy, and the
        // row's label goes back to "add".
        AppTestSupport.waitFor("number removed", () -> AppSharedPreferences.getUpdateTravelingCountryNumber(app) == null);
        assertNull(roaming.travelNumber);
        assertEquals(app.getString(R.string.addtravelnumber), text(R.id.change_travel_country_number));

        // deactivate: the DID goes back, forwarding is cancelled with #21#, the activation screen returns
        click(R.id.disable_call_forwarding);
        dialogClick(R.id.buttonYes);
        AppTestSupport.waitFor("deactivated", () -> screen() instanceof RoamingFragment);
        // Deactivating deletes the server's roaming record and returns the DID to the pool.
        assertNull(RoamingEndpoints.roaming(user));
        assertTrue(RoamingEndpoints.didPool(backend.state).contains(roaming.did));
        assertNull(AppSharedPreferences.getDidNumber(app));
        // The cancel code "#21#" is the last thing dialled.
        assertEquals("#21#", dialled());
    }

    /** Roaming through a GSM device holding another SIM; the device is switched on only after a failed check. */
    @Test
    public void gsmDevice() throws Exception {
        // The device starts switched off, so the first device check must fail.
        JSONObject device = deviceUser(false);
        openRoamingRow();
        assertTrue(screen() instanceof RoamingDeviceFragment);
        click(R.id.btn_proceed);
        click(R.id.btn_knowmore);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // ordering one opens the web shop, whose page can close itself
        click(R.id.radio_orderGSMDevice);
        Intent order = shadowOf(main).getNextStartedActivity();
        // The order intent is started by hand. Calling `cancel` on the page's "App" JavaScript
        // interface finishes the shop activity.
        OrderGSMDeviceActivity shop = Robolectric.buildActivity(OrderGSMDeviceActivity.class, order).setup().get();
        ((OrderGSMDeviceActivity.WebAppInterface) shadowOf((WebView) shop.findViewById(R.id.webView))
                .getJavascriptInterface("App")).cancel();
        assertTrue(shop.isFinishing());

        // the device the user has: its credentials, mailed to another address
        click(R.id.radio_haveGSMDevice);
        AppTestSupport.waitFor("credentials", () -> screen() instanceof DeviceConfigurationFragment);
        // The credentials screen shows the device's user name and password as received from the
        // server.
        assertEquals("Device ID: " + device.getString("userName"), text(R.id.labelDeviceID));
        assertEquals("Password: " + device.getString("password"), text(R.id.labelDevicePass));
        ((EditText) main.findViewById(R.id.edit_another_email)).setText("alice@work.example");
        click(R.id.btn_send);
        // The test waits for the "email sent" dialog. The server then records the typed address as
        // the recipient.
        AppTestSupport.waitFor("mail sent", () -> app.getString(R.string.msg_email_sent).equals(dialogText()));
        assertEquals("alice@work.example", RoamingEndpoints.emails(user).get(0).getString("to"));

        // another SIM in the device; the device is still off, so its check fails
        click(R.id.btn_proceed);
        click(R.id.radio_useAnotherSIM);
        // The country code defaults to "+44". The typed "7700900777" is sent as "447700900777".
        assertEquals("+44", text(R.id.text_country_code));
        ((EditText) main.findViewById(R.id.text_another_number)).setText("7700900777");
        click(R.id.btn_proceed);
        AppTestSupport.waitFor("device check", () -> backend.requests("verifyDevice").size() == 1);
        assertEquals("447700900777", RoamingEndpoints.roaming(user).deviceSim);
        // On the device path, the saved DID is the device's user name, not a pool number.
        assertEquals(device.getString("userName"), AppSharedPreferences.getDidNumber(app));
        deliverPushes();
        AppTestSupport.waitFor("device check failed", () -> screen() instanceof DeviceVerificationFailedFragment);

        // switched on, checked again: the line's forwarding to that SIM is dialled and tested
        RoamingEndpoints.ownDevice(backend.state, user, true);
        // The device is switched on before the second check, so that check succeeds and leads to
        // the forwarding screen.
        click(R.id.verify_device_forwarding);
        AppTestSupport.waitFor("device check again", () -> backend.requests("verifyDevice").size() == 2);
        deliverPushes();
        AppTestSupport.waitFor("call forwarding", () -> screen() instanceof com.welnelin.app.roamingdevice.CallForwardingFragment);
        assertEquals("+447700900777", text(R.id.simNumber));
        String code = dialled();
        // The forwarding code points at the device SIM in + form, "*21*+447700900777#".
        assertEquals("*21*+447700900777#", code);
        RoamingEndpoints.dial(backend.state, AppTestSupport.NUMBER, code);
        // The code is registered as dialled on the server before the 30-second idle, so the test
        // call that follows succeeds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppTestSupport.waitFor("test call", () -> backend.requests("verifyDeviceFwding").size() == 1);
        deliverPushes();
        AppTestSupport.waitFor("roaming status", () -> screen() instanceof RoamingStatusFragment);
        assertTrue(RoamingEndpoints.roaming(user).verified && AppSharedPreferences.isTestCallForwardingStatus(app));
    }

    /** A pack for calls received in France from a chosen day, then calls home added (upsell), then extended. */
    @Test
    public void roamingPackages() throws Exception {
        // Spain is added to the country table so it can be picked at the end of the test.
        RatesEndpoints.tables(backend.state).setCountry("Spain", "ESP", "34", true);
        visitingFrance(verifiedRoaming());
        openRoamingRow();
        click(R.id.btn_choose_packages);
        AppTestSupport.waitFor("packs of France", () -> screen() instanceof ChoosePackageFragment);
        assertEquals("FRA", backend.requests("packInfo").get(0).get("countryISO"));
        // The packs offered are those of France, the visiting country, and the request asked for
        // "FRA".
        assertEquals("Incoming calls in France on your SIM", text(R.id.incomingPackName));
        assertEquals("$2 per day", text(R.id.outgoingPackPrice));
        click(R.id.layout_pack_1);
        // 3 days are picked. At the pack's $1.5 per day, the total shown is 3 × 1.5 = $4.5.
        pick(R.id.numberPicker, 3);
        click(R.id.btnSubmit);
        assertEquals("Duration: 3 days", text(R.id.incomingPackDuration));
        // The cost shown is the pack's own daily price times the picked days.
        assertEquals("Total cost: $4.5", text(R.id.incomingPackCost));

        // from the day after tomorrow
        Calendar day = Calendar.getInstance();
        // Activation day is today + 2. The expiry is computed below as activation + 3 days, that
        // is today + 5.
        day.add(Calendar.DAY_OF_MONTH, 2);
        click(R.id.openCalendar);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendar.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(date(day.getTimeInMillis()), text(R.id.packageActivationDate));
        // The calendar object is moved on to the expiry date used by the later text checks.
        day.add(Calendar.DAY_OF_MONTH, 3);
        click(R.id.btnConfirmContinue);
        AppTestSupport.waitFor("bought", () -> ("Your roaming pack is valid till " + date(day.getTimeInMillis()) + " in France.")
                .equals(dialogText()));
        // Buying the pack takes $4.5 off the user's balance, leaving 5.5.
        assertEquals(5.5, user.balance, 0.001);
        dialogClick(R.id.buttonOk);

        // my packs: France from that day; calls home offered for the 3 days
        AppTestSupport.waitFor("my packs", () -> screen() instanceof RoamingPackageFragment
                && main.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        assertEquals("Expires " + date(day.getTimeInMillis()), text(R.id.incomingExpireDate));
        // The upsell for calls home is $0.5 per day. Over the pack's 3 days that is $1.5, which
        // brings the balance down to 4.
        assertEquals("Pay $0.5 per day", text(R.id.button_upsell));
        click(R.id.button_upsell);
        assertTrue(dialogText().contains("3 days") && dialogText().contains("$1.5 "));
        dialogClick(R.id.buttonYes);
        AppTestSupport.waitFor("calls home added", () -> app.getString(R.string.title_roaming_package)
                .equals(dialogText(R.id.textTitleContent)));
        dialogClick(R.id.buttonOk);
        AppTestSupport.waitFor("both packs", () -> main.findViewById(R.id.outgoingLayout).getVisibility() == View.VISIBLE);
        assertEquals("Expires " + date(day.getTimeInMillis()), text(R.id.outgoingExpireDate));
        // The balance stored in the app catches up with the server's 5.5 − 1.5 = 4.
        AppTestSupport.waitFor("balance", () -> AppSharedPreferences.getBalance(app) == 4f);

        // extend both by 2 days: 2 x (1.50 + 0.50)
        click(R.id.extendPackage);
        pick(R.id.extendedDatePicker, 2);
        click(R.id.buttonContinue);
        // Extending both packs by 2 days costs 2 × (1.5 + 0.5) = $4.0.
        assertTrue(dialogText().contains("$4.0 "));
        dialogClick(R.id.buttonYes);
        // The expiry moves from today + 5 to today + 7. After paying 4.0, the balance is 0.
        day.add(Calendar.DAY_OF_MONTH, 2);
        AppTestSupport.waitFor("extended", () -> String.valueOf(dialogText()).contains(date(day.getTimeInMillis())));
        dialogClick(R.id.buttonOk);
        AppTestSupport.waitFor("my packs again", () -> screen() instanceof RoamingPackageFragment
                && text(R.id.incomingExpireDate).equals("Expires " + date(day.getTimeInMillis())));
        assertEquals(0, user.balance, 0.001);

        // another country's packs
        click(R.id.chooseAnotherPackage);
        // Confirming leaves the current packs and opens the country chooser, where Spain, added at
        // the start, can be picked.
        dialogClick(R.id.buttonYes);
        click(R.id.countryName);
        pickCountry("Spain");
        click(R.id.submit);
        AppTestSupport.waitFor("packs of Spain", () -> screen() instanceof ChoosePackageFragment);
        assertEquals("Incoming calls in Spain on your SIM", text(R.id.incomingPackName));
    }

    /** The server's schedules reach the app at registration, arm reminders 90 minutes ahead; one is snoozed. */
    @Test
    public void roamingSchedules() throws Exception {
        // `soon` is 1 hour from now and `later` is 2 days after that. With reminders 90 minutes
        // ahead, `soon`'s alarm time is already 30 minutes in the past.
        long soon = System.currentTimeMillis() + 60 * 60 * 1000L, later = soon + 2 * RoamingEndpoints.DAY;
        RoamingEndpoints.schedules(user).addAll(Arrays.asList(soon, later));
        start();
        // The schedules reach the app through the registration reply that GetUserDetailTask
        // fetches. Its callback is left empty because only the stored schedules and alarms are
        // checked.
        new GetUserDetailTask(main, (code, reply) -> { }, "7700900123", "44").execute(ApiEndpoints.registerUrl);
        AppTestSupport.waitFor("schedules stored and armed", () -> schedulesStored() == 2 && scheduleAlarms().size() == 2);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduleAlarms();
        // Each alarm's trigger time is its schedule time minus 90 × 60 × 1000 = 5,400,000 ms.
        assertEquals(soon - 90 * 60 * 1000L, alarms.get(0).triggerAtTime);
        assertEquals(later - 90 * 60 * 1000L, alarms.get(1).triggerAtTime);

        // the first one is due: a reminder; opening it offers now / snooze / dismiss
        fire(alarms.get(0), SchedulingAlarmService.class);
        // Firing the due alarm removes its schedule locally, leaving 1, and posts the reminder
        // notification.
        assertEquals(1, schedulesStored());
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.roaming_schedule_reminder), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        // The reminder's intent shows a dialog with now, snooze and dismiss options. Snooze sends
        // a new schedule to the server, which then holds 3.
        dialogClick(R.id.scheduleSnooze);
        AppTestSupport.waitFor("snoozed", () -> RoamingEndpoints.schedules(user).size() == 3);
        long snooze = Long.parseLong(backend.requests("scheduleRoaming").get(0).get("scheduleTime"));
        // The snoozed schedule is 20 minutes from now, within a minute's tolerance.
        assertEquals(20 * 60 * 1000L, snooze - System.currentTimeMillis(), 60000);
        // The snooze alarm fires at the snoozed time itself, not 90 minutes before it. Two alarms
        // are again armed: the snooze and `later`'s.
        AppTestSupport.waitFor("snooze alarm", () -> scheduleAlarms().size() == 2 && scheduleAlarms().get(0).triggerAtTime == snooze);
    }
}
