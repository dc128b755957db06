/*
 * Declares the roamingrates columns reached through the ".external" authority and validates
 * projections against them; no schema is created in this class.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class RoamingRatesTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/roamingrates");
	
	public static final String RATES_COUNTRY_NAME = "countryName";
	public static final String RATES_COUNTRY_ISO = "countryIso";
	public static final String RATES_TYPE = "type";
	public static final String RATES_NORMAL = "normalRates";
	public static final String RATES_AJURA = "ajuraRates";
	public static final String COST_SAVED = "costSaved";
	
	public static void checkProjection(String[] projection)
	{
		// Seven names pass: _id plus the six constants, normalRates and ajuraRates among them.
		String[] columnName = {"_id", RATES_COUNTRY_NAME, RATES_COUNTRY_ISO, RATES_TYPE, RATES_NORMAL, RATES_AJURA, COST_SAVED};
		
		if(projection != null)
		{
			HashSet<String> requetedColumn = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumn = new HashSet<String>(Arrays.asList(columnName));
			
			// Matching is case sensitive: "countryIso" passes here, while the "countryISO"
			// spelling used by CountryListTable throws.
			if(!availableColumn.containsAll(requetedColumn))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
	
}
