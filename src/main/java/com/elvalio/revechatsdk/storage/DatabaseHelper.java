/*
 * Opens revechat.db at version 7 and creates the chat table when the database is first made.
 * Opening a database from an earlier version calls onUpgrade, which leaves the schema unchanged.
 */
package com.elvalio.revechatsdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static int DATABASE_VERSION = 7;
    private static String DATABASE_NAME = "revechat.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        ChatTable.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
