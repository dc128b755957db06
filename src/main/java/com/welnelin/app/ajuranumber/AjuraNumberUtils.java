/*
 * Static helpers that read and write the Ajura number table through the ContentResolver at
 * AjuraNumberTable.CONTENT_URI. insertNumber and updateNumber build the same column values from an
 * AjuraNumberModel and skip the write when the number or country ISO is null. Both also leave out
 * the forward number when it is null or "0". updateNumber and updateForwardAndPriority select rows
 * by ajura_number, and the purchase screen calls insertNumber after a successful subscription.
 */
package com.welnelin.app.ajuranumber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.AjuraNumberTable;

public class AjuraNumberUtils {

    /**
     * Counts rows by querying only the _ID column. It returns 0 when the resolver gives back a
     * null cursor and closes the cursor otherwise.
     */
    public static int countRows(Context context) {

        String[] columns = {BaseColumns._ID};

        Cursor cursor = context.getContentResolver().query(AjuraNumberTable.CONTENT_URI,
                columns, null, null, null);

        int rowCount = 0;
        if (cursor != null) {
            rowCount = cursor.getCount();
            cursor.close();
        }

        return rowCount;

    }

    /**
     * Deletes whatever rows the given uri addresses, with no selection; the deleted count is only
     * logged.
     */
    public static void deleteRow(Context context, Uri uri) {

        int rowsDeleted = context.getContentResolver().delete(uri, null, null);

        AppLog.logDebug(5, "AjuraNumberUtils", "rows delete:" + rowsDeleted);

    }

    public static void insertNumber(Context context, AjuraNumberModel ajuraNumberModel) {

        String ajuraNumber = ajuraNumberModel.getAjuraNumber();
        String forwardNumber = ajuraNumberModel.getForwardNumber();
        String countryIso = ajuraNumberModel.getCountryIso();
        String renewalDate = ajuraNumberModel.getRenewalDate();
        int priority = ajuraNumberModel.getPriority();

        AppLog.logInfo(5, "AjuraNumberUtils", "ajuraNumber:" + ajuraNumber);
        AppLog.logInfo(5, "AjuraNumberUtils", "forwardNumber:" + forwardNumber);
        AppLog.logInfo(5, "AjuraNumberUtils", "countryIso:" + countryIso);
        AppLog.logInfo(5, "AjuraNumberUtils", "renewalDate:" + renewalDate);
        AppLog.logInfo(5, "AjuraNumberUtils", "priority:" + priority);

        // Both values must be present; otherwise nothing is written and only a log line records
        // the skip.
        if (ajuraNumber != null && countryIso != null) {

            ContentValues values = new ContentValues();
            values.put("ajura_number", ajuraNumber);
            values.put("ajura_country_iso", countryIso);
            values.put("ajura_renewal_date", renewalDate);
            // A forward number of null or "0" counts as none, so the column is left unset; for
            // example, a model whose forward number is "0" produces a row without
            // ajura_forward_nubmer.
            if (forwardNumber != null && !forwardNumber.equals("0")) {
                values.put("ajura_forward_nubmer", forwardNumber);
            }

            values.put("priority", priority);

            Uri uri = context.getContentResolver().insert(AjuraNumberTable.CONTENT_URI, values);

            AppLog.logDebug(5, "uri", uri.toString());

        } else {
            AppLog.logInfo(5, "AjuraNumberUtils", "ajuraNumber or country iso is null");
        }

    }

    /**
     * Returns the number of rows whose ajura_number matches the model, or 0 when the number or ISO
     * is null and no update runs.
     */
    public static int updateNumber(Context context, AjuraNumberModel ajuraNumberModel) {

        int row = 0;

        String ajuraNumber = ajuraNumberModel.getAjuraNumber();
        String forwardNumber = ajuraNumberModel.getForwardNumber();
        String countryIso = ajuraNumberModel.getCountryIso();
        String renewalDate = ajuraNumberModel.getRenewalDate();
        int priority = ajuraNumberModel.getPriority();

        AppLog.logInfo(5, "AjuraNumberUtils", "ajuraNumber:" + ajuraNumber);
        AppLog.logInfo(5, "AjuraNumberUtils", "forwardNumber:" + forwardNumber);
        AppLog.logInfo(5, "AjuraNumberUtils", "countryIso:" + countryIso);
        AppLog.logInfo(5, "AjuraNumberUtils", "renewalDate:" + renewalDate);
        AppLog.logInfo(5, "AjuraNumberUtils", "priority:" + priority);

        if (ajuraNumber != null && countryIso != null) {

            ContentValues values = new ContentValues();
            values.put("ajura_number", ajuraNumber);
            values.put("ajura_country_iso", countryIso);
            values.put("ajura_renewal_date", renewalDate);
            if (forwardNumber != null && !forwardNumber.equals("0")) {
                values.put("ajura_forward_nubmer", forwardNumber);
            }

            values.put("priority", priority);

            String where = "ajura_number=?";
            String[] args = {ajuraNumber};

            row = context.getContentResolver().update(AjuraNumberTable.CONTENT_URI, values, where, args);

        } else {
            AppLog.logInfo(5, "AjuraNumberUtils", "ajuraNumber or country iso is null");
        }

        return row;
    }

    /**
     * Unlike updateNumber, this writes the forward number and priority as given, with no null or
     * "0" filtering, to every row whose ajura_number matches.
     */
    public static void updateForwardAndPriority(Context context, AjuraNumberModel ajuraNumberModel) {

        ContentValues values = new ContentValues();

        values.put("ajura_forward_nubmer", ajuraNumberModel.getForwardNumber());
        values.put("priority", ajuraNumberModel.getPriority());

        String where = "ajura_number=?";
        String[] args = {ajuraNumberModel.getAjuraNumber()};
        Uri uri = AjuraNumberTable.CONTENT_URI;
        int updatedRows = context.getContentResolver().update(uri, values, where, args);
        AppLog.logDebug(5, "AjuraNumberUtils", "updated rows:" + updatedRows);

    }
}
