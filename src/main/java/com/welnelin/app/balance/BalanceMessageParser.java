/*
 * Reads balance and recharge values from a pre-split push message. It saves and broadcasts the
 * balance, and shows a notification for a recharge.
 */
package com.welnelin.app.balance;

import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.gcm.GcmIntentService;

public class BalanceMessageParser {

    Context context;

    public BalanceMessageParser(Context context) {
        this.context = context;
    }

    /**
     * messageContents must hold at least three entries, with entries 1 and 2 each in key=value
     * form. A matching key that has no "=" part would fail the [1] lookup.
     */
    public void parseMessage(String[] messageContents) {
        AppLog.logDebug(5, "OnInstantMessageBalance", "User balance msg");

        // For example, "Balance=12.5" splits into ["Balance", "12.5"], and 12.5 is saved and
        // broadcast.
        String[] balanceMessage = messageContents[1].split("=");

        if (balanceMessage[0].equalsIgnoreCase("Balance")) {
            String balance = balanceMessage[1];
            AppLog.logDebug(5, "OnInstantMessageBalance", "Current Balance : " + balance);
            try {
                float balanceFloat = Float.parseFloat(balance);
                BalanceBroadcaster.saveAndBroadcast(context, balanceFloat);
            } catch (Exception e) {
                AppLog.logWarning(5, "OnInstantMessageBalance", e);
                AppLog.logError(5, "OnInstantMessageBalance", "Error in balance fetching");
            }
        }

        // The recharge check runs whether or not the balance entry matched.
        String[] rechargeMessage = messageContents[2].split("=");

        if (rechargeMessage[0].equalsIgnoreCase("Recharge")) {
            String recharge = rechargeMessage[1];
            AppLog.logDebug(5, "OnInstantMessageBalance", "Recharge: " + recharge);
            String msg = context.getString(R.string.recharge_of) + " $ " + recharge + " " + context.getString(R.string.is_successful);
            // A recharge entry such as "Recharge=10" yields a notification made of the recharge_of
            // string, " $ 10 ", and then the is_successful string.
            GcmIntentService.showNotification(msg, context, 0);
        }
    }

}
