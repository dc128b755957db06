/*
 * Helpers for the support chat. They build incoming (type 2) and outgoing (type 1) SupportMessage
 * objects and store them in the chat table through the content resolver. They also count unseen
 * incoming messages and mark them seen, format times and day labels for the chat list, split
 * outgoing text into pieces sent as SIP instant messages, and show or cancel the support
 * notification. Incoming messages from GCM or SIP are saved only if hasMessageWithTime finds no
 * row with the same timestamp. saveMessage and updateSeenStatus send the ROAMINGSTATUSCHANGE
 * broadcast when the unseen state may have changed.
 */
package com.welnelin.app.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.app.dialer.sip.SipAccount;
import com.welnelin.app.dialer.sip.SipBuddy;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.SendInstantMessageParam;

public class SupportUtils {

    /**
     * Reply messages always get the fixed peer id "10000000", type 2 and the timestamp the caller
     * received.
     */
    public static SupportMessage createReplyMessage(Context context, long time, String message) {
        SupportMessage msg = new SupportMessage("10000000", message, time, 2);
        return msg;
    }

    /**
     * Stamps the message with the current clock time and marks it as type 1.
     */
    public static SupportMessage createOutgoingMessage(Context context, String peerId, String message) {
        long time = System.currentTimeMillis();
        SupportMessage msg = new SupportMessage(peerId, message, time, 1);
        return msg;
    }

