package com.galdalor.portal.foundation.presentation.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of a package import: a level and a message, marshalled as XML for the importer tool.
 */
@XmlRootElement(name = "importResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportResponse {

    /**
     * With FIELD access, JAXB marshals the private fields directly and ignores the getters and
     * setters; a field left null is left out of the XML.
     */
    private ImportResponseLevel level;

    private String message;

    public ImportResponseLevel getLevel() {
        return level;
    }

    public void setLevel(final ImportResponseLevel pLevel) {
        this.level = pLevel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String pMessage) {
        this.message = pMessage;
    }
}
