/*
 * JAXB error payload, marshalled straight from its fields because access is field-level and there
 * are no setters. The two argument constructors fill separate fields: one sets only the free-text
 * message, and the other sets only the exception name and exception message, leaving the rest
 * null.
 */
package com.galdalor.portal.commons.api.content;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "errorMessage")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class ErrorMessage {
    private String message;
    private String exceptionName;
    private String exceptionMessage;

    public ErrorMessage() {
    };

    public ErrorMessage(String message) {
        this.message = message;
    }

    public ErrorMessage(String exceptionName, String exceptionMessage) {
        this.exceptionName = exceptionName;
        this.exceptionMessage = exceptionMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

}
