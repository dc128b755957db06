/*
 * Counts app events in a private preferences file and decides when to ask for a rating by
 * broadcasting a rate type. Outside test mode, every handler stops once dont_show or rate_clicked
 * is set. After that, the is_reminder_pressed flag splits the call and roaming handlers. With it
 * set, a counter for the matching reminder_type builds to a threshold from integer resources and
 * then resets to zero. Without it, one long call, or a set number of roaming calls, triggers the
 * prompt directly.
 */
package com.welnelin.app.Utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;

/**
 * Turns call, roaming-call and number-view events into rating prompts. State lives in the private
 * preferences file "<package>.appirater", and a prompt is a broadcast of
 * com.welnelin.app.ACTION_RATE_APP carrying a rate type.
 */
public class AppRateReminder
{
    public static String logTag = "Appirater";

    /**
     * Runs the same stop check as the other handlers, then only logs whether the reminder flag is
     * set; it writes no preference and sends no broadcast.
     */
    public static void onSubscribedEvent(Context subscriptionContext)
    {
        AppLog.logDebug(4,logTag,"eventAjuraNumberSubscribed");
        boolean isTestmode = subscriptionContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = subscriptionContext.getSharedPreferences(subscriptionContext.getPackageName() + ".appirater", Context.MODE_PRIVATE);

        // In test mode this check is skipped, so a user who has rated or chosen never still
        // reaches the logic below.
        if(!isTestmode && (prefs.getBoolean("dont_show", false) || prefs.getBoolean("rate_clicked", false))){
            AppLog.logDebug(4,logTag,"returning,already rated or chosen never");
            return;
        }
        if(prefs.getBoolean("is_reminder_pressed",false) == false) {
            AppLog.logDebug(4,logTag,"showing dialog");
        } else {
            AppLog.logDebug(4,logTag,"reminder pressed,not showing dialog");
        }
    }

