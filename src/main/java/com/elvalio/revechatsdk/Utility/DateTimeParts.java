/*
 * Splits a millisecond timestamp into calendar fields once, using the default time zone and
 * locale, and exposes them read-only.
 */
package com.elvalio.revechatsdk.Utility;

import java.util.Calendar;

public class DateTimeParts {

    private final long timeMillis;
    private final int year;
    private final int month;
    private final int dayOfMonth;
    private final int hourOfDay;
    private final int minute;

    public DateTimeParts(long timeMillis) {
        this.timeMillis = timeMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is 0 and December is 11. getMonth returns this
        // raw value.
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
