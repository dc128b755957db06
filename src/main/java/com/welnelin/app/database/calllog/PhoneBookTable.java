/*
 * Creates phone_table_book, holding a phone number with its contact id, display name, thumbnail
 * Uri string and type, and checks query projections against those six columns.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class PhoneBookTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/phone_table_book");

	public final static String CONTACT_ID = "contact_id";
	public final static String CONTACT_NUMBER = "contact_number";
	public final static String DISPLAY_NAME = "display_name";
	public final static String THUMBNAIL_URI = "thumbnail_uri";
	public final static String TYPE = "type";

	public static void createTable(SQLiteDatabase database) 
	{
		// _id lacks autoincrement, so SQLite may reuse the rowid of a deleted highest row;
		// contact_number is unique, so inserting a number already present violates the constraint,
		// while rows with a null number are not deduplicated.
		String query = "create table "
				+ "phone_table_book("
				+ "_id integer primary key, " 
				+ CONTACT_ID + " integer not null, "
				+ CONTACT_NUMBER + " text unique," 
				+ DISPLAY_NAME + " text," 
				+ THUMBNAIL_URI	+ " text," 
				+ TYPE + " integer default 0" 
				+ ");";
		
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{
		// Accepts exactly the six created column names.
		String[] available = new String[]{"_id", CONTACT_ID, CONTACT_NUMBER, DISPLAY_NAME, THUMBNAIL_URI, TYPE};

		if (projection != null) 
		{
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(requestedColumns)) 
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