    public static void onCallEvent(Context callEventContext,int duration) {
        AppLog.logDebug(4,logTag,"Event Call");
        boolean isTestmode = callEventContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = callEventContext.getSharedPreferences(callEventContext.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (!isTestmode && (prefs.getBoolean("dont_show", false) || prefs.getBoolean("rate_clicked", false))) {
            AppLog.logDebug(4,logTag,"returning,already rated or chosen never");
            return;
        }
        AppLog.logDebug(4,logTag,"duration:"+duration);
        SharedPreferences.Editor editor = prefs.edit();
        // Only calls with reminder_type 2 and a positive duration count here. Example: with
        // appirator_calls_before_reminding at 3 and a stored call_count of 2, this call makes 3,
        // sends type 2 and stores 0; a stored 0 would become 1 and be saved.
        if (isReminderPressed(callEventContext)) {  // check for call reminder
            AppLog.logDebug(4,logTag,"reminder pressed");
            if(prefs.getInt("reminder_type",0) == 2 && duration > 0) {
                int callCount = prefs.getInt("call_count",0);
                callCount +=1;
                AppLog.logDebug(4,logTag,"callCount:"+callCount);
                if (callCount >= callEventContext.getResources().getInteger(R.integer.appirator_calls_before_reminding)) {
                    sendRateBroadcast(callEventContext, 2);
                    editor.putInt("call_count", 0).apply();
                } else {
                    editor.putInt("call_count", callCount).apply();
                }
            }
        } else if (duration > callEventContext.getResources().getInteger(R.integer.appirator_call_duration_until_prompt)) {
            AppLog.logDebug(4,logTag,"rate app");
            sendRateBroadcast(callEventContext, 2);
        }

    }

    /**
     * Counts views only while the reminder flag is set and reminder_type is 5. On reaching
     * appirator_ajura_number_view_count it resets the stored count to zero and sends no broadcast.
     */
    public static void onNumberViewed(Context numViewContext)
    {
        AppLog.logDebug(4,logTag,"eventAjuraNumberView");

        boolean isTestmode = numViewContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = numViewContext.getSharedPreferences(numViewContext.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (!isTestmode && (prefs.getBoolean("dont_show", false) || prefs.getBoolean("rate_clicked", false))) {
            AppLog.logDebug(4,logTag,"returning,already rated or chosen never");

            return;
        }
        int ajuraNumberViewCount = prefs.getInt("ajura_number_view_count", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.getBoolean("is_reminder_pressed",false)) {
            return;
        } else {
            if(prefs.getInt("reminder_type",0) == 5) {
                AppLog.logDebug(4,logTag,"Reminder pressed and type matched");
                ajuraNumberViewCount += 1;
                AppLog.logDebug(4,logTag,"ajuraNumberViewCount:"+ajuraNumberViewCount);
                if (ajuraNumberViewCount >= numViewContext.getResources().getInteger(R.integer.appirator_ajura_number_view_count)) {
                    AppLog.logDebug(4,logTag,"count match, showing dialog");
                    editor.putInt("ajura_number_view_count", 0).apply();
                } else {
                    AppLog.logDebug(4,logTag,"count not match, not showing dialog");
                    editor.putInt("ajura_number_view_count", ajuraNumberViewCount).apply();
                }
            }
        }

    }

    public static void onRoamingCallEvent(Context callEventContext,int duration) {
        AppLog.logDebug(4,logTag,"Event Roaming Call");
        boolean isTestmode = callEventContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = callEventContext.getSharedPreferences(callEventContext.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (!isTestmode && (prefs.getBoolean("dont_show", false) || prefs.getBoolean("rate_clicked", false))) {
            AppLog.logDebug(4,logTag,"returning,already rated or chosen never");
            return;
        }
        // Zero and negative durations return before the counter is touched, so they never count as
        // roaming calls.
        if(duration <= 0) {
            AppLog.logDebug(4,logTag,"returning,duration is "+ duration);
            return;
        }
        AppLog.logDebug(4,logTag,"duration:"+duration);
        // The increment happens in memory first and is saved only by the branches below, so with
        // the reminder set and a reminder_type other than 4 nothing is stored.
        int roamingCallCount = prefs.getInt("roaming_call_count", 0);
        roamingCallCount += 1;
        AppLog.logDebug(4,logTag,"roamingCallCount:"+roamingCallCount);
        SharedPreferences.Editor editor = prefs.edit();
        if (isReminderPressed(callEventContext)) {  // check for roaming reminder
            AppLog.logDebug(4,logTag,"reminder pressed");
            if(prefs.getInt("reminder_type",0) == 4) {
                // Prompts only while MainActivity.isRunning is true; otherwise the count is kept,
                // and the next event at or above the threshold prompts.
                if (roamingCallCount >= callEventContext.getResources().getInteger(R.integer.appirator_roaming_calls_before_reminding) && MainActivity.isRunning) {
                    sendRateBroadcast(callEventContext, 4);
                    editor.putInt("roaming_call_count", 0).apply();
                } else {
                    editor.putInt("roaming_call_count", roamingCallCount).apply();
                }
            }
        } else {
            // Needs an exact match. Example: with appirator_roaming_calls_until_prompt at 3 and a
            // stored 2, this call makes 3 and, if MainActivity is running, resets and prompts; if
            // it is not running, 3 is stored, the next call makes 4, and this test stops matching.
            if (roamingCallCount == callEventContext.getResources().getInteger(R.integer.appirator_roaming_calls_until_prompt) && MainActivity.isRunning) {
                editor.putInt("roaming_call_count", 0).apply();
                sendRateBroadcast(callEventContext, 4);
            } else {
                editor.putInt("roaming_call_count", roamingCallCount).apply();
            }
        }
    }

    /**
     * Puts the type under MainActivity.RATE_TYPE_KEY; callers pass 2 for calls and 4 for roaming
     * calls.
     */
    private static void sendRateBroadcast(Context callEventContext,int type)
    {
        Intent rateBroadcastIntent = new Intent("com.welnelin.app.ACTION_RATE_APP");
        rateBroadcastIntent.putExtra(MainActivity.RATE_TYPE_KEY, type);
        callEventContext.sendBroadcast(rateBroadcastIntent);
    }

    /**
     * Reads the same preferences file the handlers use, giving false when the flag was never
     * written.
     */
    public static boolean isReminderPressed(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE).getBoolean("is_reminder_pressed", false);
    }


}
