/*
 * JAXB-mapped reference to one content object, with its CMIS path and object ID read and written
 * straight from the fields as XML attributes.
 */
package com.galdalor.portal.foundation.integration.resource.content.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ContentReference {
    @XmlAttribute
    private String cmisPath;

    @XmlAttribute
    private String objectId;

    public ContentReference() {
    }

    /**
     * Rejects a null path or ID with a NullPointerException. The no-arg constructor exists for
     * JAXB and leaves both fields null.
     */
    public ContentReference(String cmisPath, String objectId) {
        Objects.requireNonNull(cmisPath);
        Objects.requireNonNull(objectId);
        this.cmisPath = cmisPath;
        this.objectId = objectId;
    }

    public String getCmisPath() {
        return this.cmisPath;
    }

    public String getObjectId() {
        return this.objectId;
    }
}
