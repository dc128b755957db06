/*
 * Creates scheduling_list_table, whose rows each hold one required millisecond time value, and
 * validates projections against its two columns.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;

import java.util.Arrays;
import java.util.HashSet;

public class SchedulingListTable
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/scheduling_list_table");

	private static String logTag = "TableRoamingSchedule";
	public static final String TIME_IN_MILLISECOND = "time_millisecond";

	public static void createTable(SQLiteDatabase database) 
	{
		// Logged before execSQL, so the entry appears even when creation fails.
		AppLog.logDebug(5, logTag, "onCreate");
		// SQLite integers hold up to eight bytes, so millisecond values such as 1000000000000,
		// beyond the 32-bit range, are stored whole.
		String query = "create table scheduling_list_table"
				+ "(_id integer primary key autoincrement, " 
				+ TIME_IN_MILLISECOND + " integer not null" + ");";

		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{
		String[] available = { "_id", TIME_IN_MILLISECOND };

		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
