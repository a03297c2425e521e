package com.galdalor.portal.foundation.commons.exceptions;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * The <code>JsonValidationException</code> class is an exception type which is thrown if the json are not consistent.
 * </p>
 */
public class JsonValidationException extends FoundationException {

    private static final long serialVersionUID = -383290946262822627L;
    /**
     * Starts as an empty list so the getter never returns null when no list or a null list is
     * passed.
     */
    private List<String> validationMessages = Collections.emptyList();

    /**
     * <p>
     * Creates a new validation exception.
     * </p>
     * 
     * @param message
     *            The exception message.
     * 
     * @param validationMessages
     *            validation message list.
     * @param throwable The exception cause.
     */
    public JsonValidationException(String message, List<String> validationMessages, Throwable throwable) {
        super(message, throwable);
        // A null argument leaves the empty default in place.
        if (validationMessages != null) {
            // The caller's list is stored by reference, so later changes to it show through the
            // getter.
            this.validationMessages = validationMessages;
        }
    }

    /**
     * <p>
     * Creates a new validation exception.
     * </p>
     * 
     * @param message
     *            The exception message.
     * @param validationMessages
     *            validation message list.
     */
    public JsonValidationException(String message, List<String> validationMessages) {
        super(message);
        if (validationMessages != null) {
            this.validationMessages = validationMessages;
        }
    }

    /**
     * <p>
     * Creates a new validation exception.
     * </p>
     * 
     * @param message
     *            The exception message.
     * @param throwable The exception cause.
     */
    public JsonValidationException(String message, Throwable throwable) {
        // This constructor leaves validationMessages as the empty list.
        super(message, throwable);
    }

    /**
     * @return the validationMessages
     */
    public List<String> getValidationMessages() {
        // Returns the stored list itself, not a copy.
        return this.validationMessages;
    }
}
