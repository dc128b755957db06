/*
 * Creates speed_dial_table, mapping an integer index to a contact number, and validates
 * projections against its three columns; CONTENT_URI names the table while NUMBER_URI is a second
 * path on the same authority with no table of its own created here.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class SpeedDialTable {
	public final static Uri	CONTENT_URI						= Uri.parse("content://com.welnelin.app.contentprovider/speed_dial_table");
	public final static Uri	NUMBER_URI						= Uri.parse("content://com.welnelin.app.contentprovider/speed_dial_number");
	
	public final static String INDEX = "indexNumber";
	public final static String CONTACT_NUMBER = "contactNumber";
	
	public static void createTable(SQLiteDatabase database) {

		// Both columns are required and neither is unique, so the schema allows two rows with the
		// same indexNumber.
		String query = "create table speed_dial_table(_id integer primary key autoincrement, " 
				+ INDEX + " integer not null, "
				+ CONTACT_NUMBER + " text not null "
				+ ");";
		
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) {

		String[] available = new String[]{"_id", INDEX, CONTACT_NUMBER};

		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
