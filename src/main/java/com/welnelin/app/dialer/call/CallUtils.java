/*
 * Static helpers for the dialer's call screens. They turn raw numbers and remote SIP URIs into
 * display text, format elapsed seconds as a clock string, post and cancel status-bar
 * notifications, and start an outgoing audio-only SIP call. The only shared state is
 * missedCallCount, which decides whether the missed-call notification shows one number or a count.
 * placeCall stores the new call in CallActivity.currentCall, which DialpadDialog and
 * PhoneStateMonitor read.
 */
package com.welnelin.app.dialer.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.dialer.history.CallRecord;
import com.welnelin.app.dialer.sip.SipAccount;
import com.welnelin.app.dialer.sip.SipCall;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

public class CallUtils {
    /**
     * Only showMissedCallNotification changes it here, adding one per call. At 1 the notification
     * shows the caller's number, and above 1 it shows a count. It is public and static, so
     * whatever resets it decides when the single-number text comes back.
     */
    public static int missedCallCount = 0;

    /**
     * Strips one leading '+' or '-', then every space and hyphen. For example, "+1 555-0100"
     * becomes "15550100". The input must be non-null and non-empty, because charAt(0) throws on an
     * empty string.
     */
    public static String normalizeNumber(String rawNumber) {
        if (rawNumber.charAt(0) == '+' ||rawNumber.charAt(0) == '-')
            rawNumber = rawNumber.substring(1, rawNumber.length());

        rawNumber = rawNumber.replace(" ", "");
        rawNumber = rawNumber.replace("-", "");

        return rawNumber;
    }

    /**
     * Produces "MM:SS", with an "HH:" prefix once the total reaches an hour, and each part padded
     * to two digits. For example, 75 gives "01:15" and 3725 gives 62 min 5 s, which becomes
     * "01:02:05". Hours of 100 or more print unpadded.
     */
    public static String formatDuration(int durationSeconds) {
        String duration = "";

        int minutes = durationSeconds/60;
        int seconds = durationSeconds%60;

        if (minutes >= 60) {
            int hours = minutes/60;
            minutes = minutes%60;

            if (hours < 10) {
                // The expression is evaluated left to right as string concatenation, so the 0 is
                // appended as the character "0", not added to hours.
                duration = duration + 0 + hours + ":";
            } else {
                duration = duration + hours + ":";
            }
        }

        if (minutes < 10) {
            duration = duration + 0 + minutes + ":";
        } else {
            duration = duration + minutes + ":";
        }

        if (seconds < 10) {
            duration = duration + 0 + seconds;
        } else {
            duration = duration + seconds;
        }

        return duration;
    }

