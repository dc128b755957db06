/*
 * Declares the columns of a price list served under the ".external" authority and validates
 * projections against them; nothing here creates a table.
 */
package com.welnelin.app.database.calllog;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class PriceListTable 
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider.external/pricelist");
	
	public static final String PRICE_OPREATOR_ID = "operatorID";
	public static final String PRICE_DESTINATION_CURRENCY = "dCurrency";
	public static final String PRICE_DENOMINATION = "denomination";
	public static final String PRICE_SOURCE_CURRENCY = "sCurrency";
	public static final String PRICE = "price";

	public static void checkProjection(String[] projection)
	{
		// Six names are accepted: _id, operatorID, dCurrency, denomination, sCurrency and price.
		String[] columnName = {"_id", PRICE_OPREATOR_ID, PRICE_DESTINATION_CURRENCY, PRICE_DENOMINATION, PRICE_SOURCE_CURRENCY, PRICE};
		
		if(projection != null)
		{
			HashSet<String> requetedColumn = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumn = new HashSet<String>(Arrays.asList(columnName));
			
			// {"price","dCurrency"} passes; {"currency"} throws IllegalArgumentException; a null
			// projection skips the check.
			if(!availableColumn.containsAll(requetedColumn))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
