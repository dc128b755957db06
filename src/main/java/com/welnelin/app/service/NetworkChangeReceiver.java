/*
 * Starts RegisterService for each broadcast it receives, but only while a user id is stored and
 * AppUtils reports a network as available. With no stored user or no network it does nothing, and
 * any exception is logged by its message only.
 */
package com.welnelin.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(5, "NetworkChangeReceiver", "onReceive");

        try {
            if(AppSharedPreferences.getUserId(context) != null) {

                if(AppUtils.isNetworkAvailable(context)) {

                    AppLog.logDebug(5, "NetworkChangeReceiver", "online true");

                    AppLog.logDebug(5, "NetworkChangeReceiver", "starting Register service");

                    // RegisterService decides for itself whether to provision or to register, so
                    // this receiver only has to start it.
                    Intent intentReceived = new Intent(context,RegisterService.class);
                    context.startService(intentReceived);

                }
            }
        } catch(Exception e) {
            AppLog.logError(5, "NetworkChangeReceiver", e.getMessage());
        }
    }
}
