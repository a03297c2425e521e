/*
 * A body with a single message that JAXB writes from the field as a "message" element under an
 * "errorMessage" root.
 */
package com.galdalor.portal.foundation.domain.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of an error response of the portal's REST interface.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessage {

    @XmlElement(name = "message")
    private String message;

    /**
     * JAXB needs this constructor to unmarshal, and the message stays null until it is set.
     */
    public ErrorMessage() {
    }

    public ErrorMessage(final String pMessage) {
        this.message = pMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String pMessage) {
        this.message = pMessage;
    }
}
