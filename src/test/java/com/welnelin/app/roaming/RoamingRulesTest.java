/*
 * Robolectric tests of the roaming rules and error paths, built on the helpers and per-test state
 * of RoamingScreens. Each test shapes the simulated server through RoamingEndpoints and the local
 * state through AppSharedPreferences. It then drives MainActivity by clicks and waits until the
 * expected screen, dialog or stored value appears. Server pushes never arrive by themselves: a
 * test hands them to the app with deliverPushes or, on the device path, as SIP MESSAGEs with
 * deliverBySip. Time-driven steps are forced by idling the main looper for a span or by firing a
 * captured alarm.
 */
package com.welnelin.app.roaming;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.roamingdevice.DeviceSetupFragment;
import com.welnelin.app.roamingdevice.DeviceVerificationFragment;
import com.welnelin.app.roamingdevice.OrderGSMDeviceActivity;
import com.welnelin.app.roamingpackage.ChoosePackageFragment;
import com.welnelin.app.roamingpackage.ExtendPackageFragment;
import com.welnelin.app.roamingpackage.RoamingPackageFragment;
import com.welnelin.app.service.RegisterService;
import com.welnelin.stubs.RoamingEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SimulatedPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** The rules and error paths the roaming jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoamingRulesTest extends RoamingScreens {

    /** The roaming row ignores taps while roaming is neither available nor offered with a device; its switch opens it. */
    @Test
    public void roamingRowFollowsAvailability() throws Exception {
        start();
        // Nothing has saved roaming availability yet, so the row must show the not-available text,
        // and clicking row position 11 must leave the screen something other than RoamingFragment.
        assertEquals(app.getString(R.string.message_roaming_not_available),
                ((TextView) roamingRow().findViewById(R.id.content_navigation_drawer_item)).getText().toString());
        shadowOf(drawer()).performItemClick(11);
        shadowOf(getMainLooper()).idle();
        assertFalse(screen() instanceof RoamingFragment);

        // Once availability is saved, the switch inside a freshly built row opens RoamingFragment.
        // roamingRow builds a new view on each call, so the switch reflects the new state.
        AppSharedPreferences.saveRoamingAvailability(app, true);
        roamingRow().findViewById(R.id.ns_roam_switch).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof RoamingFragment);
    }

    /** No DID free; the reservation ended on the server before the test call; leaving the forwarding step ends it. */
    @Test
    public void activationErrorsAndLeaving() throws Exception {
        AppSharedPreferences.saveRoamingAvailability(app, true);
        // With the DID pool empty, activation must end in the server-error dialog, and no DID may
        // be stored locally.
        RoamingEndpoints.didPool(backend.state).clear();
        openRoamingRow();
        click(R.id.btn_activateroaming);
        AppTestSupport.waitFor("no DID", () -> app.getString(R.string.server_error).equals(dialogText()));
        assertNull(AppSharedPreferences.getDidNumber(app));

        // One DID back in the pool lets the next activation reach the forwarding step; the same
        // number is checked to be back in the pool after the release.
        RoamingEndpoints.didPool(backend.state).add("447700900500");
        click(R.id.btn_activateroaming);
        AppTestSupport.waitFor("forwarding step", () -> screen() instanceof CallForwardingFragment);
        // Roaming ends on the server before the test call; after the 30-second idle of the main
        // looper, the app must show CallForwardingFailedFragment.
        RoamingEndpoints.end(backend.state, user);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppTestSupport.waitFor("unsubscribed screen", () -> screen() instanceof CallForwardingFailedFragment);

        // From the failure screen the user starts over and reaches the forwarding step a second
        // time.
        click(R.id.activateRoamingAgain);
        click(R.id.btn_activateroaming);
        AppTestSupport.waitFor("forwarding step again", () -> screen() instanceof CallForwardingFragment);
        // Back on the forwarding step asks for confirmation. Yes releases the DID, so the stored
        // DID, the server's roaming and the pool entry are all checked, and the app must have
        // dialled #21#.
        main.onBackPressed();
        assertEquals(app.getString(R.string.on_back_warning_message), dialogText());
        dialogClick(R.id.buttonYes);
        AppTestSupport.waitFor("released", () -> AppSharedPreferences.getDidNumber(app) == null);
        assertNull(RoamingEndpoints.roaming(user));
        assertTrue(RoamingEndpoints.didPool(backend.state).contains("447700900500"));
        assertEquals("#21#", dialled());
    }

    /** A second failed test call shows the warning at once; 17 minutes after activation the unverified DID is freed. */
    @Test
    public void unverifiedNumberReleasedAfter17Minutes() throws Exception {
        AppSharedPreferences.saveRoamingAvailability(app, true);
        openRoamingRow();
        click(R.id.btn_activateroaming);
        AppTestSupport.waitFor("forwarding step", () -> screen() instanceof CallForwardingFragment);
        // The DID reserved by activation, checked later to be back in the pool.
        String did = AppSharedPreferences.getDidNumber(app);
        // The release alarm is captured now, before any failure, and fired by hand below instead
        // of waiting out its time. alarms sorts by trigger time, so index 0 is the earliest one.
        ShadowAlarmManager.ScheduledAlarm release = alarms(FreeingDIDBroadcastReceiver.class).get(0);
        // Runs main-looper work due within 30 seconds; the wait that follows expects the first
        // validatefwding request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppTestSupport.waitFor("test call", () -> backend.requests("validatefwding").size() == 1);
        // The server's failure push only reaches the app here; after it, the temporary failure
        // screen must show.
        deliverPushes();
        AppTestSupport.waitFor("failed", () -> screen() instanceof CallForwardingFailedTempFragment);
        // Retry sends a second test call. After its failure push the screen must show timeLeftView
        // at once.
        click(R.id.verify_call_forwarding);
        AppTestSupport.waitFor("test call again", () -> backend.requests("validatefwding").size() == 2);
        deliverPushes();
        AppTestSupport.waitFor("failed again", () -> screen() instanceof CallForwardingFailedTempFragment
                && main.findViewById(R.id.timeLeftView).getVisibility() == View.VISIBLE);

        // Firing the release alarm runs ServiceFreeDID. Afterwards the server has no roaming, the
        // DID is back in the pool, and both the stored DID and the failed-verification count are
        // cleared.
        fire(release, ServiceFreeDID.class);
        AppTestSupport.waitFor("freed", () -> screen() instanceof CallForwardingFailedFragment);
        assertNull(RoamingEndpoints.roaming(user));
        assertTrue(RoamingEndpoints.didPool(backend.state).contains(did));
        assertNull(AppSharedPreferences.getDidNumber(app));
        assertEquals(0, AppSharedPreferences.getVerificationFailedCount(app));
    }

    /** updatetcnumber: a number calls can't go to (-1), a country without call-through DID (0), roaming ended (UNSUBSCRIBE). */
    @Test
    public void visitingNumberReplies() throws Exception {
        // verifiedRoaming starts from an activated, verified state with the DID and USSD number
        // already stored.
        RoamingEndpoints.Roaming roaming = verifiedRoaming();
        openRoamingRow();
        // The server refuses this number: the server-error dialog shows, the user stays on
        // UpdateTravelingCountryFragment, and the server keeps no travel number.
        setVisitingNumber("United Kingdom", "7700900123");
        AppTestSupport.waitFor("refused", () -> app.getString(R.string.server_error).equals(dialogText()));
        assertTrue(screen() instanceof UpdateTravelingCountryFragment);
        assertNull(roaming.travelNumber);

        // The dialog is dismissed and the edit cancelled, so the next attempt starts again from
        // the change button.
        dismissDialog();
        click(R.id.btn_cancel);
        setVisitingNumber("India", "9812345678");
        // Waiting on roaming.travelIso proves the server stored the new country. The status screen
        // must show the number with its +91 prefix, and the stored call-through value must be "0".
        AppTestSupport.waitFor("no call-through DID", () -> screen() instanceof RoamingStatusFragment && "IND".equals(roaming.travelIso));
        assertEquals("+919812345678", text(R.id.travelCountryNumber));
        assertEquals("0", AppSharedPreferences.getCallThroughRoaming(app));

        // After the server ends roaming, submitting a number must bring back RoamingFragment,
        // clear the stored DID and dial #21#.
        RoamingEndpoints.end(backend.state, user);
        setVisitingNumber("France", "612345678");
        AppTestSupport.waitFor("ended", () -> screen() instanceof RoamingFragment);
        assertNull(AppSharedPreferences.getDidNumber(app));
        assertEquals("#21#", dialled());
    }

    /** A picked contact whose number holds no digit opens the visiting number screen with the number empty. */
    @Test
    public void contactNumberWithoutDigits() throws Exception {
        verifiedRoaming();
        openRoamingRow();
        click(R.id.change_travel_country_number);
        // listItem2 of the change dialog starts the contact picker. Its result is fed back with a
        // number that holds no digit.
        dialogClick(R.id.listItem2);
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contact_number", "n/a"));
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof UpdateTravelingCountryFragment);
        assertEquals("", text(R.id.travelingNumber));
    }

    /** The web shop's order is billing and stays unpaid: no device, so no credentials. */
    @Test
    public void unpaidOrderBringsNoDevice() throws Exception {
        // Status false and countryStatus 2, with the device flag saved, send proceed to the device
        // choices.
        user.data.put("status", false);
        user.data.put("countryStatus", 2);
        AppSharedPreferences.saveRoamingDevice(app, true);
        openRoamingRow();
        click(R.id.btn_proceed);
        // Choosing to order a device opens OrderGSMDeviceActivity. Choosing to have one ends in
        // the server-error dialog while DeviceSetupFragment stays shown.
        click(R.id.radio_orderGSMDevice);
        assertEquals(OrderGSMDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(R.id.radio_haveGSMDevice);
        AppTestSupport.waitFor("no device", () -> app.getString(R.string.server_error).equals(dialogText()));
        assertTrue(screen() instanceof DeviceSetupFragment);
    }

    /** The device's check and the test call's failure by SIP MESSAGE (types 7 and 5), the failure screen, the retry. */
    @Test
    public void deviceNoticesBySipAndFailedForwarding() throws Exception {
        // SimulatedPeer is reset so that registrations and messages left by earlier tests don't
        // count.
        SimulatedPeer.reset();
        deviceUser(true);
        start();
        Intent service;
        // Started services are popped until RegisterService's intent turns up. That intent is then
        // run by hand so the app registers with the SIP peer.
        do service = shadowOf(app).getNextStartedService(); while (!String.valueOf(service.getComponent()).contains("RegisterService"));
        Robolectric.buildService(RegisterService.class, service).create().startCommand(0, 1);
        AppTestSupport.waitFor("registered", () -> !SimulatedPeer.registeredUris().isEmpty());
        // Opens the roaming row, then walks the device path: own device, credentials, own SIM,
        // then the device check, which must send one verifyDevice request.
        shadowOf(drawer()).performItemClick(11);
        shadowOf(getMainLooper()).idle();
        click(R.id.btn_proceed);
        click(R.id.radio_haveGSMDevice);
        AppTestSupport.waitFor("credentials", () -> main.findViewById(R.id.btn_send) != null);
        click(R.id.btn_proceed);
        click(R.id.radio_useMySIM);
        click(R.id.btn_proceed);
        AppTestSupport.waitFor("device check", () -> screen() instanceof DeviceVerificationFragment
                && backend.requests("verifyDevice").size() == 1);
        RoamingEndpoints.ownDevice(backend.state, user, false); // switched off right after it registered
        // The device check's notice arrives as a type 7 SIP MESSAGE. The wait then expects one
        // verifyDeviceFwding request.
        deliverBySip();
        AppTestSupport.waitFor("test call", () -> backend.requests("verifyDeviceFwding").size() == 1);
        // No ACTION_CALL may have been placed on this path.
        assertNull(dialled());
        // With the device switched off, the next delivered notice must open the device path's own
        // failure screen.
        deliverBySip();
        AppTestSupport.waitFor("failure screen", () -> screen() instanceof com.welnelin.app.roamingdevice.CallForwardingFailedFragment);

        // With the device back on, retry sends a second test call. Its result is delivered as a
        // push and must lead to RoamingStatusFragment.
        RoamingEndpoints.ownDevice(backend.state, user, true);
        click(R.id.verify_call_forwarding);
        AppTestSupport.waitFor("test call again", () -> backend.requests("verifyDeviceFwding").size() == 2);
        deliverPushes();
        AppTestSupport.waitFor("roaming status", () -> screen() instanceof RoamingStatusFragment);
    }

    /** Confirming a pack: the stored balance too low, the server's balance too low (FAIL), roaming ended (UNSUBSCRIBE). */
    @Test
    public void packageConfirmation() throws Exception {
        // Server and stored balance are both 1, and the travel number is set to France.
        visitingFrance(verifiedRoaming());
        user.balance = 1;
        AppSharedPreferences.saveBalance(app, 1f);
        openRoamingRow();
        click(R.id.btn_choose_packages);
        AppTestSupport.waitFor("packs", () -> screen() instanceof ChoosePackageFragment);
        // With pack 2 and the picker at 3, the summary must read a total of $6.
        click(R.id.layout_pack_2);
        pick(R.id.numberPicker, 3);
        click(R.id.btnSubmit);
        assertEquals("Total cost: $6", text(R.id.incomingPackCost));
        // The stored balance of 1 is below the cost, so the low-balance dialog shows, and its Yes
        // opens BuyCreditsActivity.
        click(R.id.btnConfirmContinue);
        assertEquals(app.getString(R.string.lowBalance), dialogText(R.id.textTitleContent));
        dialogClick(R.id.buttonYes);
        assertEquals(BuyCreditsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With a stored balance of 10 the local check passes. The server refuses with FAIL, so the
        // pack-failed dialog shows and the server balance stays at 1.
        AppSharedPreferences.saveBalance(app, 10f); // not yet refreshed from the server
        click(R.id.btnConfirmContinue);
        AppTestSupport.waitFor("refused", () -> app.getString(R.string.roam_pack_failed).equals(dialogText()));
        assertEquals(1, user.balance, 0.001);
        dismissDialog();

        // After roaming ends on the server, confirming returns to RoamingFragment and clears the
        // stored DID.
        RoamingEndpoints.end(backend.state, user);
        click(R.id.btnConfirmContinue);
        AppTestSupport.waitFor("ended", () -> screen() instanceof RoamingFragment);
        assertNull(AppSharedPreferences.getDidNumber(app));
    }

    /** A pack in a country that sells no calls-home pack (the USA): my packs shows it alone, and it can be extended. */
    @Test
    public void packWithoutCallsHome() throws Exception {
        // The travel number is set to the USA both on the server and locally, so
        // ChoosePackageFragment lists that country's packs.
        RoamingEndpoints.Roaming roaming = verifiedRoaming();
        roaming.travelNumber = "12125550123";
        roaming.travelIso = "USA";
        AppSharedPreferences.saveUpdateTravelingCountryNumber(app, roaming.travelNumber);
        openRoamingRow();
        click(R.id.btn_choose_packages);
        AppTestSupport.waitFor("packs of the USA", () -> screen() instanceof ChoosePackageFragment);
        click(R.id.layout_pack_1);
        pick(R.id.numberPicker, 2);
        click(R.id.btnSubmit);
        click(R.id.btnConfirmContinue);
        // A successful purchase shows a dialog whose text starts with the validity sentence; its
        // OK button leads to RoamingPackageFragment.
        AppTestSupport.waitFor("bought", () -> String.valueOf(dialogText()).startsWith("Your roaming pack is valid till"));
        dialogClick(R.id.buttonOk);
        AppTestSupport.waitFor("my packs", () -> screen() instanceof RoamingPackageFragment
                && main.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        // Without a calls-home pack, the outgoing and upsell sections stay hidden, while
        // extendPackage still opens ExtendPackageFragment.
        assertEquals(View.GONE, main.findViewById(R.id.outgoingLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.upsellLayout).getVisibility());
        click(R.id.extendPackage);
        assertTrue(screen() instanceof ExtendPackageFragment);
    }

    // ---- moves of these tests

    void setVisitingNumber(String country, String number) throws Exception {
        // Opens the change dialog, picks the visiting-number item, picks the country from the
        // list, types the number and submits; the caller waits for the reply.
        click(R.id.change_travel_country_number);
        dialogClick(R.id.listItem1);
        click(R.id.countryName);
        pickCountry(country);
        ((EditText) main.findViewById(R.id.travelingNumber)).setText(number);
        click(R.id.btn_submit);
    }

    /** The switch tells the same notices as SIP MESSAGEs: the device's check (type 7), the test call (4 or 5). */
    void deliverBySip() {
        for (Map<String, String> push : RoamingEndpoints.takePushes(backend.state, user)) {
            // A push of type "11" becomes a type 7 message carrying routerRegister. Any other push
            // becomes type 4 when FRDCHK is "200OK", and type 5 otherwise.
            String body = "11".equals(push.get("type")) ? "type=7\r\ndevice\r\nk=" + push.get("routerRegister")
                    : "type=" + ("200OK".equals(push.get("FRDCHK")) ? 4 : 5);
            // Each message is handled on the main looper before the next one, so the pushes keep
            // their order.
            SimulatedPeer.deliverInstantMessage("<sip:server@sip.example>", "text/plain", body);
            shadowOf(getMainLooper()).idle();
        }
    }

    void dismissDialog() {
        // Dismisses the latest dialog and idles, so the next click lands on the screen beneath it.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
    }
}
