/*
 * Creates mobile_operator_table, whose rows carry only an _id and a required operator name, and
 * validates projections against those two columns.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;

import java.util.Arrays;
import java.util.HashSet;

public class MobileOperatorTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/mobile_operator_table");

	public static final String OPERATOR_NAME = "operatorName";

	public static void createTable(SQLiteDatabase database) 
	{
		// The log entry is written before execSQL, so it appears even when the CREATE statement
		// fails.
		AppLog.logInfo(5, "TableMobileOperator", "on create");
		String query = "create table mobile_operator_table"
				+ "(_id integer primary key autoincrement, " 
				+ OPERATOR_NAME	+ " text not null "	+ ");";
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{

		String[] available = { "_id", OPERATOR_NAME };

		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// Only "_id" and "operatorName" pass; for example {"operatorName"} is accepted and
			// {"name"} throws.
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}

}
