/*
 * Declares the tpoperators columns behind the ".external" authority and validates projections
 * against them; no table is created here.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class TpOperatorTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/tpoperators");
	
	public static final String TP_OPERATOR_ID = "operatorID";
	public static final String TP_OPERATOR_NAME = "operatorName";
	public static final String TP_OPERATOR_COUNTRY_CODE = "countryCode";
	public static final String TP_TT_CODE = "ttCode";
	
	public static void checkProjection(String[] projection)
	{
		// Accepted names: _id, operatorID, operatorName, countryCode and ttCode; countryCode and
		// ttCode share their strings with TpCountriesTable.
		String[] column_list = new String[]{"_id", TP_OPERATOR_ID, TP_OPERATOR_NAME, TP_OPERATOR_COUNTRY_CODE, TP_TT_CODE};
		
		if ( projection != null )
		{
			HashSet<String> requestedCol = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableCol = new HashSet<String>(Arrays.asList(column_list));
			
			// {"operatorID","operatorName"} passes, while "operatorId" throws because matching is
			// case sensitive.
			if(!availableCol.containsAll(requestedCol))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
