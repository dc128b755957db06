/*
 * Mirrors a voicemail-list message into VoiceMailsTable. handleVoiceMailMessage parses the message
 * parts into records, converting each time from the server's zone to local time, and passes them
 * to saveRecords, which upserts each record keyed on its date and then deletes every row whose
 * date was not in the message.
 */
package com.welnelin.app.voicemail;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.VoiceMailsTable;

import java.util.ArrayList;
import java.util.Arrays;

public class VoiceMailSaver {

    Context context;

    public VoiceMailSaver(Context context) {
        this.context = context;
    }

    public void saveRecords(ArrayList<VoiceMailRecord> vmRecords) {

        String[] dateArray = new String[vmRecords.size()];
        StringBuilder placeHolders = new StringBuilder(vmRecords.size() * 2);

        for (int i = 0; i < vmRecords.size(); i++) {

            VoiceMailRecord voiceMailRecord = vmRecords.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("serialNumber", voiceMailRecord.getSerialNumber());
            contentValues.put("callerNumber", voiceMailRecord.getCallerNumber());
            contentValues.put("date", voiceMailRecord.getDate());
            contentValues.put("status", voiceMailRecord.getStatus());

            // A row is matched by its date alone: an update that touches no row means the record
            // is new and is inserted. Two records with the same date end up as one row holding the
            // later record's values.
            String where = "date=?";
            String[] selectionArgs = {voiceMailRecord.getDate()};
            int rowCount = context.getContentResolver().update(VoiceMailsTable.CONTENT_URI, contentValues, where, selectionArgs);

            if (rowCount == 0) {
                Uri uri = context.getContentResolver().insert(VoiceMailsTable.CONTENT_URI, contentValues);
                AppLog.logDebug(5, "OnInstantMessageVoiceMail", "New voicemail inserted with uri:" + uri);
            } else {
                AppLog.logDebug(5, "OnInstantMessageVoiceMail", "Voicemail details updated.");
            }

            dateArray[i] = voiceMailRecord.getDate();

            if (i > 0) {
                placeHolders.append(",");
            }
            // One "?" per record joined by commas, so three records give "?,?,?", matching
            // dateArray position for position in the delete below.
            placeHolders.append("?");
        }

        AppLog.logInfo(5, "OnInstantMessageVoiceMail", "Voicemail Date : " + Arrays.toString(dateArray));

        // delete all other record
        int count = context.getContentResolver().delete(VoiceMailsTable.CONTENT_URI, "date not in (" + placeHolders.toString() + ")", dateArray);
        AppLog.logInfo(5, "OnInstantMessageVoiceMail", "Voicemail delete count:" + count);
    }

    public void handleVoiceMailMessage(String[] msgPartArray) {
        AppLog.logDebug(5, "OnInstantMessageVoiceMail", "Voicemail msg");
        // Parts 1 and 2 are key=value pairs whose values are the server time zone and the record
        // count; records follow from part 3, so a count of 2 reads parts 3 and 4. A non-numeric
        // count throws NumberFormatException.
        String timezone = msgPartArray[1].split("=")[1];
        int count = Integer.parseInt(msgPartArray[2].split("=")[1]);
        AppLog.logDebug(5, "OnInstantMessageVoiceMail", "GMT:" + timezone);
        AppLog.logDebug(5, "OnInstantMessageVoiceMail", "Count:" + count);

        ArrayList<VoiceMailRecord> list = new ArrayList<>();

        for (int i = 3; i < count + 3; i++) {

            String voicemail = msgPartArray[i];
            String[] voiceMailParts = voicemail.split(",");

            // serial number, caller number, date and time, status
            String serialNumber = voiceMailParts[0];
            String callerNumber = voiceMailParts[1];
            String callDate = voiceMailParts[2];
            String status = voiceMailParts[3];

            // Only the first two space-separated pieces of the date-time, the date and the time,
            // are passed on for conversion; anything after them is dropped.
            String[] callDateParts = callDate.split(" ");
            String timeAfterTimezoneConversion = AppUtils.convertServerTimeToLocal(callDateParts[0] + " " + callDateParts[1], timezone);
            VoiceMailRecord vmRecord = new VoiceMailRecord(serialNumber, callerNumber, timeAfterTimezoneConversion, status);
            list.add(vmRecord);
        }

        saveRecords(list);
    }


}