    /**
     * A non-null name wins. Names longer than 16 characters are cut to 15 characters plus "..".
     * Without a name, the number is callingNumberRemote or, if that is null, the text between the
     * first ':' and the last '@' of the remote URI, so "sip:123@host" gives "+123". The label
     * always ends with two spaces and statusLabel.
     */
    public static String buildCallerLabel(String name, String statusLabel, String callingNumberRemote, CallInfo callInfo) {
        String callerView;

        if (name != null) {
            if (name.length() <= 16) {
                callerView = name + "  " + statusLabel;
            } else {
                callerView = name.substring(0, 15) + ".." + "  " + statusLabel;
            }
        } else {
            if(callingNumberRemote == null){
                String remoteUri = callInfo.getRemoteUri();
                try {
                    // If the URI has no '@', lastIndexOf returns -1 and substring throws. The
                    // exception is caught, callingNumberRemote stays null, and it is concatenated
                    // below as the text "null".
                    callingNumberRemote = remoteUri.substring(remoteUri.indexOf(":") + 1, remoteUri.lastIndexOf("@"));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            callerView = "+" + callingNumberRemote + "  " + statusLabel;
        }

        return callerView;
    }

    /**
     * Each call bumps missedCallCount and reposts under notification id 2. This replaces the
     * previous missed-call notification rather than adding another.
     */
    public static void showMissedCallNotification(Activity activity, CallRecord callRecord) {
        AppLog.logDebug(5 , "CallUtils", "display notification");

        missedCallCount++;
        // Builds your notification

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setColor(0xFF2E3191)
                .setContentTitle(activity.getString(R.string.missed_call));

        // The large bitmap icon is only set below API 21. From 21 up, only the small icon and the
        // accent colour are used.
        if(Build.VERSION.SDK_INT < 21) {
            builder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_notification_large));
        }

        // For example, the first missed call shows "+<number>", and the third shows "3 " followed
        // by the missed_call string.
        if (missedCallCount == 1) {
            builder.setContentText("+" + callRecord.getNumber());
        } else {
            builder.setContentText(missedCallCount + " " + activity.getString(R.string.missed_call));
        }

        builder.setAutoCancel(true);


        // Creates the intent needed to show the notification
        Intent notificationIntent = new Intent(activity, MainActivity.class);
        // The receiving MainActivity reads this extra to pick its fragment. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance, delivering the intent to it instead of stacking
        // a new one.
        notificationIntent.putExtra("main_activity_fragment_to_display", 1);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the latest
        // extras are the ones delivered. The request code is the fragment it opens (1), so other
        // notifications into MainActivity keep their own.
        PendingIntent contentIntent =
                PendingIntent.getActivity(activity.getBaseContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        // Id 2 is kept apart from the call notification's id 1, so cancelNotification can remove
        // either one alone.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Will display the notification in the notification bar
        notificationManager.notify(2, builder.build());

    }

    /**
     * Posts under id 1, so each call replaces the previous call notification. Tapping it opens
     * CallActivity. A null msg is taken from the remote URI in the same way as buildCallerLabel.
     */
    public static void showCallNotification(Activity activity, String name, String msg, CallInfo callInfo) {
        AppLog.logDebug(5 , "CallUtils", "display notification");

        AppLog.logDebug(5 , "CallUtils", "msg:" + msg);

        if(msg == null){
            String remoteUri = callInfo.getRemoteUri();
            try {
                msg = remoteUri.substring(remoteUri.indexOf(":") + 1, remoteUri.lastIndexOf("@"));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Adds "+" only when msg parses as a nonzero long: "4412" becomes "+4412" and "0" stays
        // "0". Text, a null msg, or more digits than a long holds throws; the exception is logged
        // and msg is shown unchanged.
        try {
            if (Long.parseLong(msg) != 0) {
                msg = "+" + msg;
            }
        } catch (Exception ex) {
            AppLog.logWarning(5, "CallUtils", ex);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(name)
                .setContentText(msg);

        builder.setAutoCancel(true);

        // Creates the intent needed to show the notification
        Intent notificationIntent = new Intent(activity, CallActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Will display the notification in the notification bar
        notificationManager.notify(1, builder.build());
    }

    /**
     * Ids in use above are 1 for the call notification and 2 for missed calls.
     */
    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    /**
     * Sets one audio and no video stream, then dials "sip:<destination>@<saved user's SIP
     * domain>". On success, only the option objects are freed, and the call replaces
     * CallActivity.currentCall. On failure, currentCall is left unchanged.
     */
    public static void placeCall(Context context, SipAccount account, String destination) {
        AppLog.logDebug(5 , "CallUtils", "makeCall");

        SipCall sipCall = new SipCall(context, account, -1);
        CallOpParam callOpParam = new CallOpParam();
        CallSetting callSetting = callOpParam.getOpt();
        callSetting.setAudioCount(1);
        callSetting.setVideoCount(0);
        try {
            sipCall.makeCall("sip:" + destination + "@" + AppSharedPreferences.getUser(context).getSipDomain(), callOpParam);
        } catch (Exception ex) {
            AppLog.logWarning(5, "CallUtils", ex);
            // All three native objects are deleted here, since no reference to sipCall survives a
            // failed dial.
            callSetting.delete();
            callOpParam.delete();
            sipCall.delete();
            return;
        }

        // Free the native objects behind the call settings.
        callSetting.delete();
        callOpParam.delete();

        // Keep a reference to the active call.
        CallActivity.currentCall = sipCall;
    }
}
