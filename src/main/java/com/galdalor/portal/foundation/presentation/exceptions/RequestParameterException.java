package com.galdalor.portal.foundation.presentation.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

/**
 * This is baseclass for all Request parameter validation errors.
 * 
 */
public class RequestParameterException extends FoundationRuntimeException {

    /**
     * The extra fields are transient, so after serialization they come back null.
     */
    private transient String parameterName;
    private transient String parameterValue;
    private transient String fieldName;
    private transient String messageKey;
    private transient Object[] messageData;

    private static final long serialVersionUID = -7144607436600524787L;

    /**
     * Constructs a new runtime exception with the specified detail message. The cause is not initialized, and may
     * subsequently be initialized by a call to {@link #initCause}.
     * 
     * @param message
     *            the detail message. The detail message is saved for later retrieval by the {@link #getMessage()}
     *            method.
     */
    public RequestParameterException(final String message) {
        super(message);
    }

    /**
     * Constructs a new runtime exception with the specified detail message and cause. Note that the detail message
     * associated with cause is not automatically incorporated into this runtime exception's detail message.
     * 
     * @param message
     *            the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param exception
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is
     *            permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public RequestParameterException(final String message, final Throwable exception) {
        super(message, exception);
    }

    /**
     * Only the builder path sets the extra fields; with the public constructors they stay null.
     */
    private RequestParameterException(final Builder aBuilder) {
        super(aBuilder.message, aBuilder.cause);
        this.parameterName = aBuilder.parameterName;
        this.parameterValue = aBuilder.parameterValue;
        this.fieldName = aBuilder.fieldName;
        this.messageKey = aBuilder.messageKey;
        this.messageData = aBuilder.messageData;
    }

    /**
     * Very simple Builder.
     * 
     */
    public static class Builder {

        private String message;
        private String parameterName;
        private String parameterValue;
        private String fieldName;
        private String messageKey;
        private Object[] messageData;
        private Throwable cause;

        /**
         * Sets parameterName.
         * 
         * @param aParameterName
         *            parameter name to be set.
         * @return modified builder.
         */
        public Builder setParameterName(final String aParameterName) {
            this.parameterName = aParameterName;
            return this;
        }

        /**
         * Sets parameterValue.
         * 
         * @param aParameterValue
         *            parameter value to be set.
         * @return modified builder.
         */
        public Builder setParameterValue(final String aParameterValue) {
            this.parameterValue = aParameterValue;
            return this;
        }

        /**
         * Sets message.
         * 
         * @param aMessage
         *            message to be set.
         * @return modified builder.
         */
        public Builder setMessage(final String aMessage) {
            this.message = aMessage;
            return this;
        }

        /**
         * Sets fieldName.
         * 
         * @param aFieldName
         *            fieldName to be set.
         * @return modified builder.
         */
        public Builder setFieldName(final String aFieldName) {
            this.fieldName = aFieldName;
            return this;
        }

        /**
         * Sets messageKey.
         * 
         * @param aMessageKey
         *            messageKey to be set.
         * @return modified builder.
         */
        public Builder setMessageKey(final String aMessageKey) {
            this.messageKey = aMessageKey;
            return this;
        }

        /**
         * Sets messageData.
         * 
         * @param aMessageData
         *            messageData to be set.
         * @return modified builder.
         */
        public Builder setMessageData(final Object[] aMessageData) {
            // Copies the array so later changes by the caller do not reach the exception. A null
            // argument throws NullPointerException.
            this.messageData = new Object[aMessageData.length];
            System.arraycopy(aMessageData, 0, this.messageData, 0, aMessageData.length);
            return this;
        }

        /**
         * Sets cause.
         * 
         * @param aCause
         *            cause to be set.
         * @return modified builder.
         */
        public Builder setCause(final Throwable aCause) {
            this.cause = aCause;
            return this;
        }

        /**
         * Creates new RequestParameterException object.
         * 
         * @return RequestParameterException object.
         */
        public RequestParameterException build() {
            // Every field is optional; any field not set is null in the exception.
            return new RequestParameterException(this);
        }
    }

    /**
     * Returns parameter name.
     * 
     * @return parameter name.
     */
    public String getParameterName() {
        return parameterName;
    }

    /**
     * Returns parameter value.
     * 
     * @return parameter value.
     */
    public String getParameterValue() {
        return parameterValue;
    }

    /**
     * Returns field name.
     * 
     * @return field name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns message key.
     * 
     * @return message key
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Returns message data.
     * 
     * @return message data.
     */
    public Object[] getMessageData() {
        // Returns a copy so callers cannot change the stored array. This returns null
        // when message data was never set, which includes every instance
        // built with the public constructors.
        if (messageData == null) {
            return null;
        }
        final Object[] messageDataCopy = new Object[messageData.length];
        System.arraycopy(messageData, 0, messageDataCopy, 0, messageData.length);
        return messageDataCopy;
    }
}
