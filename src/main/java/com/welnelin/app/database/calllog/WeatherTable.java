/*
 * Creates weather_table, one row of text and integer weather fields per entry, and validates query
 * projections against the twelve named columns plus _id.
 */
package com.welnelin.app.database.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class WeatherTable {
	public static final Uri CONTENT_URI = Uri.parse("content://com.welnelin.app.contentprovider/weather_table");
	
	public static final String DATE = "date";
	public static final String DAY = "day";
	public static final String HUMIDITY = "humidity";
	public static final String ICON_ID = "iconId";
	public static final String LOCATION = "location";
	public static final String MAX_TEMP = "maxTemp";
	public static final String MIN_TEMP = "minTemp";
	public static final String SUNRISE = "sunrise";
	public static final String SUNSET = "sunset";
	public static final String TEMPERATURE = "temperature";
	public static final String WEATHER_CONDITION = "weatherCondition";
	public static final String WEATHER_DESCRIPTION = "weatherDescription";
	
	public static void createTable(SQLiteDatabase database)
	{
		// Builds fourteen columns: _id, twelve from the constants and a last integer column named
		// "typr" that has no constant; sunrise, sunset and iconId are integers, every other value
		// is text, and none is required.
		String command = "create table weather_table("
							+"_id integer primary key autoincrement,"
							+TEMPERATURE+" text,"
							+HUMIDITY+" text,"
							+ICON_ID+" integer,"
							+WEATHER_CONDITION+" text,"
							+WEATHER_DESCRIPTION+" text,"
							+DAY+" text,"
							+DATE+" text,"
							+MIN_TEMP+" text,"
							+MAX_TEMP+" text,"
							+LOCATION+" text,"
							+SUNRISE+" integer,"
							+SUNSET+" integer,"
							+"typr"+" integer"
							+");";
		
		database.execSQL(command);
	}
	
	public static void checkProjection(String[] projection)
	{
		// The list holds thirteen names and leaves out "typr", so a projection asking for that
		// column throws even though the table has it.
		String[] columnName = {"_id", DATE, DAY, HUMIDITY, ICON_ID, LOCATION, MAX_TEMP, MIN_TEMP, SUNRISE, SUNSET, TEMPERATURE, WEATHER_CONDITION, WEATHER_DESCRIPTION};
		
		if(projection != null)
		{
			HashSet<String> requetedColumn = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumn = new HashSet<String>(Arrays.asList(columnName));
			
			// For example {"maxTemp","minTemp"} passes and {"max_temp"} throws.
			if(!availableColumn.containsAll(requetedColumn))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
