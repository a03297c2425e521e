/*
 * Serializable holder for one flag telling whether cached item data is static, read and written
 * through a single getter/setter pair.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

public class ItemCacheMetaData implements Serializable {

    @XmlTransient
    private boolean isStatic;

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean pStatic) {
        this.isStatic = pStatic;
    }
}