    /**
     * Uses the same "dd MMMM yyyy" pattern and US locale as formatDate and getYesterdayDate, so
     * getDisplayDate can compare the strings for equality.
     */
    public static String getTodayDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }
    /**
     * 12-hour clock with an AM/PM marker; for example, 14:05 local time gives "02:05 PM".
     */
    public static String formatTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        SimpleDateFormat df = new SimpleDateFormat("hh:mm aa", Locale.US);
        String formattedTime = df.format(c.getTime());
        return formattedTime;
    }

    /**
     * Reads the MediaStore DATA column of the first row for the given content URI. The finally
     * block closes the cursor even when the lookup throws.
     */
    public static String getDataPath(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row in the chat table, since the selection is null; the count is only logged.
     */
    public static void deleteAllChats(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int deletedRows = resolver.delete(ChatTable.CONTENT_URI, null, null);
        AppLog.logDebug(5, "SupportUtils", "all chats deleted :" + deletedRows);
    }


    /**
     * The column name "pear_id" must match the chat table as written.
     */
    public static void saveMessage(Context context, SupportMessage supportMessage) {
        ContentValues cv = new ContentValues();
        cv.put("pear_id", supportMessage.getPearId());
        cv.put("message", supportMessage.getMessage());
        cv.put("time", Long.valueOf(supportMessage.getTime()));
        cv.put("message_type", Long.valueOf(supportMessage.getMessageType()));

        // An incoming message that arrives while the support screen is visible is stored as seen
        // and sends no broadcast. Every other message, outgoing ones included, is stored as unseen
        // and triggers the broadcast before the insert.
        if (SupportActivity.isVisible && supportMessage.getMessageType() == 2L) {
            //If SupportActivity is open and message is incoming
            cv.put("is_seen", Integer.valueOf(1));
        } else {
            cv.put("is_seen", Integer.valueOf(0));
            Intent intent = new Intent("com.welnelin.app.ROAMINGSTATUSCHANGE");
            context.sendBroadcast(intent);
        }
        Uri uri = context.getContentResolver().insert(ChatTable.CONTENT_URI, cv);
        AppLog.logDebug(4, "SupportUtils", "uri:" + uri);
    }

    /**
     * The GCM timestamp doubles as the key for duplicate detection, so a message already delivered
     * through SIP with the same time is not stored again.
     */
    public static void handleGcmMessage(Context context, String chatMessage, long timestamp) {

        AppLog.logDebug(5, "SupportUtils", "GCM chat message");
        AppLog.logDebug(5, "SupportUtils", "Timestamp : " + timestamp +" Message : " + chatMessage);

        SupportMessage supportMessage = SupportUtils.createReplyMessage(context, timestamp, chatMessage);

        //Save only if the message is not already saved
        if (!SupportUtils.hasMessageWithTime(context, String.valueOf(timestamp))) {
            SupportUtils.saveMessage(context, supportMessage);
        }

    }
    /**
     * Index 1 is expected to look like "name=timestamp" and index 2 like "name=first line". Each
     * keeps only the text between the first and second '=', and index 0 is ignored. For example
     * {"x", "t=1000", "m=Hi", "more"} gives the timestamp 1000 and the message "Hi\nmore". A value
     * that is not a number makes Long.valueOf throw.
     */
    public static void handleInstantMessage(Context context, String[] sipFromArray) {
        AppLog.logDebug(5, "SupportUtils", "Instant chat message");
        String timeString = sipFromArray[1].split("=")[1];
        long timestamp = Long.valueOf(timeString);

        String message = sipFromArray[2].split("=")[1];
        AppLog.logDebug(5, "SupportUtils", "Instant Timestamp : " + timestamp + "  Message Before: " + message);
        // Any elements after index 2 are appended as extra lines without any '=' parsing.
        for (int i = 3; i < sipFromArray.length; i++) {
            message += "\n" + sipFromArray[i];
        }
        AppLog.logDebug(5, "SupportUtils", "Instant Timestamp : " + timestamp + "  Message After: " + message);
        SupportMessage supportMessage = SupportUtils.createReplyMessage(context, timestamp, message);

        //Save only if the message is not already saved
        if (!SupportUtils.hasMessageWithTime(context, String.valueOf(timestamp))) {
            SupportUtils.saveMessage(context, supportMessage);
        }
    }

    /**
     * The fixed id 3 makes each new support notification replace the previous one, and
     * cancelNotification removes the same id.
     */
    public static void showNotification(String msg, Context context, int fragmentId) {

        int notificationId = 3;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("main_activity_fragment_to_display", fragmentId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The fragmentId is the request code, as in GcmIntentService.showNotification, so this
        // PendingIntent is not shared with notifications that open another fragment.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, fragmentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(context.getString(R.string.ajura));
        notificationBuilder.setContentText(msg);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);

        // The large icon is only attached below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large));
        }

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(0xff044a6c);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        notificationBuilder.setSound(soundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    /**
     * Copies in 1024-byte blocks. FileOutputStream truncates an existing target, and
     * try-with-resources closes both streams even when a read or write throws.
     */
    public static void copyFile(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Two times count as the same day only when the CalendarDate day, month and year all match.
     */
    public static boolean isSameDay(long time_1, long time_2) {
        CalendarDate date_1 = new CalendarDate(time_1);
        CalendarDate date_2 = new CalendarDate(time_2);

        if (date_1.getDay() == date_2.getDay() && date_1.getMonth() == date_2.getMonth() && date_1.getYear() == date_2.getYear()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the exact millisecond value as text; a null cursor is treated as not found.
     */
    public static boolean hasMessageWithTime(Context context, String time) {
        ContentResolver contentResolver = context.getContentResolver();
        final String projection[] = new String[]{
                "time"
        };
        final String selection = "time=?";
        final String selectionArgs[] = new String[]{time};

        Uri uri = ChatTable.CONTENT_URI;
        Cursor cr = contentResolver.query(uri, projection, selection, selectionArgs, null);
        boolean found = cr != null && cr.getCount() > 0;
        if (cr != null) {
            cr.close();
        }
        return found;
    }

    /**
     * Counts unseen incoming rows by stepping through the cursor. Returns 0 when the query gives
     * null or throws, because the exception is only logged.
     */
    public static int countUnseenSupportMessages(Context context) {
        final String projection[] = new String[]{
                "message_type",
                "is_seen"
        };
        final String selection = "message_type=? and is_seen=?";

        final String selectionArgs[] = new String[]{
                "2",
                "0",
        };
        Cursor cr = null;
        int counter = 0;
        try {
            cr = context.getContentResolver().query(ChatTable.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cr != null) {
                while (cr.moveToNext()) {
                    counter++;
                }
                return counter;
            }
        } catch (Exception e) {
            AppLog.logWarning(5, "SupportUtils", e);
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return counter;
    }

    public static String getYesterdayDate() {
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    public static String formatDate(long time) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Traced for a 400-character text whose first break is a space at index 150: the first chunk
     * is 0 to 150 including the space, and the next search starts at 311. With no break between
     * 151 and 311 the cut falls at 311, and the tail 311 to 400 is sent last. A chunk can reach
     * 161 characters when the character at the limit is itself a break. A text of 160 characters
     * or fewer, including an empty one, is sent as a single chunk.
     */
    public static void splitAndSendMessage(Context context, String pearId, String msg) {
        int maxLength = 160;
        int msgLength = msg.length();
        int i = 0;

        // Split into chunks of about 160 characters, breaking after a space, '.', ',' or '/'
        while (maxLength < msgLength) {
            int limit = maxLength;
            char charAt = msg.charAt(maxLength);
            while (charAt != ' ' && charAt != '.' && charAt != ',' && charAt != '/') {
                maxLength--;
                if (maxLength < i) {
                    // No break character in this chunk: cut at the length limit
                    maxLength = limit - 1;
                    break;
                }
                charAt = msg.charAt(maxLength);
            }
            // Moves past the break character so it ends the current chunk instead of starting the
            // next one.
            maxLength++;
            String chunk = msg.substring(i, maxLength);
            SupportUtils.sendSipMessage(context, pearId, chunk);
            maxLength += 160;
            // The next chunk starts right where this one ended, and its search limit is 160
            // characters further on.
            i = maxLength - 160;

        }

        String chunk = msg.substring(i, msgLength);
        SupportUtils.sendSipMessage(context, pearId, chunk);
    }

    /**
     * Returns File.delete's result, which is false when nothing was removed.
     */
    public static boolean deleteFile(Context context, String path) {
        File file = new File(path);
        boolean deleted = file.delete();
        return deleted;
    }



    /**
     * Counts every row in the chat table; gives 0 if the query returns null.
     */
    public static int countAllMessages(Context context) {
        final String projection[] = new String[]{
                "_id"
        };
        int count = 0;
        Cursor cr = context.getContentResolver().query(ChatTable.CONTENT_URI, projection, null, null, null);
        if (cr != null) {
            count = cr.getCount();
            cr.close();
        }
        return count;
    }

    /**
     * Only incoming rows that are still unseen are updated to the given value. The broadcast is
     * sent only when at least one row changed.
     */
    public static void updateSeenStatus(Context context, String selectedStatus) {
        if (selectedStatus == null) {
            AppLog.logInfo(5, "SupportUtils", "status is null");
        } else {

            ContentValues cv = new ContentValues();
            cv.put("is_seen", selectedStatus);
            String selection = "message_type=? and is_seen =? ";
            String[] selectionArgs = new String[]{"2", "0"};
            int updatedStatusCount = context.getContentResolver().update(ChatTable.CONTENT_URI, cv, selection, selectionArgs);
            if (updatedStatusCount == 0) {
                AppLog.logInfo(5, "SupportUtils", "All support chat are already seen by user");
            } else {
                Intent intent = new Intent("com.welnelin.app.ROAMINGSTATUSCHANGE");
                context.sendBroadcast(intent);
                AppLog.logInfo(5, "SupportUtils", "Support chat seen status has been updated to 0 means seen");
            }
        }
    }

    /**
     * Escapes single quotes with a backslash and addresses the peer at the current user's SIP
     * domain. It sends through a temporary buddy that is not subscribed. The buddy is deleted in
     * finally even when sending fails, and failures are logged rather than thrown.
     */
    public static void sendSipMessage(Context context, String pearId, String msg) {
        msg = msg.replace("'", "\\'");
        String sipTo = "<sip:" + pearId + "@" + AppSharedPreferences.getUser(context).getSipDomain() + ">";
        BuddyConfig buddyConfig = new BuddyConfig();
        buddyConfig.setUri(sipTo);
        buddyConfig.setSubscribe(false);
        SipBuddy buddyObj = new SipBuddy(context, buddyConfig);
        SendInstantMessageParam smsParam = new SendInstantMessageParam();
        smsParam.setContent(msg);
        SipAccount account = ((WelneLinApplication) context.getApplicationContext()).getAccount();
        try {
            buddyObj.create(account, buddyConfig);
            buddyObj.sendInstantMessage(smsParam);
        } catch (Exception e) {
            AppLog.logWarning(4, "SupportUtils", e);
        } finally {
            try {
                buddyObj.delete();
            } catch (Exception e) {
                AppLog.logWarning(4, "SupportUtils", e);
            }
        }
    }

    /**
     * Compares against today's and yesterday's dates in the same format and returns the localized
     * label on a match. Any other date string comes back unchanged.
     */
    public static String getDisplayDate(Context context, String msgSendDate) {
        String todayDate = SupportUtils.getTodayDate();
        String displayDate = msgSendDate;
        if (displayDate.equals(todayDate)) {
            displayDate = context.getString(R.string.today);
        } else {
            String yesterdayDate = SupportUtils.getYesterdayDate();
            if (displayDate.equals(yesterdayDate)) {
                displayDate = context.getString(R.string.yesterday);
            }
        }
        return displayDate;
    }

    /**
     * Id 3 matches the fixed id used in showNotification.
     */
    public static void cancelNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }
}
