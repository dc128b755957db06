/*
 * Opens the app's main SQLite database and, when the file is first created, builds the whole
 * schema by calling each table class's static createTable on the same handle. onUpgrade is empty,
 * so raising DATABASE_VERSION runs no migration; a schema change needs matching code there.
 */
package com.welnelin.app.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.AjuraFavouriteContactsTable;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.app.database.calllog.PaymentConfirmationTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.database.calllog.RechargeHistoryTable;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.database.calllog.SpeedDialTable;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.database.calllog.WeatherTable;

public class WelnelinDbHelper extends SQLiteOpenHelper {

	//database name
	private static final String DATABASE_NAME = "Welnelin.db";

	//version of database
	private static final int DATABASE_VERSION = 1 ;

	public WelnelinDbHelper(Context context) {
		// No cursor factory is passed, so queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase Db) {

		// Creates every table of the app database
		HistoryTable.createTable(Db);
		// SQLiteOpenHelper runs onCreate inside a transaction, so if any createTable call throws,
		// none of the tables are kept and creation is tried again on the next open.
		AjuraNumberTable.createTable(Db);
		RechargeHistoryTable.createTable(Db);
		CheckRatesTable.createTable(Db);
		VoiceMailsTable.createTable(Db);
		AjuraContactTable.createTable(Db);
		WeatherTable.createTable(Db);
		PaymentConfirmationTable.createTable(Db);
		SchedulingListTable.createTable(Db);
		ChatTable.createTable(Db);
		MobileOperatorTable.createTable(Db);
		AjuraFavouriteContactsTable.createTable(Db);
		SpeedDialTable.createTable(Db);
		PhoneBookTable.createTable(Db);
		ServiceVersionTable.createTable(Db);

	}

	

	/**
	 * Nothing is dropped or altered here, so a version bump keeps the existing tables exactly as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
}
