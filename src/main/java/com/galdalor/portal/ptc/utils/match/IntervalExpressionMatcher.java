/*
 * Parses a comma-separated expression such as "1, 5-10, 20-" once, in the constructor, into single
 * values and inclusive intervals, then answers matches queries against them. Tokens containing a
 * dash go to parseInterval, which fills an Interval through the lower and upper boundary parsers;
 * every other token must be a plain integer. A missing lower bound means 0 and a missing upper
 * bound means Integer.MAX_VALUE, so "-5" covers 0 to 5 rather than meaning minus five.
 */
package com.galdalor.portal.ptc.utils.match;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Class to work with intervals. All the methods of this class always accept only positive integers!!
 *
 * Both the interval's lower boundary and upper boundary are inclusive.
 */
public class IntervalExpressionMatcher {

    /**
     * Used as a regular expression by String.split and as plain text by StringUtils; neither
     * character is special in either use.
     */
    private static final String TOKEN_SPLITTER = ",";
    private static final String INTERVAL_SPLITTER = "-";

    /**
     * Filled only by the constructor; matches reads these lists and never changes them.
     */
    private final List<Interval> intervals = new ArrayList<Interval>();
    private final List<Integer> values = new ArrayList<Integer>();

    /**
     * Creates an IntervalExpressionMatcher based on a string expression
     * @param expression the expression
     */
    public IntervalExpressionMatcher(String expression) {
        parseExpression(expression);  
    }

    private void parseExpression(String expression) {
        // String.split drops trailing empty tokens, so "1,2," parses like "1,2", but an empty
        // token in the middle, or an empty expression, reaches Integer.valueOf and throws
        // NumberFormatException.
        String[] strings = expression.split(TOKEN_SPLITTER);

        for (String s : strings) {
            s = s.trim();
            if (StringUtils.contains(s, INTERVAL_SPLITTER)) {
                parseInterval(s);
            } else {
                Integer value = Integer.valueOf(s);
                values.add(value);
            }
        }
    }

    private void parseInterval(String stringInterval) {
        String[] strings = stringInterval.split(INTERVAL_SPLITTER);

        // Rejects tokens with two dashes, such as "1-2-3", which split into three parts.
        if (strings.length > 2) {
            throw new IllegalArgumentException("The ["+stringInterval+"] is not a valid interval.");
        }
        Interval interval = new Interval();
        parseLowerBoundary(stringInterval, interval);

        parseUpperBoundary(stringInterval, interval);

        // Bounds are inclusive, so "5-5" is accepted and matches only 5, while "10-3" is rejected.
        if (interval.getMinimum() > interval.getMaximum())  {
            throw new IllegalArgumentException("The ["+stringInterval+"] is not a valid interval. The first number must be bigger then the second number");
        }
        intervals.add(interval);
    }

    private void parseUpperBoundary(String stringInterval, Interval interval) {
        String upperBoundaryStr = StringUtils.substringAfter(stringInterval, INTERVAL_SPLITTER);
        upperBoundaryStr = upperBoundaryStr.trim();
        if (StringUtils.isNotEmpty(upperBoundaryStr)) {
            int upperBoundary = Integer.valueOf(upperBoundaryStr);
            interval.setMaximum(upperBoundary);
        }
    }

    private void parseLowerBoundary(String stringInterval, Interval interval) {
        String lowerBoundaryStr = StringUtils.substringBefore(stringInterval, INTERVAL_SPLITTER);
        lowerBoundaryStr = lowerBoundaryStr.trim();
        if (StringUtils.isNotEmpty(lowerBoundaryStr)) {
            int lowerBoundary = Integer.valueOf(lowerBoundaryStr);
            interval.setMinimum(lowerBoundary);
        }

    }

    /**
     * Is the specified number matching the expression?
     * @param number some number
     * @return returns true if the number is matching the expression.
     * @throws IllegalArgumentException if the specified number is negative
     */
    public boolean matches(int number) {
        if (number < 0) {
            throw new IllegalArgumentException("The interval matcher supports only positive numbers.");
        }
        // Single values are checked before intervals, but either hit gives true, so the order only
        // saves work. With "1, 5-10, 20-", 7 and 25 match while 2 and 15 do not.
        if (matchASingleValue(number)) {
            return true;
        } else if (matchAnInterval(number)) {
            return true;
        }
        return false;
    }

    private boolean matchAnInterval(int number) {
        for (Interval interval : intervals) {
            if (interval.isInInterval(number)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchASingleValue(int number) {
        for (Integer value : values) {
            // The Integer is unboxed here, so values compare numerically rather than by reference.
            if (value == number) {
                return true;
            }
        }
        return false;
    }
}
