package com.galdalor.portal.foundation.commons.exceptions;

/**
 * <p>
 * A data exception that provides back both key and parameters to be used for
 * retrieving message text.
 * </p>
 * 
 */
public class MessageBundledFoundationDataException extends FoundationDataException {

    /**
     * Kept apart from the message so callers can look up localized text by key.
     */
    private final String bundleKey;
    /**
     * The caller's array is stored without copying, while the getter returns a copy.
     */
    private final Object[] bundleParameters;

    /**
     * <p>
     * Creates a new message bundled exception.
     * </p>
     * 
     * @param pBundleKey
     *            The bundle key.
     * @param pBundleParameters
     *            The bundle parameters.
     */
    public MessageBundledFoundationDataException(String pBundleKey, Object... pBundleParameters) {
        // The message embeds key and parameters, for example key "err.len" with 5 gives "err.len,
        // parameters:{5}". The helper is static because it must run before super returns.
        super(pBundleKey + ", parameters:{" + parametersToString(pBundleParameters) + "}");
        bundleKey = pBundleKey;
        // Can be null if a caller passes null explicitly for the varargs.
        bundleParameters = pBundleParameters;
    }

    /**
     * <p>
     * Creates a new message bundled exception.
     * </p>
     * 
     * @param pCause
     *            The exception cause.
     * @param pBundleKey
     *            The bundle key.
     * @param pBundleParameters
     *            The bundle parameters.
     */
    public MessageBundledFoundationDataException(Throwable pCause, String pBundleKey, Object... pBundleParameters) {
        super(pBundleKey + ", parameters:{" + parametersToString(pBundleParameters) + "}", pCause);
        bundleKey = pBundleKey;
        bundleParameters = pBundleParameters;
    }

    /**
     * <p>
     * Get the bundle key.
     * </p>
     * 
     * @return The bundle key.
     */
    public String getBundleKey() {
        return bundleKey;
    }

    /**
     * <p>
     * Get the bundle parameters.
     * </p>
     * 
     * @return The bundle parameters.
     */
    public Object[] getBundleParameters() {
        // Returns a copy so callers cannot change the stored parameters. This throws
        // NullPointerException when the stored array is null.
        Object[] bundleParametersCopy = new Object[bundleParameters.length];
        System.arraycopy(bundleParameters, 0, bundleParametersCopy, 0, bundleParameters.length);
        return bundleParametersCopy;
    }

    /**
     * Helper method that translates passed bundle parameters to String.
     * 
     * @param pParameters The bundle parameters.
     * @return String representation.
     */
    private static String parametersToString(Object[] pParameters) {
        String parametersString;
        // Null or empty input gives an empty string rather than "null".
        if (pParameters == null || pParameters.length == 0) {
            parametersString = "";
        } else {
            StringBuilder buffer = new StringBuilder();
            for (Object parameter : pParameters) {
                // Each value is prefixed with ", "; null elements print as "null".
                buffer.append(", ").append(parameter);
            }
            // Drops the leading ", ", so {1, "a"} becomes "1, a".
            parametersString = buffer.substring(2);
        }
        return parametersString;
    }
}
