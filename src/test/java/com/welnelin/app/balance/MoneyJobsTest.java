/*
 * Runs the app's money features end to end in Robolectric: the balance in the action bar, credit
 * transfer between subscribers, mobile top-up and its history, the buy-credits page and outcall
 * packages. setUp starts a Backend, registers the test's user, sets its server balance to 12.5 and
 * stores the DID number that MainActivity needs. Each test builds MainActivity or a screen it
 * starts, drives views and dialogs through the static helpers click, type, press and pickListRow,
 * and then checks both what the screens show and the server side: subscriber balances and the
 * requests recorded for each endpoint. appUser and post let a second subscriber act on the same
 * server, so transfers can also arrive from outside the app.
 */
package com.welnelin.app.balance;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.dialogMessage;
import static com.welnelin.app.AppTestSupport.isAppUser;
import static com.welnelin.app.AppTestSupport.push;
import static com.welnelin.app.AppTestSupport.registeredUser;
import static com.welnelin.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.balancetransfer.BalanceSummaryFragment;
import com.welnelin.app.balancetransfer.BalanceTransferActivity;
import com.welnelin.app.balancetransfer.BalanceTransferHistoryFragment;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.database.calllog.RechargeHistoryTable;
import com.welnelin.app.fragments.RechargeHistoryFragment;
import com.welnelin.app.fragments.RechargeHistoryUtils;
import com.welnelin.app.fragments.RechargeResultHandler;
import com.welnelin.app.outcallpackages.OutcallPackageFragment;
import com.welnelin.app.outcallpackages.OutcallPackageListFragment;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;
import com.welnelin.stubs.DeviceContacts;
import com.welnelin.stubs.WebShop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Balance, credit transfer, mobile top-up, recharge history, buying credits and outcall packages, against
 * the backend stand-in's own balances (MoneyEndpoints); then the refusals and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    Backend backend;
    BackendState.Subscriber me;
    Context context;
    /**
     * Set only by openTransferScreen; the tests that build MainActivity themselves use a local
     * variable of the same name, so creditTransfer is the test that reads this field.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        context = RuntimeEnvironment.getApplication();
        // The app is registered with 0 stored, so every balance it shows later has to come from
        // the server.
        me = registeredUser(context, backend, 0f);
        me.balance = 12.5; // on the server only: the app learns it from getbalance
        // registration leaves the user's DID number (register's roamingBo), which MainActivity needs to start its services
        AppSharedPreferences.saveDidNumber(context, NUMBER);
    }

    @Test
    public void balanceInActionBar() throws Exception {
        // With a rate of 0.9 and the symbol €, the server's 12.5 shows as 12.5 × 0.9 = "€11.25";
        // after 2.5 arrives, 15 × 0.9 gives "€13.5", written without a trailing zero.
        context.getSharedPreferences("currency_preferences", Context.MODE_PRIVATE).edit()
                .putString("currency_symbol", "€").putString("currency_rate", "0.9").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView balance = main.getSupportActionBar().getCustomView().findViewById(R.id.balance);
        waitFor("balance", () -> balance.getText().toString().equals("€11.25"));
        // another user transfers credit to this one; the server tells the app by a push (credit transfer, AJ009)
        post("transferCredit", appUser("447700900456", 5), new JSONObject().put("receiverNumber", NUMBER).put("amount", "2.5"));
        push(context, "type", "2", "update", "AJ009");
        // The new value comes from the server after the push, so the test polls for it instead of
        // idling once.
        waitFor("new balance", () -> balance.getText().toString().equals("€13.5"));
    }

    @Test
    public void creditTransfer() throws Exception {
        // Bob starts with 1 so his balance after receiving 3 can be checked as 4.
        BackendState.Subscriber bob = appUser("447700900456", 1);
        // The contacts provider and the READ_CONTACTS grant are needed before the transfer screen
        // opens, since the app's contact sync reads the device contacts.
        DeviceContacts.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.addContact(context, "Bob Brown", "07700 900456"); // saved in national form
        BalanceTransferActivity screen = openTransferScreen();
        // The sync has to match the contact saved as "07700 900456" with Bob's full number
        // 447700900456 before the picker can list him as an app user.
        waitFor("contact sync", () -> isAppUser(context, bob.number));
        click(screen, R.id.pickAjuraContact);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is started with contact_type 2, and a picker built from that same intent
        // lists exactly one contact, Bob.
        assertEquals(2, pick.intent.getIntExtra("contact_type", 0));
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick.intent).setup().get();
        ListView contacts = picker.findViewById(R.id.list_view_contact);
        waitFor("app users", () -> contacts.getVisibility() == View.VISIBLE && contacts.getChildCount() == 1);
        contacts.getChildAt(0).findViewById(R.id.phoneContactLayout).performClick();
        // Activities built separately in Robolectric do not pass results to each other, so the
        // picker's result is handed to the transfer screen here.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        type(screen, R.id.transferAmount, "3");
        type(screen, R.id.remark, "lunch");
        click(screen, R.id.submit);
        // The amount typed as "3" is confirmed as US$3.0.
        assertEquals("Transfer US$3.0 to Bob Brown?", dialogMessage());
        press(R.id.buttonYes);
        waitFor("summary", () -> shown(screen) instanceof BalanceSummaryFragment);
        assertEquals("Congratulations!", text(screen, R.id.txnStatus));
        assertEquals("US$3.0 has been transferred to Bob Brown", text(screen, R.id.txnSummary));
        JSONObject sent = backend.requests("transferCredit").get(0).json;
        // The receiver is sent as the contact's national number with its space removed,
        // "07700900456", not as Bob's full number.
        assertEquals("07700900456", sent.getString("receiverNumber"));
        assertEquals("3.0", sent.getString("amount"));
        assertEquals("lunch", sent.getString("remarks"));
        // On the server the sender goes from 12.5 to 9.5 and Bob from 1 to 4; the action bar shows
        // the refetched balance as "$9.50".
        assertEquals(9.5, me.balance, 0.001);
        assertEquals(4, bob.balance, 0.001);
        TextView balance = main.getSupportActionBar().getCustomView().findViewById(R.id.balance);
        waitFor("balance refetched", () -> balance.getText().toString().equals("$9.50"));

        click(screen, R.id.txnRepeat);
        press(R.id.buttonYes);
        // Repeat sends the same 3 again, so the app's stored balance drops to 9.5 - 3 = 6.5.
        waitFor("repeat", () -> AppSharedPreferences.getBalance(context) == 6.5f);

        // Bob sends 1.25 back through post, which gives the history a received row as well as the
        // two sent ones.
        post("transferCredit", bob, new JSONObject().put("receiverNumber", NUMBER).put("amount", "1.25").put("remarks", "thanks"));
        screen.onBackPressed();
        shadowOf(getMainLooper()).idle();
        click(screen, R.id.historyCardView);
        waitFor("history", () -> shown(screen) instanceof BalanceTransferHistoryFragment);
        ListView list = screen.findViewById(R.id.balanceHistoryList);
        // Three rows: the transfer, its repeat and Bob's 1.25.
        assertEquals(3, list.getAdapter().getCount());
        View received = row(list, "From +447700900456");
        assertEquals("$1.25", ((TextView) received.findViewById(R.id.amountTextView)).getText().toString());
        // Received rows have no Repeat link.
        assertEquals(View.GONE, received.findViewById(R.id.repeatTextView).getVisibility());
        // Both sent rows read "To +447700900456" and row returns the first of them; either one
        // repeats 3.
        row(list, "To +447700900456").findViewById(R.id.repeatTextView).performClick();
        press(R.id.buttonYes);
        waitFor("repeat from history", () -> shown(screen) instanceof BalanceSummaryFragment);
        // 6.5 + 1.25 received - 3 repeated = 4.75.
        assertEquals(4.75, me.balance, 0.001);
    }

    @Test
    public void mobileTopUp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(getMainLooper()).idle();
        assertEquals("United Kingdom", text(main, R.id.mtuCountryName));
        click(main, R.id.mtuCountryName);
        pickListRow(main, "India");
        assertEquals("India", text(main, R.id.mtuCountryName));
        assertEquals("+91", text(main, R.id.mtuCountryCode));
        type(main, R.id.mtuMobileNumber, "9812345678");
        click(main, R.id.mtuOperator);
        // Tapping the operator field fills in the operator for the typed number; the test polls
        // because it does not appear at once.
        waitFor("operator", () -> text(main, R.id.mtuOperator).equals("Airtel India"));
        click(main, R.id.mtuTopUpAmount);
        pickListRow(main, "INR 500");
        assertEquals("INR 500", text(main, R.id.mtuTopUpAmount));
        click(main, R.id.mtuButtonSubmit);
        // The confirmation quotes the charge as $7.5, and after it the server balance is 12.5 -
        // 7.5 = 5.0.
        assertEquals("You will be charged $7.5 from your balance. Do you want to continue?", dialogMessage());
        press(R.id.buttonYes);
        waitFor("top-up", () -> "SUCCESSFUL".equals(rechargeStatus()));
        assertEquals(5.0, me.balance, 0.001);
        JSONObject sent = backend.requests("mobiletopup").get(0).json;
        // The request carries the amount without its currency, "500", the operator code "AT-IN"
        // and the country code without a plus, "91".
        assertEquals("500", sent.getString("amount"));
        assertEquals("AT-IN", sent.getString("operator"));
        assertEquals("91", sent.getString("countryCode"));
        assertEquals("9812345678", sent.getString("rechnum"));
        // The result message repeats the transactionID that was sent and writes the charge as
        // "$7.50", with two decimals.
        assertEquals("INR 500 top-up done. Transaction ID: " + sent.getString("transactionID") + ". Amount charged: $7.50.", dialogMessage());
        press(R.id.buttonYes);
        // Yes on the result dialog goes to the recharge history.
        assertTrue(shown(main) instanceof RechargeHistoryFragment);
        waitFor("balance refetched", () -> AppSharedPreferences.getBalance(context) == 5f);
    }

    @Test
    public void rechargeHistory() throws Exception {
        me.balance = 30;
        // One row already refused for lack of balance and one still PENDING, inserted in that
        // order.
        RechargeHistoryUtils.insertTransaction(context, "7712345678", "44", "Vodafone UK", "VF-GB", "1001", "GBP 20", "26.5",
                "01 March 2024 GMT", "INSUFFICIENT BALANCE");
        RechargeHistoryUtils.insertTransaction(context, "9812345678", "91", "Airtel India", "AT-IN", "1002", "INR 100", "1.6",
                "02 March 2024 GMT", "PENDING");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(getMainLooper()).idle();
        click(main, R.id.mtuRechargeHistory);
        // Opening the history sends the PENDING order 1002 again: 30 - 1.6 = 28.4.
        waitFor("pending re-sent", () -> "SUCCESSFUL".equals(rechargeStatus()));
        assertEquals(28.4, me.balance, 0.001);
        ListView list = main.findViewById(R.id.listView);
        // The newer row is listed first, so position 0 is order 1002 and position 1 is 1001, and
        // the stored statuses appear as "Successful" and "Insufficient balance".
        waitFor("rows", () -> list.getAdapter().getCount() == 2
                && "Successful".equals(((TextView) historyRow(list, 0).findViewById(R.id.rcStatus)).getText().toString()));
        assertEquals("+919812345678", ((TextView) historyRow(list, 0).findViewById(R.id.rcNumber)).getText().toString());
        assertEquals("Insufficient balance", ((TextView) historyRow(list, 1).findViewById(R.id.rcStatus)).getText().toString());

        // Tapping the refused row opens its dialog, where Refresh sends order 1001 again: 28.4 -
        // 26.5 = 1.9, and the second mobiletopup request carries "20".
        list.performItemClick(historyRow(list, 1), 1, list.getAdapter().getItemId(1));
        shadowOf(getMainLooper()).idle();
        press(R.id.listItem1); // Refresh
        waitFor("refreshed", () -> dialogMessage() != null && dialogMessage().startsWith("GBP 20 top-up done."));
        assertEquals(1.9, me.balance, 0.001);
        assertEquals("20", backend.requests("mobiletopup").get(1).json.getString("amount"));
        press(R.id.buttonYes);
        ListView again = main.findViewById(R.id.listView);
        waitFor("updated row", () -> again.getAdapter().getCount() == 2
                && "Successful".equals(((TextView) historyRow(again, 1).findViewById(R.id.rcStatus)).getText().toString()));

        again.performItemClick(historyRow(again, 0), 0, again.getAdapter().getItemId(0));
        shadowOf(getMainLooper()).idle();
        // A successful row's dialog hides Refresh.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.listItem1).getVisibility());
        // Removing row 0, order 1002, leaves only 1001 in the table.
        press(R.id.listItem2); // Remove
        waitFor("removed", () -> again.getAdapter().getCount() == 1);
        assertEquals("1001", rechargeOrderIds());
    }

    /** The history reloads while a row's dialog is open (a sync updates another row): Remove removes the tapped row. */
    @Test
    public void historyReloadsUnderTheRowDialog() throws Exception {
        RechargeHistoryUtils.insertTransaction(context, "7712345678", "44", "Vodafone UK", "VF-GB", "1001", "GBP 20", "26.5",
                "01 March 2024 GMT", "FAILED");
        RechargeHistoryUtils.insertTransaction(context, "9812345678", "91", "Airtel India", "AT-IN", "1002", "INR 100", "1.6",
                "02 March 2024 GMT", "FAILED");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(getMainLooper()).idle();
        click(main, R.id.mtuRechargeHistory);
        ListView list = main.findViewById(R.id.listView);
        waitFor("rows", () -> list.getAdapter().getCount() == 2);

        // The dialog is opened for position 1, order 1001, the older row.
        list.performItemClick(historyRow(list, 1), 1, list.getAdapter().getItemId(1));
        shadowOf(getMainLooper()).idle();
        // Changing 1002's status makes the list reload while the dialog is still open.
        RechargeHistoryUtils.updateStatus(context, "1002", "SUCCESSFUL");
        waitFor("reloaded", () -> "Successful".equals(((TextView) historyRow(list, 0).findViewById(R.id.rcStatus)).getText().toString()));
        // Remove acts on 1001, the row that was tapped, so 1002 is the one left.
        press(R.id.listItem2); // Remove
        waitFor("removed", () -> list.getAdapter().getCount() == 1);
        assertEquals("1002", rechargeOrderIds());
    }

    @Test
    public void buyCreditsAnswersUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("balance", () -> AppSharedPreferences.getBalance(context) == 12.5f);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 4 starts BuyCreditsActivity, which is then built from the started
        // intent.
        drawer.performItemClick(null, 4, 4);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyCreditsActivity.class.getName(), next.getComponent().getClassName());
        BuyCreditsActivity shop = Robolectric.buildActivity(BuyCreditsActivity.class, next).setup().get();
        WebView page = shop.findViewById(R.id.webView);
        // The page's WebViewClient takes over the UNPAID URL itself (it returns true) and shows
        // the unpaid message instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, WebShop.UNPAID));
        shadowOf(getMainLooper()).idle();
        assertEquals("The payment was not completed, so no credit was added. Your balance is unchanged.", dialogMessage());
        press(R.id.buttonOk);
        // The shop stays open after OK, and neither the server balance nor the stored one changes.
        assertTrue(!shop.isFinishing());
        assertEquals(12.5, me.balance, 0.001);
        assertEquals(12.5f, AppSharedPreferences.getBalance(context), 0.001);
    }

    @Test
    public void outcallPackages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("balance", () -> AppSharedPreferences.getBalance(context) == 12.5f);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 5 is the outcall package list, which shows its empty view while the user
        // owns no package.
        drawer.performItemClick(null, 5, 5);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main) instanceof OutcallPackageListFragment);
        waitFor("my packages", () -> main.findViewById(R.id.outcallPackEmpty).getVisibility() == View.VISIBLE);

        click(main, R.id.buyOutcallPack);
        assertTrue(shown(main) instanceof OutcallPackageFragment);
        ExpandableListView popular = main.findViewById(R.id.popularPackListView);
        // The popular packages load after the screen opens, so the test waits for both groups.
        waitFor("popular packages", () -> popular.getExpandableListAdapter().getGroupCount() == 2);
        View group = popular.getExpandableListAdapter().getGroupView(0, false, null, popular);
        assertEquals("India 30 days", ((TextView) group.findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals("$4.99", ((TextView) group.findViewById(R.id.lblListHeaderPrice)).getText().toString());
        popular.expandGroup(0);
        View child = popular.getExpandableListAdapter().getChildView(0, 0, true, null, popular);
        assertEquals("Valid for 30 days from the date of purchase.", ((TextView) child.findViewById(R.id.lblListItem)).getText().toString());
        child.findViewById(R.id.buy).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("You will be charged $4.99 from your balance. Do you want to continue?", dialogMessage());
        press(R.id.buttonYes);
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM-yyyy");
        // Start is today and expiry today plus 30 × 86,400,000 ms, both written as dd-MMM-yyyy in
        // the default locale, as the purchase dialog prints them.
        String start = day.format(new Date()), expiry = day.format(new Date(System.currentTimeMillis() + 30L * 86400000));
        waitFor("bought", () -> dialogMessage() != null && dialogMessage().contains("Expires : " + expiry));
        assertTrue(dialogMessage().contains("Start : " + start));
        // 12.5 - 4.99 = 7.51 on the server.
        assertEquals(7.51, me.balance, 0.001);
        press(R.id.buttonOk);

        assertTrue(shown(main) instanceof OutcallPackageListFragment);
        ListView mine = main.findViewById(R.id.outcallPackList);
        waitFor("my package", () -> mine.getAdapter().getCount() == 1);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("India 30 days", ((TextView) row.findViewById(R.id.packName)).getText().toString());
        assertEquals("Valid until " + expiry, ((TextView) row.findViewById(R.id.packValidity)).getText().toString());
        assertEquals("Talk time left: 300 min", ((TextView) row.findViewById(R.id.packTalktime)).getText().toString());
        ToggleButton autoRenew = row.findViewById(R.id.autoRenewSwitch);
        assertEquals(View.VISIBLE, autoRenew.getVisibility());
        autoRenew.performClick();
        // Done once a single updateRenewStatus request has been recorded and the latest dialog is
        // no longer showing.
        waitFor("auto-renewal on", () -> backend.requests("updateRenewStatus").size() == 1 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("true", backend.requests("updateRenewStatus").get(0).get("autorenewal"));
        // A view newly made from the adapter is checked too, so the change is in the list's data
        // and not only in the toggled view.
        assertTrue(((ToggleButton) mine.getAdapter().getView(0, null, mine).findViewById(R.id.autoRenewSwitch)).isChecked());
    }

    @Test
    public void transferRefusals() throws Exception {
        // Bob has a balance of 0, so the server refusal later can be checked as leaving him at 0.
        BackendState.Subscriber bob = appUser("447700900456", 0);
        BalanceTransferActivity screen = openTransferScreen();
        // "12345" is rejected on the screen itself, before any confirmation.
        type(screen, R.id.mobileNumber, "12345");
        type(screen, R.id.transferAmount, "2");
        click(screen, R.id.submit);
        assertEquals(context.getString(R.string.enter_valid_ajura_user), dialogMessage());
        press(R.id.buttonOk);

        type(screen, R.id.mobileNumber, bob.number);
        // 20 is more than the stored 12.5, so the low-balance dialog appears, and its Yes button
        // opens BuyCreditsActivity.
        type(screen, R.id.transferAmount, "20");
        click(screen, R.id.submit);
        assertEquals(context.getString(R.string.ajurapacklowbal), dialogMessage());
        press(R.id.buttonYes); // Buy credits
        assertEquals(BuyCreditsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        type(screen, R.id.mobileNumber, "07700 900999"); // no app user, as a national or a full number
        type(screen, R.id.transferAmount, "2");
        click(screen, R.id.submit);
        // The confirmation's Yes sends the request; the server's refusal shows as
        // recipient_is_not_an_ajura_user with Repeat hidden and the balance left at 12.5.
        press(R.id.buttonYes);
        waitFor("refused", () -> shown(screen) instanceof BalanceSummaryFragment);
        assertEquals(context.getString(R.string.recipient_is_not_an_ajura_user), text(screen, R.id.txnSummary));
        assertEquals(View.GONE, screen.findViewById(R.id.txnRepeat).getVisibility());
        assertEquals(12.5, me.balance, 0.001);

        screen.onBackPressed();
        shadowOf(getMainLooper()).idle();
        me.balance = 1; // spent meanwhile: the stored balance still says 12.50
        type(screen, R.id.mobileNumber, bob.number);
        type(screen, R.id.transferAmount, "2");
        click(screen, R.id.submit);
        // The app sends 2 because it still has 12.50 stored; the server, holding 1, refuses, so
        // the summary shows the failure texts with "Try again" on the repeat button and no balance
        // moves.
        press(R.id.buttonYes);
        waitFor("failed", () -> shown(screen) instanceof BalanceSummaryFragment);
        assertEquals(context.getString(R.string.credit_transfer_failed), text(screen, R.id.txnStatus));
        assertEquals(context.getString(R.string.msg_credit_transfer_failed), text(screen, R.id.txnSummary));
        assertEquals(context.getString(R.string.try_again), text(screen, R.id.txnRepeat));
        assertEquals(0, bob.balance, 0.001);
        assertEquals(1, me.balance, 0.001);

        screen.onBackPressed();
        shadowOf(getMainLooper()).idle();
        click(screen, R.id.historyCardView);
        waitFor("history", () -> shown(screen) instanceof BalanceTransferHistoryFragment);
        ListView list = screen.findViewById(R.id.balanceHistoryList);
        assertEquals(1, list.getAdapter().getCount()); // the refused attempt, not the one to a non-user
        // The refused row shows its status view.
        assertEquals(View.VISIBLE, row(list, "To +447700900456").findViewById(R.id.statusTextView).getVisibility());
    }

    @Test
    public void topUpOutcomes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(getMainLooper()).idle();
        type(main, R.id.mtuMobileNumber, "5512345678");
        click(main, R.id.mtuOperator);
        // For "5512345678" no operator is found, and the invalid-number dialog appears.
        waitFor("no operator", () -> context.getString(R.string.mtu_number_invalid).equals(dialogMessage()));
        press(R.id.buttonOk);

        me.balance = 10;
        // With 10 on the server, order 2001 for GBP 20 ends as INSUFFICIENT BALANCE with the
        // low-balance dialog.
        topUp(main, "2001", "44", "VF-GB", "GBP 20", "7712345678");
        waitFor("insufficient", () -> "INSUFFICIENT BALANCE".equals(rechargeStatus()));
        assertEquals(context.getString(R.string.ajurapacklowbal), dialogMessage());
        // Order 2002 pairs country code 91 with a UK operator and ends FAILED with server_error.
        topUp(main, "2002", "91", "VF-GB", "GBP 10", "9812345678");
        waitFor("failed", () -> "FAILED".equals(rechargeStatus()));
        assertEquals(context.getString(R.string.server_error), dialogMessage());
        me.balance = 40;
        // Five GBP 5 orders, 2100 to 2104, each waited on before the next; each costs 6.80, so 40
        // - 34 = 6 is left.
        for (int i = 0; i < 5; i++) {
            String order = "210" + i;
            topUp(main, order, "44", "VF-GB", "GBP 5", "7712345678");
            waitFor("top-up " + i, () -> "SUCCESSFUL".equals(rechargeStatus()));
        }
        assertEquals(40 - 5 * 6.80, me.balance, 0.001);
        me.balance = 10;
        // A sixth GBP 5 order, with 10 available, gets the limit-reached message, its row stays
        // PENDING and nothing is charged.
        topUp(main, "2200", "44", "VF-GB", "GBP 5", "7712345678");
        waitFor("limit", () -> context.getString(R.string.mtu_limit_reached_msg).equals(dialogMessage()));
        assertEquals("PENDING", rechargeStatus());
        assertEquals(10, me.balance, 0.001);
        topUp(main, "2100", "44", "VF-GB", "GBP 5", "7712345678"); // sent again: done already, not charged twice
        // Nine mobiletopup requests in all: 2001, 2002, the five, 2200 and 2100 a second time; the
        // balance stays 10.
        waitFor("answered", () -> backend.requests("mobiletopup").size() == 9);
        assertEquals(10, me.balance, 0.001);
    }

    /** What the top-up screen does on confirm: a PENDING row, then the request. */
    void topUp(MainActivity main, String order, String countryCode, String operator, String amount, String number) {
        // The row goes in before the request, so rechargeStatus, which reads the newest row,
        // follows this order's status.
        RechargeHistoryUtils.insertTransaction(context, number, countryCode, operator, operator, order, amount, "1", "01 March 2024 GMT", "PENDING");
        new RechargeResultHandler(main).submitRecharge(NUMBER, countryCode, operator, amount, order, number, 1);
    }

    @Test
    public void outcallPackageRefusals() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("balance", () -> AppSharedPreferences.getBalance(context) == 12.5f);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 5, 5);
        shadowOf(getMainLooper()).idle();
        click(main, R.id.buyOutcallPack);
        click(main, R.id.country);
        pickListRow(main, "India");
        ExpandableListView packs = main.findViewById(R.id.popularPackListView);
        // Picking India asks getOutPack with IND at the end of the path and gets three packages.
        waitFor("India's packages", () -> packs.getExpandableListAdapter() != null && packs.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("IND", backend.requests("getOutPack").get(0).pathTail);
        buy(packs, 1); // India 100 minutes, $2.50
        waitFor("bought", () -> context.getString(R.string.outcall_pack_buy_success).equals(dialogMessage()));
        // 12.5 - 2.5 = 10, which the app learns through the balance it stores.
        waitFor("balance", () -> AppSharedPreferences.getBalance(context) == 10f);
        buy(packs, 1);
        // A second purchase of the same package is refused as already_purchased.
        waitFor("already", () -> context.getString(R.string.already_purchased).equals(dialogMessage()));
        press(R.id.buttonOk);
        packs.getExpandableListAdapter().getChildView(2, 0, true, null, packs).findViewById(R.id.buy).performClick(); // $11 > $10
        shadowOf(getMainLooper()).idle();
        assertEquals(context.getString(R.string.ajurapacklowbal), dialogMessage());
        press(R.id.buttonNo);
        me.balance = 3; // spent meanwhile: the stored balance still says 10
        buy(packs, 0); // India 30 days, $4.99
        // The third buyOutPack request (the first buy, the duplicate, this one; the $11 tap never
        // sent one) is refused by the server, which holds 3, and the balance stays at 3.
        waitFor("refused", () -> backend.requests("buyOutPack").size() == 3 && context.getString(R.string.ajurapacklowbal).equals(dialogMessage()));
        assertEquals(3, me.balance, 0.001);

        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        ListView mine = main.findViewById(R.id.outcallPackList);
        waitFor("my package", () -> mine.getAdapter().getCount() == 1);
        View row = mine.getAdapter().getView(0, null, mine);
        // The owned 100-minute package shows no auto-renew switch.
        assertEquals(View.GONE, row.findViewById(R.id.autoRenewSwitch).getVisibility());
        row.findViewById(R.id.renewPack).performClick();
        shadowOf(getMainLooper()).idle();
        // The balance is lowered between the renew tap and Yes, so the renewOutPack request is
        // refused.
        me.balance = 2;
        press(R.id.buttonYes);
        waitFor("renewal refused", () -> backend.requests("renewOutPack").size() == 1 && context.getString(R.string.ajurapacklowbal).equals(dialogMessage()));
    }

    /** The Buy button of a package on the package screen, then the confirmation. */
    static void buy(ExpandableListView packs, int group) {
        // Child 0 of the group holds the Buy button; the idle brings up the confirmation before
        // Yes.
        packs.getExpandableListAdapter().getChildView(group, 0, true, null, packs).findViewById(R.id.buy).performClick();
        shadowOf(getMainLooper()).idle();
        press(R.id.buttonYes);
    }

    /** A recharge history row as the list shows it. */
    static View historyRow(ListView list, int position) {
        // A new row view each time, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    String rechargeOrderIds() {
        StringBuilder ids = new StringBuilder();
        // Order IDs in insertion (_id) order joined by commas; an empty table gives "".
        try (Cursor c = context.getContentResolver().query(RechargeHistoryTable.CONTENT_URI, new String[]{"orderID"}, null, null, "_id")) {
            while (c.moveToNext()) ids.append(ids.length() > 0 ? "," : "").append(c.getString(0));
        }
        return ids.toString();
    }

    /** The status of the newest recharge history row. */
    String rechargeStatus() {
        // Newest first, so the first row is the most recent insert; null when the table is empty.
        try (Cursor c = context.getContentResolver().query(RechargeHistoryTable.CONTENT_URI, new String[]{"status"}, null, null, "_id desc")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Taps the row of the list screen in the container (countries, amounts) that shows this text. */
    static void pickListRow(FragmentActivity activity, String label) throws Exception {
        waitFor("list", () -> shown(activity) != null && shown(activity).getView() != null);
        // Country lists use android.R.id.list, and the top-up amounts use mtuDenominationListView.
        ListView list = shown(activity).getView().findViewById(android.R.id.list) != null
                ? shown(activity).getView().findViewById(android.R.id.list) : shown(activity).getView().findViewById(R.id.mtuDenominationListView);
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Country rows hold their name in countryName and other rows in text1; the label must
            // match exactly.
            TextView name = v.findViewById(R.id.countryName) != null ? v.findViewById(R.id.countryName) : v.findViewById(android.R.id.text1);
            if (name.getText().toString().equals(label)) {
                list.performItemClick(v, i, list.getAdapter().getItemId(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Fails with the label when no row shows it.
        throw new AssertionError("no row " + label);
    }

    /** A registered app user other than the test's own. */
    BackendState.Subscriber appUser(String number, double balance) {
        BackendState.Subscriber s = backend.state.subscriber(number);
        // Registered with a token, which post sends as authKey when acting as this user.
        s.registered = true;
        s.token = "token-" + number;
        s.balance = balance;
        return s;
    }

    /** Another subscriber's app calling the backend. */
    static String post(String endpoint, BackendState.Subscriber as, JSONObject json) throws Exception {
        // Adds the sender's number and token to the JSON the caller passed in, then posts it as
        // this subscriber.
        json.put("tnumber", as.number).put("authKey", as.token);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://sip.example:8443/WelneLin/rest/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter reads the whole body as one token; an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next() : "";
        }
    }

    /** MainActivity, then a tap on the balance in the action bar. */
    BalanceTransferActivity openTransferScreen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The balance text is also the link to the transfer screen, which is then built from the
        // intent it starts.
        TextView balance = main.getSupportActionBar().getCustomView().findViewById(R.id.balance);
        waitFor("balance", () -> balance.getText().toString().equals("$12.50")); // no currency rate stored: US$
        balance.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BalanceTransferActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BalanceTransferActivity.class, next).setup().get();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by an idle, so dialogs and fragment changes on the main thread
        // are done before the next step.
        shadowOf(getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void press(int button) {
        // Acts on the most recent dialog, so it only works when the wanted dialog is the latest
        // one shown.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The list row whose number text is this, laid out as the list shows it. */
    static View row(ListView list, String numberText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Exact match on the number text; the first matching row is returned.
            if (((TextView) v.findViewById(R.id.numberTextView)).getText().toString().equals(numberText)) return v;
        }
        throw new AssertionError("no row " + numberText);
    }
}
