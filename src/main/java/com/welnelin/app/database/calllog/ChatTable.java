/*
 * Defines the chat table and its content Uri; createTable builds seven columns, and
 * checkProjection throws for a projection naming any other column, leaving a null projection
 * unchecked.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class ChatTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/chat");
	
	public static final String PEAR_ID = "pear_id";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_TYPE = "message_type";
	public static final String TIME = "time";
	public static final String IS_MESSAGE_SENT = "is_sent";
	public static final String IS_MESSAGE_SEEN = "is_seen";

	public static void createTable(SQLiteDatabase database)
	{
		// _id has no constant and is written as a literal both here and in checkProjection, so the
		// two must change together; message_type and time are required integers, and is_sent and
		// is_seen start at 0 when an insert leaves them out.
		String command = "create table chat("
							+"_id integer primary key autoincrement, "
							+PEAR_ID+" text not null,"
							+MESSAGE+" text, "
							+MESSAGE_TYPE+" integer not null,"
							+TIME+" integer not null, "
							+IS_MESSAGE_SENT+" integer default 0,"
							+IS_MESSAGE_SEEN+" integer default 0);";
		
		database.execSQL(command);
	}
	
	public static void checkProjection(String[] projection)
	{
		// The list mirrors the seven created columns; since containsAll compares sets, the order
		// here is irrelevant.
		String[] column_list = new String[]{"_id", PEAR_ID, MESSAGE, MESSAGE_TYPE, TIME, IS_MESSAGE_SENT, IS_MESSAGE_SEEN};
		
		if (projection != null) 
		{
			HashSet<String> requested_column = new HashSet<String> (Arrays.asList(projection));
			HashSet<String> available_column = new HashSet<String> (Arrays.asList(column_list));
			
			if (!available_column.containsAll(requested_column))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
