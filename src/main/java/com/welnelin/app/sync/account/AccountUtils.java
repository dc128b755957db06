/*
 * Registers the app's single sync account with the Android account system. When the account is
 * newly created, it also turns on automatic contact syncing and requests an immediate sync.
 * createAccount builds the same name and type pair that registerAccount adds, so both refer to one
 * account.
 */
package com.welnelin.app.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.sync.syncadapter.SyncUtils;

/**
 * Class that registers the account required for sync.
 */
public class AccountUtils {

    /**
     * create the account
     * @return the app's sync account
     */
    public static Account createAccount() {
        // The name and type must match the strings in registerAccount and in SyncUtils'
        // raw-contact queries, or requestSync targets an account that does not exist.
        return new Account("WelneLin", "com.welnelin.app.network.sync.syncadapter");
    }

    /**
     * Enable account
     *
     * @param context application context
     */
    public static void registerAccount(Context context) {
        try {
            String accountName = "WelneLin";
            String accountType = "com.welnelin.app.network.sync.syncadapter";
            Account account = new Account(accountName, accountType);
            AccountManager accountManager = AccountManager.get(context);
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added, so the steps below run only on a first registration.
            boolean created = accountManager.addAccountExplicitly(account, null, null);
            AppLog.logDebug(Log.WARN, "Account General", "Account created:" + created);
            boolean accountWasCreated = created;
            if (accountWasCreated) {
                // Automatic sync on the contacts authority is switched on only for a new account,
                // so later calls leave the user's setting untouched.
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            }

            if (accountWasCreated) {
                // Starts the first contact upload right away instead of waiting for the system's
                // schedule.
                SyncUtils.requestManualSync();
            }
        } catch (Exception e) {
            // Any failure is only logged, so the caller gets no sign that registration failed.
            AppLog.logWarning(Log.WARN, "Account General", e);
        }
    }
}
