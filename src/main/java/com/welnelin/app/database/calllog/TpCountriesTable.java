/*
 * Declares the tpcountries columns served under the ".external" authority and checks query
 * projections against them; the class creates no table.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class TpCountriesTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/tpcountries");
	
	public static final String TP_COUNTRY_CODE = "countryCode";
	public static final String TP_COUNTRY_ISO = "countryIso";
	public static final String TP_COUNTRY_NAME = "countryName";
	public static final String TP_TT_CODE = "ttCode";
	
	public static void checkProjection(String[] projection)
	{
		// Five names pass: _id, countryName, countryCode, countryIso and ttCode.
		String[] column_list = new String[]{"_id", TP_COUNTRY_NAME, TP_COUNTRY_CODE, TP_COUNTRY_ISO, TP_TT_CODE};
		
		if ( projection != null )
		{
			HashSet<String> reqColumn = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> avalCloumn = new HashSet<String>(Arrays.asList(column_list));
			
			// For example {"ttCode"} passes, {"tt_code"} throws, and a null projection returns
			// without checking.
			if ( !avalCloumn.containsAll(reqColumn))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
