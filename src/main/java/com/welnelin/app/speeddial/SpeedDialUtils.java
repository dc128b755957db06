/*
 * Static helpers that read and write SpeedDialTable through the content resolver, where each row
 * links a slot indexNumber to a contactNumber. saveSpeedDial queries for the slot: it calls
 * updateSpeedDial when a row exists and inserts a new row otherwise, so saving never adds a second
 * row for a slot that already has one. removeSpeedDial deletes by slot and returns the number of
 * rows removed.
 */
package com.welnelin.app.speeddial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.SpeedDialTable;

public class SpeedDialUtils {

    /**
     * This function is used to remove speed dial from database.
     */
    public static int removeSpeedDial(Context context, int index) {

        // Index 0 leaves both where clause and arguments null, so the delete is not limited to one
        // slot. Any other index deletes only the rows with that indexNumber. SpeedDialFragment
        // checks the returned count for exactly 1.
        String whereClause = null;
        String[] whereArgs = null;

        if (index != 0) {
            whereClause = "indexNumber=?";
            whereArgs = new String[]{index + ""};
        }

        Uri uri = SpeedDialTable.CONTENT_URI;
        int count = context.getContentResolver().delete(uri, whereClause, whereArgs);

        AppLog.logDebug(5, "SpeedDialUtils", "Speed dial index " + index + " removed count is " + count);

        return count;
    }

    /**
     * Slot 0 and a null number are rejected before any query. Example: saving slot 4 when a row
     * for 4 exists updates its contactNumber; when none exists, a new row with indexNumber 4 and
     * the number is inserted.
     */
    public static void saveSpeedDial(Context context, int indexNumber, String contactNumber) {

        AppLog.logInfo(5, "SpeedDialUtils", "indexNumber : " + indexNumber);
        AppLog.logInfo(5, "SpeedDialUtils", "contactNumber : " + contactNumber);

        if (indexNumber == 0 || contactNumber == null) {
            AppLog.logInfo(5, "SpeedDialUtils", "Details are null");
            return;
        }

        String[] projection = {"_id", "indexNumber", "contactNumber"};

        String whereClause = null;
        String[] whereArgs = null;

        if (indexNumber != 0) {
            whereClause = "indexNumber=?";
            whereArgs = new String[]{indexNumber + ""};
        }

        Cursor cursor = context.getContentResolver().query(SpeedDialTable.CONTENT_URI, projection, whereClause, whereArgs, null);

        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToFirst();
            // Only the row count was needed, so the cursor is closed before updateSpeedDial runs.
            cursor.close();
            updateSpeedDial(context, indexNumber, contactNumber);

        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("indexNumber", indexNumber);
            values.put("contactNumber", contactNumber);

            Uri uri = SpeedDialTable.CONTENT_URI;
            Uri uri1 = context.getContentResolver().insert(uri, values);

            AppLog.logDebug(5, "uri", String.valueOf(uri1));
        }
    }

    /**
     * Changes only the contactNumber of rows matching the slot, and logs when no row matched. It
     * repeats the zero and null checks, so direct callers get the same guard.
     */
    public static void updateSpeedDial(Context context, int indexNumber, String contactNumber) {

        AppLog.logInfo(5, "SpeedDialUtils", "indexNumber:" + indexNumber);
        AppLog.logInfo(5, "SpeedDialUtils", "contactNumber:" + contactNumber);

        if (indexNumber == 0 || contactNumber == null) {

            AppLog.logInfo(5, "SpeedDialUtils", "Details is null");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("contactNumber", contactNumber);

        String[] whereArgs = new String[]{indexNumber + ""};

        Uri uri = SpeedDialTable.CONTENT_URI;
        int status = context.getContentResolver().update(uri, values, "indexNumber=?", whereArgs);

        if (status == 0) {
            AppLog.logInfo(5, "SpeedDialUtils", "Speed dial not updated for index number : " + indexNumber);
        } else {
            AppLog.logInfo(5, "SpeedDialUtils", "Speed dial updated for index number : " + indexNumber);
        }
    }
}
