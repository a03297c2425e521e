package com.galdalor.portal.tools.importer;

/**
 * Exception representing wrong response code
 */
public class HttpResponseException extends RuntimeException {
    /**
     * Creates HttpResponseException
     * 
     * @param expected
     *            expected response code
     * @param actual
     *            actual response code
     */
    public HttpResponseException(final int expected, final int actual) {
        super(createMessage(expected, actual));
    }

    private static String createMessage(
            final int expected, final int actual) {
        // Actual code comes first in the message, e.g. (200, 404) gives "Incorrect response code:
        // 404, expected: 200".
        return String.format("Incorrect response code: %s, expected: %s, please check error message",
                actual, expected);
    }
}
