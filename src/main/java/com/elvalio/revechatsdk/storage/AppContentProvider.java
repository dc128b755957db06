/*
 * Exposes the chat table through a ContentProvider whose authority is built in onCreate from a
 * fixed prefix plus the package name. A UriMatcher maps the table path to CHAT and the table path
 * plus a numeric id to CHAT_ID. query, update and delete accept both kinds of URI, while insert
 * accepts only CHAT, and any other URI throws IllegalArgumentException. Each write notifies
 * observers of the URI it was given, and each query cursor registers for notifications on its own
 * URI, so it learns of later changes.
 */
package com.elvalio.revechatsdk.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.Utils;

public class AppContentProvider extends ContentProvider {

    /**
     * Set only in onCreate; getAuthority returns null before the provider is created and does not
     * use its context argument.
     */
    private static String authority;
    /**
     * Static and shared by every instance; both URI patterns are added to it in onCreate.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseHelper dbHelper;

    public static String getAuthority(Context context) {
        return authority;
    }

    @Override
    public boolean onCreate() {
        DebugLog.logDebug("AppContentProvider", "onCreate");
        authority = "com.elvalio.revechatsdk.contentprovider." + Utils.getPackageName2(getContext());
        DebugLog.logDebug("AppContentProvider", "AUTHORITY:" + authority);
        uriMatcher.addURI(authority, ChatTable.TABLE_NAME, ChatTable.CHAT);
        uriMatcher.addURI(authority, ChatTable.TABLE_NAME+"/#", ChatTable.CHAT_ID);
        dbHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case ChatTable.CHAT_ID:
                queryBuilder.setTables(ChatTable.TABLE_NAME);
                // Throws for any column that is not in the chat table; a null projection passes
                // and selects all columns.
                ChatTable.checkProjection(projection);
                // For a URI ending in chat/5, the last path segment is "5", so the query is
                // limited to _id=5 on top of any caller selection.
                queryBuilder.appendWhere(ChatTable.KEY_ROW_ID + "=" + uri.getLastPathSegment());
                break;
            case ChatTable.CHAT:
                queryBuilder.setTables(ChatTable.TABLE_NAME);
                ChatTable.checkProjection(projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Opens the database, creating it through DatabaseHelper.onCreate on first use.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the queried URI so that a later notifyChange on it reaches the
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case ChatTable.CHAT:
                // SQLiteDatabase.insert returns the new row id, or -1 when the row is not written;
                // either value goes into the returned path.
                id = database.insert(ChatTable.TABLE_NAME, null, contentValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The returned URI is the relative path chat/<id>, for example chat/12, with no scheme or
        // authority.
        Uri retUri = Uri.parse(ChatTable.TABLE_NAME + "/" + id);
        // Observers of the table URI are told of the insert after the row is written.
        getContext().getContentResolver().notifyChange(uri, null);
        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case ChatTable.CHAT:
                rowsDeleted = database.delete(ChatTable.TABLE_NAME, selection, selectionArgs);
                break;
            case ChatTable.CHAT_ID:
                String id = uri.getLastPathSegment();
                // With no caller selection, only the row id is matched and selectionArgs are
                // dropped; otherwise the two are ANDed. For example, id 5 with selection is_seen=0
                // becomes _id=5 and (is_seen=0).
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete(ChatTable.TABLE_NAME, ChatTable.KEY_ROW_ID + "=" + id, null);
                } else {
                    rowsDeleted = database.delete(ChatTable.TABLE_NAME, ChatTable.KEY_ROW_ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case ChatTable.CHAT:
                rowsUpdated = database.update(ChatTable.TABLE_NAME, contentValues, selection, selectionArgs);
                break;
            case ChatTable.CHAT_ID:
                String id = uri.getLastPathSegment();
                // Builds the row-id condition the same way as delete, ANDing it with any caller
                // selection in parentheses.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update(ChatTable.TABLE_NAME, contentValues, ChatTable.KEY_ROW_ID + "=" + id, null);
                } else {
                    rowsUpdated = database.update(ChatTable.TABLE_NAME, contentValues, ChatTable.KEY_ROW_ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no rows were updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
