/*
 * Authenticator that the account framework calls for the app's account type. addAccount is the
 * only callback whose answer depends on stored state. When no user id is saved, it hands back an
 * intent for SubscriptionActivity so the framework opens that screen; otherwise it returns null.
 * The other callbacks log and return fixed answers. getAuthToken echoes the account name and type
 * without a token, hasFeatures answers false, editProperties throws, and removal is left to the
 * base class.
 */
package com.welnelin.app.sync.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.subscription.SubscriptionActivity;

/**
 *  Class which is required by the Accounts and Sync framework.
 *
 */
public class WelneLinAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept to read the saved user id and to build the subscription intent.
     */
    private final Context context;

    /**
     * Authenticator
     *
     * @param context application context
     */
    public WelneLinAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(
            AccountAuthenticatorResponse response,
            String accountType,
            String authTokenType,
            String[] requiredFeatures,
            Bundle options) {
        // Stays null when a user id is already saved, so the framework gets no intent to show and
        // no account is added through this path.
        Bundle reply = null;
        String userId = AppSharedPreferences.getUserId(context);

        if (userId == null) {
            AppLog.logInfo(Log.WARN, "Authenticator", "addAccount");
            Intent i = new Intent(context, SubscriptionActivity.class);
            reply = new Bundle();
            // KEY_INTENT tells AccountManager to launch this activity on the caller's behalf
            // instead of returning an account result.
            reply.putParcelable(AccountManager.KEY_INTENT, i);
        }

        return reply;
    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options) {
        AppLog.logInfo(Log.WARN, "Authenticator", "confirmCredentials");
        return null;
    }

    @Override
    public Bundle editProperties(
            AccountAuthenticatorResponse response,
            String accountType) {
        AppLog.logInfo(Log.WARN, "Authenticator", "editProperties");
        // Throwing reports to the framework caller that editing account properties is unsupported.
        throw new UnsupportedOperationException();
    }


    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        AppLog.logInfo(Log.WARN, "Authenticator", "getAccountRemovalAllowed");
        // The base implementation answers with KEY_BOOLEAN_RESULT true, so the account may always
        // be removed.
        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle options) {
        AppLog.logInfo(Log.WARN, "Authenticator", "getAuthToken");
        final Bundle result = new Bundle();
        // The result carries only the account name and a hard-coded type, with no KEY_AUTHTOKEN,
        // so callers asking for a token receive none.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.welnelin.app.network.sync.syncadapter");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        AppLog.logInfo(Log.WARN, "Authenticator", "getAuthTokenLabel");
        // No label is offered for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response,
            Account account, String[] features) {
        AppLog.logInfo(Log.WARN, "Authenticator", "hasFeatures");
        final Bundle result = new Bundle();
        // Every feature query gets false, whatever features are requested.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }


    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle options) {
        AppLog.logInfo(Log.WARN, "Authenticator", "updateCredentials");
        // There are no stored credentials, so nothing is updated.
        return null;
    }
}
