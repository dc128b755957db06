/*
 * Stores weather in and loads it from the WeatherTable content provider, and formats values for
 * display. All rows share one table and are told apart by the "typr" column: 1 for the daily
 * record and 2 for forecast records. Each save first deletes the rows of its own type, so saves
 * replace rather than append. The load methods read the same columns back into WeatherInfo, and
 * the remaining helpers turn weekday abbreviations, Celsius strings and condition codes into
 * display text.
 */
package com.welnelin.app.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.WeatherTable;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherUtils {


	public static void saveDailyWeather(Context context, WeatherInfo weatherInfo) {
		// The delete runs first so only the latest daily save remains; it happens before
		// weatherInfo is read, so the old row is gone even if the insert never runs.
		clearDailyWeather(context);
		AppLog.logInfo(5, "WeatherUtils", "saveDailyWeather");
			ContentValues values = new ContentValues();
			values.put("date", weatherInfo.getLastUpdated());
			values.put("day", weatherInfo.getWeekday());
			values.put("humidity", weatherInfo.getHumidity());
			values.put("iconId", weatherInfo.getIcon());
			values.put("location", weatherInfo.getCityName());
			values.put("maxTemp", weatherInfo.getHighTemp());
			values.put("minTemp", weatherInfo.getLowTemp());
			// The "sunrise" and "sunset" columns hold getTimestamp and getUpdatedTimestamp; the
			// load methods map them back to setTimestamp and setUpdatedTimestamp.
			values.put("sunrise", weatherInfo.getTimestamp());
			values.put("sunset", weatherInfo.getUpdatedTimestamp());
			values.put("temperature", weatherInfo.getTempC());
			values.put("weatherCondition", weatherInfo.getCondition());
			values.put("weatherDescription", weatherInfo.getExtraInfo());
			// Type 1 marks the daily row; the clear and load methods select on it as the string
			// "1".
			values.put("typr", 1);

			context.getContentResolver().insert(WeatherTable.CONTENT_URI, values);
	}

	/**
	 * Replaces all forecast rows with one row per list item, inserted in list order and each
	 * tagged type 2. An empty list just clears the stored forecast.
	 */
	public static void saveForecastWeather(Context context, ArrayList<WeatherInfo> weatherForecastInfo) {
		// first, remove all the forecast weather from database
		clearForecastWeather(context);
		
		AppLog.logInfo(5, "WeatherUtils", "saveForcastWeather");
		for (int i = 0; i < weatherForecastInfo.size(); i++) {
			WeatherInfo weatherInfo = weatherForecastInfo.get(i);
			
			ContentValues values = new ContentValues();
			values.put("date", weatherInfo.getLastUpdated());
			values.put("day", weatherInfo.getWeekday());
			values.put("humidity", weatherInfo.getHumidity());
			values.put("iconId", weatherInfo.getIcon());
			values.put("location", weatherInfo.getCityName());
			values.put("maxTemp", weatherInfo.getHighTemp());
			values.put("minTemp", weatherInfo.getLowTemp());
			values.put("sunrise", weatherInfo.getTimestamp());
			values.put("sunset", weatherInfo.getUpdatedTimestamp());
			values.put("temperature", weatherInfo.getTempC());
			values.put("weatherCondition", weatherInfo.getCondition());
			values.put("weatherDescription", weatherInfo.getExtraInfo());
			values.put("typr", 2);

			context.getContentResolver().insert(WeatherTable.CONTENT_URI, values);
		}
	}

	/**
	 * Returns every type 2 row as a WeatherInfo. It returns null rather than an empty list when
	 * the query gives no cursor or no rows, so callers must check for null. No sort order is
	 * passed, so rows come back in whatever order the provider uses.
	 */
	public static ArrayList<WeatherInfo> loadForecastWeather(Context context) {
		AppLog.logInfo(5, "WeatherUtils", "getForcastWeather");
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = { "date", "day", "humidity", "iconId",
				"location", "maxTemp", "minTemp", "sunrise", "sunset",
				"temperature", "weatherCondition", "weatherDescription" };

		String selection = "typr=?";
		String[] selectionArgs = { "2" };
		Cursor cursor = contentResolver.query(WeatherTable.CONTENT_URI, projection, selection, selectionArgs, null);
		ArrayList<WeatherInfo> weatherList = null;
		if (cursor != null && cursor.getCount() != 0) {
			weatherList = new ArrayList<>();
			while (cursor.moveToNext()) {
				WeatherInfo weatherInfo =new WeatherInfo();
				// Columns are looked up by name, so the order of the projection array does not
				// matter here.
				String tempararture = cursor.getString(cursor.getColumnIndex("temperature"));
				AppLog.logInfo(5, "WeatherUtils", "temperature:" + tempararture);
				weatherInfo.setTempC(tempararture);
				
				String humidity = cursor.getString(cursor.getColumnIndex("humidity"));
				AppLog.logInfo(5, "WeatherUtils", "humidity:" + humidity);
				weatherInfo.setHumidity(humidity);
				
				String icon = cursor.getString(cursor.getColumnIndex("iconId"));
				AppLog.logInfo(5, "WeatherUtils", "iconId:" + icon);
				weatherInfo.setIcon(icon);
				
				String weatherCondition = cursor.getString(cursor.getColumnIndex("weatherCondition"));
				AppLog.logInfo(5, "WeatherUtils", "weatherCondition:" + weatherCondition);
				weatherInfo.setCondition(weatherCondition);
				
				String weatherDescription = cursor.getString(cursor.getColumnIndex("weatherDescription"));
				AppLog.logInfo(5, "WeatherUtils", "weatherDescription:" + weatherDescription);
				weatherInfo.setExtraInfo(weatherDescription);
				
				String day = cursor.getString(cursor.getColumnIndex("day"));
				AppLog.logInfo(5, "WeatherUtils", "day:" + day);
				weatherInfo.setWeekday(day);
				
				String date = cursor.getString(cursor.getColumnIndex("date"));
				AppLog.logInfo(5, "WeatherUtils", "date:" + date);
				weatherInfo.setLastUpdated(date);
				
				String lowTemperature = cursor.getString(cursor.getColumnIndex("minTemp"));
				AppLog.logInfo(5, "WeatherUtils", "minTemp:" + lowTemperature);
				weatherInfo.setLowTemp(lowTemperature);
				
				String highTemperature = cursor.getString(cursor.getColumnIndex("maxTemp"));
				AppLog.logInfo(5, "WeatherUtils", "maxTemp:" + highTemperature);
				weatherInfo.setHighTemp(highTemperature);
				
				String location = cursor.getString(cursor.getColumnIndex("location"));
				AppLog.logInfo(5, "WeatherUtils", "location:" + location);
				weatherInfo.setCityName(location);
				
				// The timestamps are read as longs, matching what the save methods wrote to these
				// columns.
				long sunRise = cursor.getLong(cursor.getColumnIndex("sunrise"));
				AppLog.logInfo(5, "WeatherUtils", "sunrise:" + sunRise);
				weatherInfo.setTimestamp(sunRise);
				
				long sunset = cursor.getLong(cursor.getColumnIndex("sunset"));
				AppLog.logInfo(5, "WeatherUtils", "sunset:" + sunset);
				weatherInfo.setUpdatedTimestamp(sunset);
				weatherList.add(weatherInfo);
			}

		}
		// The cursor is closed on both the empty and the filled path before the list is returned.
		if (cursor != null) {
			cursor.close();
		}
		return weatherList;
	}

	/**
	 * Reads only the first type 1 row, or returns null when none exists. After saveDailyWeather
	 * has run, its delete-then-insert leaves exactly that one row to read.
	 */
	public static WeatherInfo loadDailyWeather(Context context) {
		AppLog.logInfo(5, "WeatherUtils", "getDailyWeather");
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = { "date", "day", "humidity", "iconId",
				"location", "maxTemp", "minTemp", "sunrise", "sunset",
				"temperature", "weatherCondition", "weatherDescription" };

		String selection = "typr=?";
		String[] selectionArgs = { "1" };
		Cursor cursor = contentResolver.query(WeatherTable.CONTENT_URI, projection, selection, selectionArgs, null);
		WeatherInfo weatherInfo = null;
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				weatherInfo = new WeatherInfo();
				String tempararture = cursor.getString(cursor.getColumnIndex("temperature"));
				AppLog.logInfo(5, "WeatherUtils", "temperature:" + tempararture);
				weatherInfo.setTempC(tempararture);
				
				String humidity = cursor.getString(cursor.getColumnIndex("humidity"));
				AppLog.logInfo(5, "WeatherUtils", "humidity:" + humidity);
				weatherInfo.setHumidity(humidity);
				
				String icon = cursor.getString(cursor.getColumnIndex("iconId"));
				AppLog.logInfo(5, "WeatherUtils", "iconId:" + icon);
				weatherInfo.setIcon(icon);
				
				String weatherCondition = cursor.getString(cursor.getColumnIndex("weatherCondition"));
				AppLog.logInfo(5, "WeatherUtils", "weatherCondition:" + weatherCondition);
				weatherInfo.setCondition(weatherCondition);
				
				String weatherDescription = cursor.getString(cursor.getColumnIndex("weatherDescription"));
				AppLog.logInfo(5, "WeatherUtils", "weatherDescription:" + weatherDescription);
				weatherInfo.setExtraInfo(weatherDescription);
				
				String day = cursor.getString(cursor.getColumnIndex("day"));
				AppLog.logInfo(5, "WeatherUtils", "day:" + day);
				weatherInfo.setWeekday(day);
				
				String date = cursor.getString(cursor.getColumnIndex("date"));
				AppLog.logInfo(5, "WeatherUtils", "date:" + date);
				weatherInfo.setLastUpdated(date);
				
				String lowTemperature = cursor.getString(cursor.getColumnIndex("minTemp"));
				AppLog.logInfo(5, "WeatherUtils", "minTemp:" + lowTemperature);
				weatherInfo.setLowTemp(lowTemperature);
				
				String highTemperature = cursor.getString(cursor.getColumnIndex("maxTemp"));
				AppLog.logInfo(5, "WeatherUtils", "maxTemp:" + highTemperature);
				weatherInfo.setHighTemp(highTemperature);
				
				String location = cursor.getString(cursor.getColumnIndex("location"));
				AppLog.logInfo(5, "WeatherUtils", "location:" + location);
				weatherInfo.setCityName(location);
				
				long sunRise = cursor.getLong(cursor.getColumnIndex("sunrise"));
				AppLog.logInfo(5, "WeatherUtils", "sunrise:" + sunRise);
				weatherInfo.setTimestamp(sunRise);
				
				long sunset = cursor.getLong(cursor.getColumnIndex("sunset"));
				AppLog.logInfo(5, "WeatherUtils", "sunset:" + sunset);
				weatherInfo.setUpdatedTimestamp(sunset);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return weatherInfo;

	}

	/**
	 * Deletes only type 1 rows and leaves the forecast untouched; clearForecastWeather does the
	 * same for type 2.
	 */
	public static void clearDailyWeather(Context context) {
		AppLog.logDebug(5, "WeatherUtils", "deleteDailyWeather");
		// delete the previously saved daily weather
		String selectionClause = "typr=?";
		String[] selectionArgs = { "1" };

		context.getContentResolver().delete(WeatherTable.CONTENT_URI, selectionClause, selectionArgs);

	}

	public static void clearForecastWeather(Context context) {
		AppLog.logDebug(5, "WeatherUtils", "deleteForcastWeather");
		// delete the previously saved forecast weather
		String selectionClause = "typr=?";
		String[] selectionArgs = { "2" };

		context.getContentResolver().delete(WeatherTable.CONTENT_URI, selectionClause, selectionArgs);
	}

	/**
	 * Maps a three-letter English weekday in any letter case, such as "tue" or "TUE", to its
	 * localized string resource. Anything else, like "Tuesday", returns null, and a null day
	 * throws NullPointerException. The checks are independent, but at most one can match because
	 * the abbreviations differ.
	 */
	public static String localizeDay(Context context, String day) {
		String localizedDay = null;
		if (day.equalsIgnoreCase("Mon")) {
			localizedDay = context.getString(R.string.day_mon);
		}
		if (day.equalsIgnoreCase("Tue")) {
			localizedDay = context.getString(R.string.day_tue);
		}
		if (day.equalsIgnoreCase("Wed")) {
			localizedDay = context.getString(R.string.day_wed);
		}
		if (day.equalsIgnoreCase("Thu")) {
			localizedDay = context.getString(R.string.day_thu);
		}
		if (day.equalsIgnoreCase("Fri")) {
			localizedDay = context.getString(R.string.day_fri);
		}
		if (day.equalsIgnoreCase("Sat")) {
			localizedDay = context.getString(R.string.day_sat);
		}
		if (day.equalsIgnoreCase("Sun")) {
			localizedDay = context.getString(R.string.day_sun);
		}

		return localizedDay;
	}

	/**
	 * Parses a Celsius string, converts it with F = C × 9/5 + 32 and formats the result with no
	 * fraction digits. For example, "21.5" gives 70.7, shown as "71", and "-40" stays "-40". A
	 * non-numeric string throws NumberFormatException, and null throws NullPointerException.
	 */
	public static String toFahrenheitString(String tempC) {
		float centiTemp = Float.parseFloat(tempC);
		centiTemp = centiTemp * 9f / 5f + 32f;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);
		return df.format(centiTemp);
	}

	/**
	 * Tests substrings of the condition code in order and returns the localized text of the first
	 * match. Order matters because some codes contain others: "chancetstorms" must be tested
	 * before "tstorms", and "partlycloudy" before "cloudy". For example, "nt_partlycloudy" gives
	 * weather_partialy_cloudy, and "chancerain" reaches the rain check and gives weather_rainy.
	 */
	public static String describeCondition(Context context, String icon) {
		String weatherString = null;
		if (icon == null || icon.equals("")) {
			return weatherString;
		}
		AppLog.logDebug(5, "WeatherUtils", "icon:" + icon);
		// "hazy" and "fog" both map to weather_foggy.
		if (icon.contains("chancetstorms"))
			weatherString = context.getString(R.string.weather_chancetstorms);
		else if (icon.contains("tstorms") || icon.contains("thunder"))
			weatherString = context.getString(R.string.weather_thunder);
		else if (icon.contains("drizzle"))
			weatherString = context.getString(R.string.weather_drizzle);
		else if (icon.contains("hazy"))
			weatherString = context.getString(R.string.weather_foggy);
		else if (icon.contains("fog"))
			weatherString = context.getString(R.string.weather_foggy);
		else if (icon.contains("heavy fog"))
			weatherString = context.getString(R.string.weather_foggy);
		else if (icon.contains("shallow fog"))
			weatherString = context.getString(R.string.weather_foggy);
		else if (icon.contains("partlycloudy"))
			weatherString = context.getString(R.string.weather_partialy_cloudy);
		else if (icon.contains("mostlycloudy") || icon.contains("cloudy"))
			weatherString = context.getString(R.string.weather_cloudy);
		else if (icon.contains("snowy") || icon.contains("snow"))
			weatherString = context.getString(R.string.weather_snowy);
		else if (icon.contains("chancerain") || icon.contains("rainy") || icon.contains("rain"))
			weatherString = context.getString(R.string.weather_rainy);
		else if (icon.contains("clear"))
			weatherString = context.getString(R.string.weather_sunny);
		// Null, empty or unmatched codes return null; for example, "sunny" contains none of the
		// tested substrings.
		return weatherString;
	}
}
