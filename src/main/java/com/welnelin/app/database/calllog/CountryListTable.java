/*
 * Names the columns of a countrylist source reached through the ".external" authority and checks
 * projections against them; no createTable is defined, so this class creates no schema.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class CountryListTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/countrylist");
	
	public static final String COUNTRY_DID_STATUS = "didStatus";
	public static final String COUNTRY_NAME = "countryName";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String COUNTRY_ISO = "countryISO";
	
	public static void checkProjection(String[] projection)
	{
		String[] columnName = {"_id", COUNTRY_NAME, COUNTRY_ISO, COUNTRY_CODE, COUNTRY_DID_STATUS};
		
		if(projection != null)
		{
			HashSet<String> requetedColumn = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumn = new HashSet<String>(Arrays.asList(columnName));
			
			// A projection such as {"countryName","countryISO"} passes; one naming "country"
			// throws, and a null projection is not checked.
			if(!availableColumn.containsAll(requetedColumn))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
