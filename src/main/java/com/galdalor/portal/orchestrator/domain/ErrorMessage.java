package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple class to store error messages and pass them to the client. Depending on the error type,
 * the client can decide how to handle this type of error.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessage {

    /**
     * Both fields are bound directly, so the getters and setters play no part in the XML.
     */
    @XmlElement(name = "message")
    private String message;

    @XmlElement(name = "type")
    private ErrorType errorType;

    /**
     * Needed for jaxb/xml
     */
    public ErrorMessage() {}

    /**
     * Constructor.
     * 
     * @param pMessage The error message.
     */
    public ErrorMessage(String pMessage) {
        message = pMessage;
    }

    /**
     * Constructor.
     * 
     * @param pMessage The error message.
     * @param pErrorType the type of the error.
     */
    public ErrorMessage(String pMessage, ErrorType pErrorType) {
        // The type lets the client choose how to handle the error; it is null with the
        // one-argument constructor.
        message = pMessage;
        errorType = pErrorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String pMessage) {
        this.message = pMessage;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(final ErrorType pErrorType) {
        this.errorType = pErrorType;
    }
}
