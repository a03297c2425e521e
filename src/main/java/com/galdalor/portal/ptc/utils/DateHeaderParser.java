package com.galdalor.portal.ptc.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.web.savedrequest.FastHttpDateFormat;

/**
 * Helper object to parse standard date headers
 */
public class DateHeaderParser {

    private static final StrictLogger log = LoggerFactory.MP.logger(DateHeaderParser.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own array of formats instead of
     * sharing one set across threads.
     */
    private static final ThreadLocal<SimpleDateFormat[]> standardDateFormats = new ThreadLocal<SimpleDateFormat[]>() {
        @Override
        protected SimpleDateFormat[] initialValue() {
            // The formats are tried in array order by FastHttpDateFormat.parseDate, so the first
            // pattern takes precedence when a value could match more than one.
            return new SimpleDateFormat[]{
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
                    new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
                    new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US), };
        }
    };

    /**
     * Utility method to parse a date header in milliseconds UTC.
     * Normally returns the current time if the date header is
     * null, or -1 if it is empty or not set. If the date header is present
     * and is invalid, this will log a warning and return the current time.
     * @param dateHeader the date header to parse or null.
     * @return date in milliseconds UTC
     */
    public static long parseDateHeaderInMillisecondsOrCurrentTime(Header dateHeader) {
        // A missing header is not a parse error, so no warning is logged and the caller gets the
        // current time.
        if (dateHeader == null) {
            return currentTime();
        }
        try {
            // A header that is present but has an empty or null value falls through to here and
            // yields -1, not the current time.
            return parseDateHeaderInMilliseconds(dateHeader.getValue());
        } catch (IllegalArgumentException e) {
            // The guard avoids building the warning arguments when warnings are disabled.
            if (log.isWarnEnabled()) {
                log.warn(LogEvents.WARN.DATE_HEADER_ERROR, dateHeader);
            }
            return currentTime();
        }
    }

    private static long currentTime() {
        // Calendar.getInstance() in the default zone still gives epoch milliseconds, so the result
        // does not depend on the zone.
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Utility method to parse a date header in milliseconds UTC.
     * Will return the specified default time if the date header is invalid
     * or null, or -1 if its value is empty or not set. If the date header is present
     * and is invalid, this will log a warning and return the default time.
     * @param dateHeader the date header to parse or null.
     * @param defaultValue the default time to use when the date header is invalid
     * @return date in milliseconds UTC
     */
    public static long parseDateHeaderInMilliseconds(Header dateHeader, long defaultValue) {
        // The default is returned for a null header without a warning. A present header with an
        // empty value yields -1 instead.
        if (dateHeader == null) {
            return defaultValue;
        }
        try {
            return parseDateHeaderInMilliseconds(dateHeader.getValue());
        } catch (IllegalArgumentException e) {
            if (log.isWarnEnabled()) {
                log.warn(LogEvents.WARN.DATE_HEADER_ERROR, dateHeader);
            }
            return defaultValue;
        }
    }

    /**
     * Parses a date header into a long representing the milliseconds since
     * January 1, 1970 00:00:00.000 GMT.  This method will return -1L if the header value
     * is null or the empty string.  If the date is an invalid format an
     * IllegalArgumentException is thrown.
     *
     * @param dateHeaderValue Date header value
     * @return Date header in milliseconds
     */
    public static long parseDateHeaderInMilliseconds(String dateHeaderValue) {
        long dateInMilliseconds = -1;
        // Both null and "" leave the result at -1, so -1 is the only sentinel for "no value".
        if (dateHeaderValue != null && StringUtils.isNotEmpty(dateHeaderValue)) {
            try {
                dateInMilliseconds = FastHttpDateFormat.parseDate(
                        dateHeaderValue, standardDateFormats.get());
                if (dateInMilliseconds == -1) {
                    throw new IllegalArgumentException("date header [" + dateHeaderValue + "] is invalid");
                }
            } catch (Exception e) {
                // The original exception is not chained, so only the offending value reaches the
                // caller.
                throw new IllegalArgumentException("date header [" + dateHeaderValue + "] is invalid");
            }
        }
        return dateInMilliseconds;
    }
}
