/*
 * Holds one path string that JAXB reads and writes as the element's text; subclasses say whether
 * it names a folder.
 */
package com.galdalor.portal.commons.api.trade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * NONE binds only the annotated field, not the getters.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractPath {

    @XmlValue
    private String path;

    public AbstractPath() {
        path = "";
    }

    public AbstractPath(String pPath) {
        path = pPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String pPath) {
        path = pPath;
    }

    public abstract boolean isFolder();
}
