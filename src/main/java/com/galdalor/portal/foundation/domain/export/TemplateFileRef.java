/*
 * An immutable JAXB-mapped pair of a reference string and a TemplateFileRefType, compared by value
 * in equals and hashCode.
 */
package com.galdalor.portal.foundation.domain.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateFileRef {

    @XmlElement(name = "reference")
    private final String reference;

    @XmlElement(name = "type")
    private final TemplateFileRefType type;

    /**
     * Leaves both fields null; an object built this way never equals another TemplateFileRef.
     */
    public TemplateFileRef() {
        this.reference = null;
        this.type = null;
    }

    public TemplateFileRef(String reference, TemplateFileRefType type) {
        this.reference = reference;
        this.type = type;
    }

    public String getReference() {
        return reference;
    }

    public TemplateFileRefType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        // The null checks apply to this object's fields only. The enum type is compared with ==
        // and the reference string with equals, so two refs match when both parts match.
        return other instanceof TemplateFileRef && reference != null && type != null && type == ((TemplateFileRef)other).type
        && reference.equals(((TemplateFileRef) other).reference);
    }

    @Override
    public int hashCode() {
        // Computes 31 * hash(reference) + hash(type), using 0 for a null part; equal refs have
        // equal non-null parts, so they always get the same hash.
        int result = reference != null ? reference.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
