package com.galdalor.commons.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Helpers for dates written as simple dates (yyyyMMdd).
 */
public final class DateTimeUtils {

    private static final String SIMPLE_DATE_FORMAT = "yyyyMMdd";

    private DateTimeUtils() {
    }

    /**
     * The simple date of the day after the given one, e.g. "20231231" gives "20240101".
     *
     * @param simpleDate a date as yyyyMMdd
     * @return the next day as yyyyMMdd
     * @throws ParseException if the value is no valid simple date
     */
    public static String advanceByOneSimpleDateFormatString(String simpleDate) throws ParseException {
        // SimpleDateFormat is not thread-safe, so each call builds its own instead of sharing one.
        SimpleDateFormat format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        // Non-lenient parsing rejects impossible dates such as 20230230 instead of rolling them
        // into March.
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(simpleDate));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return format.format(calendar.getTime());
    }
}
