/*
 * Creates check_rates_table and validates query projections against its seven columns. Two Uris
 * share one authority: CONTENT_URI names the created table, while COUNTRY_URI uses a path for
 * which no table is created here.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class CheckRatesTable
{	
	public final static Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/check_rates_table");
	public final static Uri COUNTRY_URI = Uri.parse("content://com.welnelin.app.contentprovider/check_rates_country");
	
	public final static String DESTINATION_NAME = "destinationName";
	public final static String COUNTRY_ISO = "countryISO";
	public final static String COUNTRY_CALL_TYPE = "callType";
	public final static String COUNTRY_RATE = "ratePerMin";
	public final static String NUMBER_PREFIX = "numberPrefix";
	public final static String RATE_STATUS = "rateStatus";

	
	//create a table for destination name, call type, rate, prefix, status and iso code
	public static void createTable(SQLiteDatabase database) 
	{
		// Every column is text not null, so ratePerMin is stored as a string and an SQL ORDER BY
		// on it compares lexically, placing "10" before "9".
		String query = "create table check_rates_table(_id integer primary key autoincrement, "
										+ DESTINATION_NAME + " text not null, "
										+ COUNTRY_CALL_TYPE + " text not null, "
										+ COUNTRY_RATE + " text not null, " 
										+ NUMBER_PREFIX + " text not null, "
										+ RATE_STATUS + " text not null, "
										+ COUNTRY_ISO + " text not null );";
		database.execSQL(query);
	}
	
	
	//check projection function
	public static void checkProjection(String[] projection) 
	{
		// The order here differs from the create order, which does not matter because both arrays
		// become sets before containsAll.
		String[] available = { "_id", DESTINATION_NAME, COUNTRY_ISO, COUNTRY_CALL_TYPE, COUNTRY_RATE, NUMBER_PREFIX, RATE_STATUS };

		if (projection != null) {
			HashSet<String> givenColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(givenColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
