/*
 * Outcome of one named validation: the item references found invalid, the content dependencies and
 * an error message, marshalled through property accessors with the annotations placed on the
 * setters. The dependency list starts null and is only created on the first
 * addItemContentDependency call, so getItemContentDependencies can return null.
 */
package com.galdalor.portal.commons.api.publishing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Validation result
 */
@XmlRootElement(name = "validationResult")
public class ValidationResult {
    private String validationName;
    private CommonItemRefs itemRefs;
    private String errorMessage;
    private List<ContentItemRef> itemContentDependencies = null;

    public CommonItemRefs getItemRefs() {
        return itemRefs;
    }

    @XmlElementWrapper
    public void setItemRefs(CommonItemRefs itemRefs) {
        this.itemRefs = itemRefs;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @XmlElement
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * True when either collection holds at least one entry. A null or empty collection counts as
     * nothing invalid, and the error message is never consulted.
     */
    public boolean hasInvalid() {
        return (itemRefs != null && !itemRefs.isEmpty())
                || (itemContentDependencies != null && !itemContentDependencies.isEmpty());
    }

    public String getValidationName() {
        return validationName;
    }

    @XmlElement
    public void setValidationName(String validationName) {
        this.validationName = validationName;
    }

    public List<ContentItemRef> getItemContentDependencies() {
        return itemContentDependencies;
    }

    @XmlElementWrapper(name = "contentDependencies")
    @XmlElement(name = "contentDependency")
    public void setItemContentDependencies(List<ContentItemRef> itemContentDependencies) {
        this.itemContentDependencies = itemContentDependencies;
    }

    /**
     * Creates the list on first use; if a list was supplied through the setter, the dependency is
     * appended to the caller's own list.
     */
    public void addItemContentDependency(ContentItemRef contentDependency) {
        if (itemContentDependencies == null) {
            itemContentDependencies = new ArrayList<ContentItemRef>();
        }
        itemContentDependencies.add(contentDependency);
    }
}
