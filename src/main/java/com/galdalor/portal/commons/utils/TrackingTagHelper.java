package com.galdalor.portal.commons.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.targeting.LogEvents;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class TrackingTagHelper {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    public static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd");
        }
    };

    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(TrackingTagHelper.class);


    /**
     * Splits incoming string format (base64 encoded) into a map of tags
     *
     * @param trackingString string to split
     * @return map of tags
     */
    public static Map<String, String> splitCookieString(String trackingString) {
        // With no valid leading number, retention is 0, keeping only rows dated after this moment.
        int retentionDays = 0;
        final Map<String, String> cookieMap = new HashMap<String, String>();
        if (trackingString == null || StringUtils.isEmpty(trackingString)) {
            return cookieMap;
        }
        String cookieBase64 = "";
        try {
            cookieBase64 = new String(DatatypeConverter.parseBase64Binary(trackingString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(LogEvents.UNSUPPORTED_LOCALE, e.getMessage());
        }
        // Decoded format: "retention|||yyyyMMdd|tag|count||tag|count|||yyyyMMdd|...". E.g.
        // "30|||20240101|a|2||b|1" gives retention 30 and, if the date is kept, a=2, b=1.
        final String[] rows = cookieBase64.split("\\|\\|\\|");
        if (!StringUtils.isEmpty(rows[0]) && StringUtils.isNumeric(rows[0])) {
            retentionDays = Integer.parseInt(rows[0]);
        }
        for (int i = 1; i < rows.length; i++) {
            final String row = rows[i];
            try {
                // A row shorter than 8 characters throws here and is skipped via the catch,
                // leaving other rows intact.
                String tagVisitDate = row.substring(0, 8);
                if (retainTagData(tagVisitDate, retentionDays)) {
                    // Skips the 8-digit date plus the single "|" after it.
                    String restOfString = row.substring(9);
                    String[] hits = restOfString.split("\\|\\|");
                    for (String entry : hits) {
                        String[] tagCount = entry.split("\\|");
                        if (cookieMap.containsKey(tagCount[0])) {
                            String previousValue = cookieMap.get(tagCount[0]);
                            // The same tag on several kept days is summed, e.g. a|2 and a|3 yield
                            // "5".
                            int visit = Integer.parseInt(previousValue) + Integer.parseInt(tagCount[1]);
                            cookieMap.put(tagCount[0], "" + visit);

                        } else {
                            cookieMap.put(tagCount[0], tagCount[1]);
                        }
                    }
                }
            } catch (Exception e) { // NOSONAR
                // Any malformed row is logged and dropped without failing the whole cookie.
                LOGGER.warn(LogEvents.TRACKING_GENERIC_ERROR, e.getMessage());
            }
        }

        return cookieMap;
    }

    /**
     * Splits incoming string format (base64 encoded)
     * stores the data in a map with date as key and map of tags as its value
     *
     * @param trackingString the string to slice and dice
     * @return map of dates
     */
    public static Map<String, Map<String, String>> splitCookiebyDate(String trackingString) {
        int retentionDays = 0;
        final Map<String, Map<String, String>> cookieMap = new HashMap<String, Map<String, String>>();
        if (StringUtils.isEmpty(trackingString)) {
            return cookieMap;
        }
        String cookieBase64 = "";
        try {
            cookieBase64 = new String(DatatypeConverter.parseBase64Binary(trackingString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.info(e.getMessage());
        }
        final String[] rows = cookieBase64.split("\\|\\|\\|");
        if (!StringUtils.isEmpty(rows[0]) && StringUtils.isNumeric(rows[0])) {
            retentionDays = Integer.parseInt(rows[0]);
        }
        for (int i = 1; i < rows.length; i++) {
            final String row = rows[i];
            try {
                String tagVisitDate = row.substring(0, 8);
                if (retainTagData(tagVisitDate, retentionDays)) {
                    String restOfString = row.substring(9);
                    String[] hits = restOfString.split("\\|\\|");
                    Map<String, String> cookieMapPerDate = new HashMap<String, String>();
                    for (String entry : hits) {
                        String[] tagCount = entry.split("\\|");
                        // A duplicate tag within one day keeps the last count.
                        cookieMapPerDate.put(tagCount[0], tagCount[1]);
                    }
                    // Duplicate dates: the later row replaces the earlier one's map.
                    cookieMap.put(tagVisitDate, cookieMapPerDate);
                }
            } catch (Exception e) {
                LOGGER.info(e.getMessage());
            }
        }
        return cookieMap;
    }

    /**
     * Join map into tracking cookie format
     *
     * @param cookieMap map to join
     * @param retentionDays retention days for tracking tags
     * @return base64 encoded string in tracking tag format
     */
    public static String makeCookieString(final Map<String, Map<String, String>> cookieMap, int retentionDays) {
        String cookieString = "" + retentionDays;
        for (Map.Entry<String, Map<String, String>> cookieValue : cookieMap.entrySet()) {
            // Expired dates and empty day maps are dropped, so writing the cookie also prunes it.
            if (retainTagData(cookieValue.getKey(), retentionDays) && cookieValue.getValue().size() > 0) {
                cookieString = cookieString.concat("|||" + cookieValue.getKey() + "|"
                        + makeCookiePerDay(cookieValue.getValue()));
            }
        }
        try {
            cookieString = DatatypeConverter.printBase64Binary(cookieString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOGGER.info(e.getMessage());
        }
        return cookieString;
    }


    /**
     * Join the map into string format in tracking tag format
     *
     * @param cookieMap map to join
     * @return string in tracking tag format
     */
    private static String makeCookiePerDay(final Map<String, String> cookieMap) {
        String cookie = "";
        String delimiter = "";
        for (Map.Entry<String, String> cookieValue : cookieMap.entrySet()) {
            cookie = cookie.concat(delimiter + cookieValue.getKey() + "|" + cookieValue.getValue());
            // "||" goes between entries only, never before the first one.
            delimiter = "||";
        }
        return cookie;
    }


    /**
     * Return if tracking tag should be included in the output string
     * if it hasn't expired yet or not
     *
     * @param dateString tracking string to lookup
     * @param retention  retention days for tracking tag
     * @return true/false if the tracking tag should be kept in the output string or not
     */
    private static boolean retainTagData(final String dateString, final int retention) {
        Date date = null;
        try {
            date = dateFormat.get().parse(dateString);
        } catch (ParseException e) {
            LOGGER.info(dateString + "-" + e.getMessage());
            // An unparsable date counts as expired, so the row is discarded.
            return false;
        }
        Calendar currentCal = Calendar.getInstance();
        currentCal.add(Calendar.DATE, -1 * retention);

        // Strictly after "now minus retention days", including the current time of day, so a date
        // exactly at the cut-off is dropped.
        return date.after(currentCal.getTime());
    }

}
