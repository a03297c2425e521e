package com.galdalor.portal.foundation.domain.publishing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The Class PublishResultItemLog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResultItemLog")
public class PublishResultItemLog {

    /**
     * Level and type are serialized by their XmlEnumValue names, so renaming an enum constant
     * without its annotation value keeps the XML stable.
     */
    @XmlElement(name = "level")
    private PublishResultItemLogLevel level;

    @XmlElement(name = "type")
    private PublishResultItemLogType type;
    @XmlElement(name = "message")
    private String message;

    /**
     * No-argument constructor for JAXB unmarshalling, leaving all fields null.
     */
    public PublishResultItemLog() {
        super();
    }

    /**
     * Instantiates a new publish result item log.
     *
     * @param pLevel the level
     * @param pType the type
     * @param pMessage the message
     */
    public PublishResultItemLog(PublishResultItemLogLevel pLevel, PublishResultItemLogType pType, String pMessage) {
        this.level = pLevel;
        this.type = pType;
        this.message = pMessage;
    }

    /**
     * Gets the level.
     *
     * @return the level
     */
    public PublishResultItemLogLevel getLevel() {
        return level;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public PublishResultItemLogType getType() {
        return type;
    }

    /**
     * Gets the message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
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
