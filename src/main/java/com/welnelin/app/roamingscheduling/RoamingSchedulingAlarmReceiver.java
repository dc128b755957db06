/*
 * Passes every roaming scheduling alarm, whether set per schedule row or after a snooze, on to
 * SchedulingAlarmService.
 */
package com.welnelin.app.roamingscheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;

/**
 * Starts the scheduling service when a roaming scheduling alarm fires.
 */
public class RoamingSchedulingAlarmReceiver extends BroadcastReceiver {

    String logTag="RoamingSchedulingAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(Log.WARN, logTag, "Alarm Broadcast Receiver Called...");
        // The service gets a new intent with no extras; nothing from the broadcast is passed on.
        Intent startIntent = new Intent(context, SchedulingAlarmService.class);
        context.startService(startIntent);
    }

}
