/*
 * Runs as an IntentService that checks, for each intent it handles, whether a DID number is stored
 * and the test-forwarding flag is unset. In that case it records that unsubscribe was called and
 * runs RoamingUnsubscriber to free the number. Intents are handled one at a time on the service's
 * worker thread.
 */
package com.welnelin.app.roaming;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;

public class ServiceFreeDID extends IntentService {
    Context context;

    public ServiceFreeDID() {
        super(ServiceFreeDID.class.getName());
    }

    @Override
    public void onCreate() {
        AppLog.logDebug(5, "ServiceFreeDID", "onCreate");

        super.onCreate();

        // onHandleIntent reads the context set here, since onCreate always runs before any intent
        // is handled.
        context = this;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(5, "ServiceFreeDID", "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.logInfo(5, "ServiceFreeDID", "onHandleIntent");

        String did = AppSharedPreferences.getDidNumber(context);

        // A null DID means nothing to free, and a true test-forwarding status keeps the number.
        if (did != null && !AppSharedPreferences.isTestCallForwardingStatus(context)) {
            AppLog.logInfo(5, "ServiceFreeDID", "freeing did as test forwarding status not true");

            AppSharedPreferences.saveUnsubscribeRoamingCalled(context, true);
            new RoamingUnsubscriber(context, null).unsubscribe(null, false);
        }
    }
}
