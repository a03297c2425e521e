package com.galdalor.portal.commons.api.content.jaxb.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisPropertiesType complex type: the properties of an object, each written as the element of
 * its property type.
 *
 * <pre>
 * &lt;complexType name="cmisPropertiesType"&gt;
 *   &lt;choice maxOccurs="unbounded" minOccurs="0"&gt;
 *     &lt;element name="propertyId" type="cmisPropertyId"/&gt;
 *     &lt;element name="propertyString" type="cmisPropertyString"/&gt;
 *   &lt;/choice&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisPropertiesType", propOrder = { "property" })
public class CmisPropertiesType {

    // The element name picks the class: propertyId gives CmisPropertyId and propertyString gives
    // CmisPropertyString. Both share one list in document order. Only these two classes can be
    // written back.
    @XmlElements({
        @XmlElement(name = "propertyId", type = CmisPropertyId.class),
        @XmlElement(name = "propertyString", type = CmisPropertyString.class) })
    protected List<CmisProperty> property;

    /**
     * Gets the live list of properties in document order; an absent list reads as empty.
     */
    public List<CmisProperty> getProperty() {
        // Created on first access, so callers can add to it directly.
        if (property == null) {
            property = new ArrayList<CmisProperty>();
        }
        return this.property;
    }
}
