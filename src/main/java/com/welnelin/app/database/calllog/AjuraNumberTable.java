/*
 * Holds the ajura_number_table schema: createTable builds it with six columns, and checkProjection
 * accepts a projection only when every name it lists is one of those six.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class AjuraNumberTable
{	
	public static final Uri	CONTENT_URI							= Uri.parse("content://com.welnelin.app.contentprovider/ajura_number_table");
	/**
	 * The SQL column name is this string value exactly, so raw queries must spell it as written
	 * here rather than after the constant's name.
	 */
	public static final String	AJURA_FORWARD_NUMBER				= "ajura_forward_nubmer";
	public static final String	AJURA_COUNTRY_ISO						= "ajura_country_iso";
	public static final String	AJURA_RENEWAL_DATE					= "ajura_renewal_date";
	public static final String	ROW_ID									= "_id";
	public static final String	AJURA_NUMBER								= "ajura_number";
	public static final String	PRIORITY				= "priority";
	
	public static void createTable(SQLiteDatabase database) 
	{
		// ajura_number, ajura_country_iso and ajura_renewal_date are required on insert, the
		// forward number may be null, and priority is 0 unless given.
		String query = "create table ajura_number_table"
				+ "(" + ROW_ID + " integer primary key autoincrement, "
				+ AJURA_NUMBER + " text not null, " 
				+ AJURA_FORWARD_NUMBER + " text, "
				+ AJURA_COUNTRY_ISO + " integer not null,"
				+ AJURA_RENEWAL_DATE + " text not null,"				
				+ PRIORITY + " integer default 0);";
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{
		String[] available = { ROW_ID, AJURA_NUMBER, AJURA_FORWARD_NUMBER, AJURA_COUNTRY_ISO, 
									AJURA_RENEWAL_DATE, PRIORITY};

		if (projection != null)
		{
			HashSet<String> givenColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// For example {"priority","ajura_number"} passes, while any name not among the six
			// throws IllegalArgumentException.
			if (!availableColumns.containsAll(givenColumns))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
