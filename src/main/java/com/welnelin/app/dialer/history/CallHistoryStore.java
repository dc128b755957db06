package com.welnelin.app.dialer.history;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.HistoryTable;

/**
 * Writes the call records that the server reports (CallHistoryHandler) into the history table.
 * In these records callType carries the direction shown in the list (1 dialled, 2 missed,
 * 3 received, 4 family sharing), which goes to the call_mode column, and callMode carries the
 * kind of call (0 callback/call-through/family, 1 roaming, 2 app number), which goes to the
 * call_type column that the history filters read. Every record is stored, mode 0 included.
 */
public class CallHistoryStore {

    public static void addCallRecord(Context context, CallRecord callRecord) {
        try {
            ContentValues values = new ContentValues();
            values.put("contact_number", callRecord.getNumber());
            if (callRecord.getName() != null) {
                values.put("contact_name", callRecord.getName());
            }
            values.put("call_mode", callRecord.getCallType());
            values.put("call_type", callRecord.getCallMode());
            values.put("call_time", callRecord.getLookupKey());
            values.put("call_date", callRecord.getPhotoUri());
            values.put("call_duration", callRecord.getDuration());
            values.put("call_charge", callRecord.getCharge());
            values.put("call_id", callRecord.getContactId());

            Uri result = context.getContentResolver().insert(HistoryTable.CONTENT_URI, values);
            AppLog.logDebug(5, "CallHistoryStore", "inserted:" + result);
        } catch (Exception ex) {
            AppLog.logWarning(5, "CallHistoryStore", ex);
        }
    }

    /**
     * Updates the rows with the record's call id: charge, duration and direction.
     */
    public static void updateCallHistory(Context context, CallRecord callRecord) {
        try {
            ContentValues values = new ContentValues();
            values.put("call_charge", callRecord.getCharge());
            values.put("call_duration", callRecord.getDuration());
            values.put("call_mode", callRecord.getCallType());

            int count = context.getContentResolver().update(HistoryTable.CONTENT_URI, values,
                    "call_id=?", new String[]{"" + callRecord.getContactId()});
            AppLog.logDebug(5, "CallHistoryStore", "updated:" + count);
        } catch (Exception ex) {
            AppLog.logWarning(5, "CallHistoryStore", ex);
        }
    }
}
