/*
 * Declares the column names of the currency source behind the ".external" authority and validates
 * query projections against them, with no table created here.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class CurrencyTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/currency");

	public static final String CURRENCY_NAME = "currency_name";
	public static final String CURRENCY_ISO = "currency_iso";
	public static final String CURRENCY_RATE = "currency_rate";
	public static final String CURRENCY_ICON = "currency_icon";
	public static final String CURRENCY_COUNTRY_ISO = "currency_country_iso";
	
	public static void checkProjection(String[] projection)
	{
		// Six names are accepted: _id plus the five declared constants.
		String[] column_list = new String[]{"_id", CURRENCY_NAME, CURRENCY_ISO, CURRENCY_RATE, CURRENCY_ICON, CURRENCY_COUNTRY_ISO};
		
		if ( projection != null )
		{
			HashSet<String> requestedCol = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableCol = new HashSet<String>(Arrays.asList(column_list));
			
			// The check is exact string equality in a HashSet, so "CURRENCY_NAME" in upper case
			// fails where "currency_name" passes.
			if(!availableCol.containsAll(requestedCol))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
