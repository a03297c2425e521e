package com.galdalor.portal.ptc.utils.match;

/**
 * Simple class used to represent an interval. It contains two methods that can
 * set the lower and upper boundary of the Interval.
 *
 *
 * @see com.galdalor.portal.ptc.utils.match.IntervalExpressionMatcher
 */
class Interval {
    /**
     * The defaults make an unset lower boundary 0 and an unset upper boundary Integer.MAX_VALUE,
     * so "-5" means 0 to 5 and "3-" means 3 and up.
     */
    private int minimum = 0;
    private int maximum = Integer.MAX_VALUE;

    /**
     * get the lower boundary
     * @return the lower boundary
     */
    public int getMinimum() {
        return minimum;
    }

    /**
     * Sets the lower boundary
     * @param minimum  the lower boundary
     */
    public void setMinimum(int minimum) {
        if (minimum < 0)
            throw new IllegalArgumentException(
                    "This method accepts only positive numbers");
        this.minimum = minimum;
    }

    /**
     * get the upper boundary
     * @return the upper boundary
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * Sets the upper boundary
     * @param maximum  the upper boundary
     */
    public void setMaximum(int maximum) {
        // No check here, so a negative maximum is accepted; the caller rejects it later only
        // because it would be below the minimum.
        this.maximum = maximum;
    }

    /**
     * Returns true if the specified number is within the specified interval
     *
     * @param number some number
     * @return true if the specified number is within the specified interval, false otherwise
     * @throws IllegalArgumentException if the specified is a negative integer.
     */
    public boolean isInInterval(int number) {
        // Both boundaries are inclusive: with minimum 3 and maximum 5, the numbers 3, 4 and 5
        // match.
        if (number < 0)
            throw new IllegalArgumentException(
                    "This method accepts only positive numbers");
        return number >= minimum && number <= maximum;
    }
}
