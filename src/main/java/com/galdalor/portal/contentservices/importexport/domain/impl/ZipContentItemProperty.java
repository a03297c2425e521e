package com.galdalor.portal.contentservices.importexport.domain.impl;

import com.galdalor.portal.contentservices.importexport.domain.ContentItemProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Zip content item property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ZipContentItemProperty implements ContentItemProperty {
    
    /**
     * Property identifier.
     */
    private String propertyId;
    
    /**
     * Property value.
     */
    private String value;
    
    /**
     * Property type.
     */
    private String propertyType;

    /**
     * Constructs a new instance.
     */
    public ZipContentItemProperty() {
    }

    /**
     * Constructs a new instance.
     *
     * @param propertyId the property identifier
     * @param value the property value
     * @param propertyType the property type
     */
    public ZipContentItemProperty(final String propertyId, final String value, final String propertyType) {
        // All values are stored as given. Null is allowed and prints as "null" in toString.
        this.propertyId = propertyId;
        this.value = value;
        this.propertyType = propertyType;
    }

    /**
     * {@inheritDoc}
     */
    public String getPropertyId() {
        return propertyId;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    public void overrideValue(final String newValue) {
        // Replaces the value in place, so every holder of this instance sees the change.
        this.value = newValue;
    }

    /**
     * {@inheritDoc}
     */
    public String getPropertyType() {
        return propertyType;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Gives output such as: propertyId='cmis:path', value='/a', propertyType='string'.
        final StringBuilder sb = new StringBuilder("propertyId='");
        sb.append(propertyId);
        sb.append('\'');
        sb.append(", value='");
        sb.append(value);
        sb.append('\'');
        sb.append(", propertyType='");
        sb.append(propertyType);
        sb.append('\'');
        return sb.toString();
    }

}
