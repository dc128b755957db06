package com.welnelin.app.roamingscheduling;

import java.util.Calendar;

/**
 * A point in time split into its calendar parts in the device's time zone. The month is
 * zero-based, as in java.util.Calendar.
 */
public class CalendarDate {

    private final Calendar calendar = Calendar.getInstance();

    public CalendarDate(long millis) {
        calendar.setTimeInMillis(millis);
    }

    public CalendarDate(int year, int month, int day, int hour, int minute) {
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
    }

    public long toMillis() {
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
