/*
 * Defines the call history table and its Uri: createTable builds eleven columns holding number,
 * name, mode, date, time, duration, charge details, type and an id, and checkProjection throws
 * when a query projection names any column not among them.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class HistoryTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/history");

	public static final String 	CONTACT_NUMBER 		    = "contact_number";
	public static final String 	CONTACT_NAME 			= "contact_name";
	public static final String 	CALL_MODE 				= "call_mode";
	public static final String 	CALL_TYPE 				= "call_type";
	public static final String 	CALL_ID 				= "call_id";
	public static final String 	CALL_DATE 	    		= "call_date";
	public static final String 	CALL_TIME 	    		= "call_time";
	public static final String 	CALL_DURATION 			= "call_duration";
	public static final String 	CALL_CHARGE 			= "call_charge";
	public static final String 	CALL_CHARGE_STATUS		= "call_charge_status";

	//create the call history table
	public static void createTable(SQLiteDatabase database)
	{
		// call_id is unique and required, so a second row with an existing call_id violates the
		// constraint (SQLiteDatabase.insert then returns -1, insertOrThrow throws); date and time
		// are separate text columns, and charge, charge status and type default to 0.0, 0 and 0.
		String query = "create table history("
							+"_id integer primary key autoincrement, "
							+CONTACT_NUMBER+" text not null, "
							+CONTACT_NAME+" text, "
							+CALL_MODE+" integer not null, "
							+CALL_TIME+" text not null, "
							+CALL_DATE+" text not null, "
							+CALL_DURATION+" integer not null, "
							+CALL_CHARGE+" real DEFAULT 0.0, "
							+CALL_CHARGE_STATUS+" integer DEFAULT 0, "
							+CALL_TYPE+" integer DEFAULT 0, "
							+CALL_ID+" text unique not null);";
		database.execSQL(query);
	}	
	
	//check wrong projection function
	public static void checkProjection(String[] projection) 
	{
		// All eleven created columns appear here, in a different order, which containsAll ignores.
		String[] available = { CONTACT_NUMBER, CONTACT_NAME, CALL_MODE, CALL_TIME, CALL_DATE, CALL_DURATION, 
				CALL_CHARGE, CALL_CHARGE_STATUS, "_id", CALL_TYPE, CALL_ID };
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
