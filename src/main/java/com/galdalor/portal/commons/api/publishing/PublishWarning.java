/*
 * Describes one problem found during publishing: an invalid action type, a relation type, the item
 * reference involved and an optional message. The enum-based constructors store the constant
 * names, so a warning built from enums equals one built from the same names as strings. Equality
 * compares all four fields, while the hash leaves out the message, so equal warnings still have
 * equal hashes.
 */
package com.galdalor.portal.commons.api.publishing;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "publishWarning")
public class PublishWarning implements Serializable {

    private static final long serialVersionUID = 1005680234L;

    @XmlElement(name = "relationType")
    private String relationType;

    @XmlElement(name = "invalidActionType")
    private String invalidActionType;

    @XmlElement(name = "message")
    private String message;

    @XmlElement(name = "invalidItemRef")
    private CommonItemRef invalidItemRef;

    public PublishWarning() {
    }

    // Leaves the message null; setMessage can add it later.
    public PublishWarning(String invalidActionType, String relationType, CommonItemRef invalidItemRef) {
        this.relationType = relationType;
        this.invalidActionType = invalidActionType;
        this.invalidItemRef = invalidItemRef;
    }

    public PublishWarning(String invalidActionType,
            String relationType,
            CommonItemRef invalidItemRef,
            String message) {
        this.relationType = relationType;
        this.invalidActionType = invalidActionType;
        this.invalidItemRef = invalidItemRef;
        this.message = message;
    }

    // Calls name() on both enums, so a null action or relation type throws NullPointerException
    // here, while the string constructors accept null.
    public PublishWarning(InvalidActionType invalidActionType,
            RelationType relationType,
            CommonItemRef invalidItemRef) {
        this.relationType = relationType.name();
        this.invalidActionType = invalidActionType.name();
        this.invalidItemRef = invalidItemRef;
    }

    public PublishWarning(InvalidActionType invalidActionType,
            RelationType relationType,
            CommonItemRef invalidItemRef,
            String message) {
        this.relationType = relationType.name();
        this.invalidActionType = invalidActionType.name();
        this.invalidItemRef = invalidItemRef;
        this.message = message;
    }

    public String getInvalidActionType() {
        return invalidActionType;
    }

    public CommonItemRef getInvalidItemRef() {
        return invalidItemRef;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // The exact class check means a subclass instance never equals a plain PublishWarning,
        // even with the same field values.
        if (obj.getClass() != getClass()) {
            return false;
        }
        PublishWarning that = (PublishWarning) obj;
        return new EqualsBuilder().append(getRelationType(), that.getRelationType())
                .append(getInvalidActionType(), that.getInvalidActionType())
                .append(getInvalidItemRef(), that.getInvalidItemRef())
                .append(getMessage(), that.getMessage())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Two warnings that differ only in message share a hash code but are not equal, which is
        // allowed. Because setMessage changes a field that is not hashed, changing the message
        // does not move a warning within a hash set; 17 and 37 are the builder's seed and
        // multiplier.
        return new HashCodeBuilder(17, 37).append(getRelationType())
                .append(getInvalidActionType())
                .append(getInvalidItemRef())
                .toHashCode();
    }
}
