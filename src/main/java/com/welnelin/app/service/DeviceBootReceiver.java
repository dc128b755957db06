/*
 * Handles the boot-completed broadcast. When a user id is stored, it re-creates all saved
 * schedules. If a DID number is also stored and test call forwarding is off, it schedules freeing
 * of that DID. Any exception thrown inside is logged as a warning and not rethrown.
 */
package com.welnelin.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.roaming.RoamingUtils;
import com.welnelin.app.roamingscheduling.SchedulingUtils;

/**
 * This class will get notified when system boot completes
 */

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(5,"DeviceBootReceiver","On Receive");

        // Broadcasts with any other action reach this receiver but are ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            try{

                if(AppSharedPreferences.getUserId(context)!=null)
                {
                    SchedulingUtils.setAllSchedules(context);

                    if(AppSharedPreferences.getDidNumber(context)!=null&&!AppSharedPreferences.isTestCallForwardingStatus(context)){
                        RoamingUtils.scheduleFreeingDid(context);
                    }
                }

            }
            catch (Exception e)
            {
                AppLog.logWarning(5, "DeviceBootReceiver", e);
            }

        }

    }


}
