/*
 * Creates recharge_history_table with ten columns describing each recharge order and validates
 * query projections against them; createTable logs before running its CREATE statement.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;

import java.util.Arrays;
import java.util.HashSet;

public class RechargeHistoryTable
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/recharge_history_table");
	
	public static final String MOBILE_NUMBER = "mobileNumber";
	public static final String MOBILE_COUNTRY_CODE = "countryCode";
	public static final String OPERATOR = "operator";
	public static final String OPERATOR_ID = "operatorID";
	public static final String ORDER_ID = "orderID";
	public static final String AMOUNT = "amount";
	public static final String DATE = "date";
	public static final String STATUS = "status";
	public static final String COST = "cost";
	
	public static void createTable(SQLiteDatabase database) 
	{
		// Logged before execSQL, so the entry appears even if the statement then fails.
		AppLog.logInfo(5, "TableRechargeHistory", "on create");
		// Every column except cost is required; amount is declared integer while cost is text, so
		// an insert without cost stores NULL there.
		String query = "create table recharge_history_table"
				+ "(_id integer primary key autoincrement, " 
				+ MOBILE_NUMBER + " text not null, "
				+ MOBILE_COUNTRY_CODE + " text not null, "
				+ OPERATOR + " text not null, "
				+ OPERATOR_ID + " text not null, "
				+ ORDER_ID + " text not null, "
				+ AMOUNT + " integer not null, "
				+ DATE + " text not null, "
				+ STATUS + " text not null, "
				+ COST + " text "
				+ ");";

		database.execSQL(query);
	}

	public static void checkProjection(String[] projection) 
	{

		// Lists all ten created columns, so any of them may be projected and any other name
		// throws.
		String[] available = { "_id", MOBILE_NUMBER, MOBILE_COUNTRY_CODE, OPERATOR, OPERATOR_ID, ORDER_ID, AMOUNT, DATE, STATUS, COST };

		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// For instance {"orderID","status"} passes and {"order_id"} throws.
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
