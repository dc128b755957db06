/*
 * Creates voice_mails_table, one row per voice mail with serial number, caller number, date and
 * status, and validates projections against its five columns; NUMBER_URI is a second path on the
 * same authority for which no table is created here.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class VoiceMailsTable
{
	
	//content uri 
	public final static Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/voice_mails_table");
	
	//content uri of voice mail numbers
	public final static Uri NUMBER_URI = Uri.parse("content://com.welnelin.app.contentprovider/voice_mails_number");

	//constant for voice mails table columns
	public final static String MAIL_SERIAL_NUMBER = "serialNumber";
	public final static String MAILS_CALLER_NUMBER = "callerNumber";
	public final static String MAILS_DATE = "date";
	public final static String MAILS_STATUS = "status";
	
	
	public static void createTable(SQLiteDatabase database) 
	{

		// All four data columns are required text, so the serial number is stored as a string and
		// sorts lexically, "10" before "9".
		String query = "create table voice_mails_table(_id integer primary key autoincrement, " 
				+ MAIL_SERIAL_NUMBER + " text not null, "
				+ MAILS_CALLER_NUMBER + " text not null, "
				+ MAILS_DATE + " text not null, "
				+ MAILS_STATUS + " text not null );";
		
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{

		String[] available = new String[]{"_id", MAIL_SERIAL_NUMBER, MAILS_CALLER_NUMBER, MAILS_DATE, MAILS_STATUS};

		if (projection != null) 
		{
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// Any name outside the five, such as "caller_number", throws; null skips the check.
			if (!availableColumns.containsAll(requestedColumns)) 
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
