/*
 * Shared helpers for balance transfers: date formatting for list rows, newest-first sorting of
 * histories, a confirmation dialog that posts a credit transfer, and a history request. Both
 * network helpers send the user id as "tnumber" through HttpPostTask and pass the response to the
 * caller's PostResultListener. The dialog sends its request only when the user presses the yes
 * button.
 */
package com.welnelin.app.balancetransfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpGetTask;
import com.welnelin.app.net.HttpPostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTransferUtils
{
    /**
     * Formats epoch milliseconds in the device's default time zone as the full month name, a
     * two-digit day and a four-digit year; Locale.US keeps the month names in English on every
     * device.
     */
    public static String formatDate(long dateTime)
    {
        String dateStr;
        SimpleDateFormat formatter;

        formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        dateStr = formatter.format(c.getTime());
        return dateStr;
    }

    // sorts in descending order
    public static ArrayList<BalanceTransferModel> sortNewestFirst(ArrayList<BalanceTransferModel> list)
    {
        AppLog.logDebug(4, "BalanceTransferUtils", "shortHistory");
        // Sorts the given list in place and returns that same list; a null list throws.
        Collections.sort(list, new Comparator<BalanceTransferModel>()
        {
            @Override
            public int compare(BalanceTransferModel h1, BalanceTransferModel h2)
            {
                AppLog.logDebug(4, "BalanceTransferUtils", "compare");
                long t1 = h1.getTimestamp();
                long t2 = h2.getTimestamp();
                // Comparing t2 to t1 reverses the order: for timestamps 100 and 200 the result is
                // positive, so the 200 entry goes first. Long.compareTo avoids a subtraction that
                // could overflow, and Collections.sort is stable, so entries with equal timestamps
                // keep their order.
                return Long.valueOf(t2).compareTo(t1);
            }
        });

        AppLog.logDebug(4, "BalanceTransferUtils", "function end");
        return list;
    }

    // This method is used by the "RepeatTransaction" button from the BalanceSummaryFragment and
    // BalanceTransferHistoryFragment
    // The noListerner simply dismisses the dialog
    // The yesListener makes an http call to make the actual transfer
    public static void showTransferConfirm( final Context context,
                                            BalanceTransferModel transfer,
                                            HttpPostTask.PostResultListener listener)
    {
        final int servId = 1; // service id sent with the transfer
        final String number = transfer.getNumber();
        // Built by string concatenation, so a float of 5.0 is both shown and sent as "5.0".
        final String amount = "" + transfer.getAmount();
        final String remark = transfer.getRemark();

        String name = ContactUtils.lookupDisplayName(context, number);
        // Without a matching contact, the dialog names the raw number.
        final String recipient = name != null ? name : number;
        final YesNoDialog confirmDialog = new YesNoDialog(context,context.getString(R.string.confirm),String.format(context.getString(R.string.msg_transfer_credit), ""+amount, recipient), context.getString(R.string.ok), context.getString(R.string.cancel));

        confirmDialog.setYesListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProgressDialog pd = HttpGetTask.createProgressDialog(context);
                try
                {
                    JSONObject params = new JSONObject();
                    params.put("tnumber", AppSharedPreferences.getUserId(context));
                    params.put("serviceid", String.valueOf(servId));
                    params.put("receiverNumber", AppUtils.stripPlusAndSpaces(number));
                    params.put("amount", amount);
                    params.put("remarks", remark);
                    // The progress dialog and the caller's listener go to HttpPostTask; the
                    // listener decides what happens to the response.
                    HttpPostTask.startPost(context, listener, pd, params, ApiEndpoints.transferCreditUrl);
                }
                catch (JSONException e)
                {
                    AppLog.logWarning(5, "BalanceTransferUtils", e);
                }

                // Dismissed whether or not the request started, so a JSONException closes the
                // dialog without sending anything.
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setNoListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    // Requests the transfer history while showing a progress dialog
    public static void fetchHistory(Context context, HttpPostTask.PostResultListener listener)
    {
        // If building the params throws, only a warning is logged and the listener is never called
        // from here.
        ProgressDialog pd = HttpGetTask.createProgressDialog(context);
        try
        {
            JSONObject params = new JSONObject();
            params.put("tnumber", AppSharedPreferences.getUserId(context));
            HttpPostTask.startPost(context, listener, pd, params, ApiEndpoints.fetchTransferHistoryUrl);
        }
        catch (JSONException e)
        {
            AppLog.logWarning(5, "BalanceTransferUtils", e);
        }
    }

}
