/*
 * Stores a new balance in shared preferences, then broadcasts the com.welnelin.app.BALANCE action
 * so listeners can refresh.
 */
package com.welnelin.app.balance;

import android.content.Context;
import android.content.Intent;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;

public class BalanceBroadcaster {
    public static void saveAndBroadcast(Context context, float balance) {
        AppLog.logInfo(5, "UpdateBalance", "Saving Balance:" + balance);
        AppSharedPreferences.saveBalance(context, balance);
        // The intent carries no extras, so receivers must read the balance that was saved on the
        // line above.
        Intent balanceIntent = new Intent("com.welnelin.app.BALANCE");
        context.sendBroadcast(balanceIntent);
    }
}
