/*
 * Defines the chat table's name, columns and schema, the two URI match codes used by
 * AppContentProvider, and a check that a query projection names only known columns.
 */
package com.elvalio.revechatsdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class ChatTable {
    public static final String TABLE_NAME = "chat";
    public static final String KEY_ROW_ID = "_id";

    /**
     * The string values, not the constant names, are the real column names in the database;
     * changing a value changes the schema that existing queries rely on.
     */
    public static final String KEY_PEER_ID = "pear_id";
    public static final String KEY_PEER_NAME = "pear_name";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_TIME = "time";
    public static final String KEY_IS_SENT = "is_sent";
    public static final String KEY_IS_SEEN = "is_seen";

    /**
     * CHAT matches the whole table and CHAT_ID matches one row by _id.
     */
    public static final int CHAT = 1;
    public static final int CHAT_ID = 2;

    public static Uri getChatUri(Context context) {
        return Uri.parse("content://" + AppContentProvider.getAuthority(context) + "/" + ChatTable.TABLE_NAME);
    }

    public static void createTable(SQLiteDatabase database) {
        // Inserts must supply message_type and time, which are not null; is_sent and is_seen
        // default to 0.
        database.execSQL("create table "
                + TABLE_NAME
                + "("
                + KEY_ROW_ID+ " integer primary key autoincrement, "
                + KEY_PEER_ID+ " text,"
                + KEY_PEER_NAME+ " text,"
                + KEY_MESSAGE+ " text, "
                + KEY_MESSAGE_TYPE+ " integer not null,"
                + KEY_TIME+ " integer not null, "
                + KEY_IS_SENT+ " integer default 0,"
                + KEY_IS_SEEN+ " integer default 0"
                + ");");
    }

    public static void checkProjection(String[] projection) {
        String [] available = { KEY_ROW_ID, KEY_PEER_ID, KEY_PEER_NAME, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_TIME, KEY_IS_SENT, KEY_IS_SEEN };
        // A null projection is accepted, and duplicate column names collapse in the set before the
        // check.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
