/*
 * Adds, removes and checks favourite contacts by id through the content resolver. markAsFavourite
 * calls isFavourite first, so it never inserts a second row for an id that is already stored, and
 * all three methods return early on a null id.
 */
package com.welnelin.app.dialer.favourite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.AjuraFavouriteContactsTable;

/**
 * Favourites are stored as rows keyed by contact_id in AjuraFavouriteContactsTable, accessed through
 * the content resolver.
 */
public class FavouriteUtils {

    /**
     * Inserts a single row with contact_id set to the given id only when isFavourite reports
     * false. The URI returned by the insert is only logged.
     */
    public static void markAsFavourite(Context context, String columnID) {

        AppLog.logInfo(Log.WARN, "FavouriteUtils", "markAsFavourite columnID:" + columnID);
        if (columnID == null) {
            AppLog.logInfo(Log.WARN, "FavouriteUtils", "columnID is null");
            return;
        }

        if (isFavourite(context, columnID)) {
            AppLog.logInfo(Log.WARN, "FavouriteUtils",
                    "columnID is already marked as favourite");
        } else {

            ContentValues values = new ContentValues();
            values.put("contact_id", columnID);

            Uri resultUri = context.getContentResolver().insert(
                    AjuraFavouriteContactsTable.CONTENT_URI, values);

            AppLog.logDebug(Log.WARN, "uri", String.valueOf(resultUri));
        }
    }

    public static void removeFromFavourite(Context context, String columnID) {
        AppLog.logInfo(Log.WARN, "FavouriteUtils",
                "removeFromFavourite columnID:" + columnID);

        String selection = null;
        String selectionArgs[] = null;
        // A null id is logged and ignored, as in markAsFavourite, so no favourite row is deleted.
        if (columnID != null) {
            selection = "contact_id=?";
            selectionArgs = new String[]{columnID};
        } else {
            AppLog.logInfo(Log.WARN, "FavouriteUtils", "columnID is null");
            return;
        }

        // Deletes every row whose contact_id equals the id, so any duplicates go together. The
        // deleted count is only logged.
        int rowsDelete = context.getContentResolver().delete(
                AjuraFavouriteContactsTable.CONTENT_URI, selection, selectionArgs);

        AppLog.logDebug(Log.WARN, "FavouriteUtils", "rows delete:" + rowsDelete);

    }

    /**
     * Checks whether the given contact id is marked as favourite.
     */
    public static boolean isFavourite(Context context, String columnID) {

        AppLog.logInfo(Log.WARN, "FavouriteUtils", "isFavourite columnID:" + columnID);
        if (columnID == null) {
            AppLog.logInfo(Log.WARN, "FavouriteUtils", "columnID is null");
            return false;
        }

        // Only contact_id is projected because the check uses just the row count. The id is bound
        // through a ? argument rather than pasted into the clause.
        String projection[] = new String[]{"contact_id"};
        String selectionArgs[] = new String[]{columnID};
        Cursor cursor = context.getContentResolver().query(
                AjuraFavouriteContactsTable.CONTENT_URI, projection,
                "contact_id=?", selectionArgs, null);

        if (cursor == null || cursor.getCount() != 0) {
            if (cursor != null) {
                cursor.close();
            }
            return true;
        }
        // No matching row, so the cursor is closed here before reporting that the contact is not a
        // favourite.
        cursor.close();
        return false;
    }
}
