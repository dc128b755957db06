/*
 * Creates the ajura_favourite_contacts table and checks query projections against its two columns,
 * _id and contact_id, with the Uri naming the same table under the app's content provider
 * authority.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class AjuraFavouriteContactsTable 
{
	public static final Uri CONTENT_URI						  = Uri.parse("content://com.welnelin.app.contentprovider/ajura_favourite_contacts");
	public static final String	CONTACT_ID		= "contact_id";
	public static final String ROW_ID							  = "_id";
	
	public static void createTable(SQLiteDatabase database) 
	{
		// contact_id is text not null here, whereas ajura_contact_table declares a column of the
		// same name as integer.
		String query = "create table ajura_favourite_contacts"
				+ "(" + ROW_ID + " integer primary key autoincrement, "
				+ CONTACT_ID + " text not null);";
		database.execSQL(query);		
	}
	public static void checkProjection(String[] projection) 
	{
		String[] available = { ROW_ID,CONTACT_ID };
		if (projection != null)
		{
			HashSet<String> givenColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
			// An empty projection array passes, since an empty set is contained in any set.
			if (!availableColumns.containsAll(givenColumns))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
