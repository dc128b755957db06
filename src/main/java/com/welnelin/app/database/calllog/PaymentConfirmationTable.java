/*
 * Creates payment_confirmation_table, storing transaction id, amount, date and state as text; it
 * offers no Uri and no projection check.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;

public class PaymentConfirmationTable {
	
	public final static String TRANSACTION_ID = "transaction_id";
	public final static String AMOUNT = "transaction_amount";
	public final static String DATE = "transaction_date";
	public final static String TRANSACTION_STATE = "transaction_state";
	
	
	public static void createTable(SQLiteDatabase database) {
		// transaction_id is unique yet nullable, and SQLite lets several rows hold NULL there, so
		// only non-null ids are kept distinct.
		String query = "create table payment_confirmation_table(_id integer primary key autoincrement,"
				+ TRANSACTION_ID + " text unique,"
				+ AMOUNT + " text,"
				+ DATE + " text,"
				+ TRANSACTION_STATE + " text"
				+ ");";
		
		database.execSQL(query);
	}
	
}
