/*
 * Describes the ajura_contact_table schema and the content Uri that names it: createTable issues
 * the CREATE statement once on a given database, and checkProjection rejects any query projection
 * that asks for a column outside the four this class declares.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class AjuraContactTable 
{
	public final static Uri CONTENT_URI				= Uri.parse("content://com.welnelin.app.contentprovider/ajura_contact_table");
	public static final String	CONTACT_ID		= "contact_id";
	public static final String	CONTACT_NUMBER	= "contact_number";
	public static final String RAW_ID				= "_id";
	public static final String	IS_AJURA	= "is_ajura";
	
	
	//create a table for contact numbers and their ajura flag
	public static void createTable(SQLiteDatabase database) 
	{
		// contact_id must be present on every insert, contact_number may be null, and is_ajura
		// falls back to 0 when an insert omits it.
		String query = "create table ajura_contact_table(" + RAW_ID
				+ " integer primary key autoincrement, " 
				+ CONTACT_ID + " integer not null, "
				+ CONTACT_NUMBER+ " text,"
				+ IS_AJURA + " integer default 0" 
				+ ");";
		database.execSQL(query);
	}

	//check projection function
	public static void checkProjection(String[] projection) 
	{
		String[] available = { RAW_ID, CONTACT_ID, CONTACT_NUMBER,IS_AJURA };

		if (projection != null) {
			// A null projection skips the check and returns; otherwise duplicates collapse into
			// the set, so {"_id","_id"} passes while {"_id","name"} throws.
			HashSet<String> givenColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(givenColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
