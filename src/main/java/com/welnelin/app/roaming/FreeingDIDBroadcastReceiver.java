/*
 * Starts ServiceFreeDID through startWakefulService each time a broadcast arrives, so a wake lock
 * is held while the service starts its work.
 */
package com.welnelin.app.roaming;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welnelin.app.Utility.AppLog;

public class FreeingDIDBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(4, "FreeingDIDBroadcastReceiver", "onReceive");
        Intent service = new Intent(context, ServiceFreeDID.class);

        startWakefulService(context, service);
    }
}
