/*
 * Creates the ServiceVersion table pairing a required service name with an optional version
 * string, and validates query projections against its three columns.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class ServiceVersionTable 
{
	public final static Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/ServiceVersion");
	
	public final static String SERVICE_NAME = "service_name";
	public final static String SERVICE_VERSION = "service_version";
	
	public static void createTable(SQLiteDatabase database) 
	{

		// _id is integer primary key without autoincrement, so SQLite may reuse a deleted row's
		// id; service_name carries no unique constraint, so the same name can appear in several
		// rows.
		String query = "create table ServiceVersion" + "(_id integer primary key, " 
				+ SERVICE_NAME + " text not null, "
				+ SERVICE_VERSION + " text" 
				+ ");";
		
		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{

		String[] available = new String[]{"_id", SERVICE_NAME, SERVICE_VERSION};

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
