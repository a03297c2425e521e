/*
 * Holds one message for a published item, with a level and a type, written to XML as level, type
 * and message elements, while the database id stays out of XML. Only the three-argument
 * constructor limits the message length.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents details of the processing of a context item.
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResultItemLog")
public class PublishResultItemLog {

    /**
     * Primitive, so an entry that has not been stored reports id 0 rather than null.
     */
    @XmlTransient private long publishResultItemLogId;
    @XmlElement(name="level") private PublishResultItemLogLevel level;
    @XmlElement(name="type") private PublishResultItemLogType type;
    @XmlElement(name="message") private String message;

    /**
     * Leaves every field unset. JAXB then fills the fields directly, so values read from XML skip
     * the length limit.
     */
    public PublishResultItemLog() {
    }

    public PublishResultItemLog(PublishResultItemLogLevel pLevel, PublishResultItemLogType pType, String pMessage) {
        level = pLevel;
        type = pType;
        // Max size
        if (pMessage.length() > 254) {
            // Keeps the first 254 characters: a 300-character message is cut to 254, while one of
            // exactly 254 stays whole. A null message throws NullPointerException.
            message = pMessage.substring(0, 254);
        } else {
            message = pMessage;
        }
    }

    public PublishResultItemLogLevel getLevel() {
        return level;
    }

    public PublishResultItemLogType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getPublishResultItemLogId() {
        return publishResultItemLogId;
    }

    public void setPublishResultItemLogId(long pPublishResultItemLogId) {
        publishResultItemLogId = pPublishResultItemLogId;
    }

    @Override
    public String toString() {
        return "PublishResultItemLog{" +
                "level=" + level +
                ", type=" + type +
                ", message='" + message + '\'' +
                '}';
    }
}
