package com.galdalor.portal.commons.api.content.jaxb.object;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisObjectType complex type: one object, given by its properties.
 *
 * <pre>
 * &lt;complexType name="cmisObjectType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="properties" type="cmisPropertiesType" minOccurs="0"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisObjectType", propOrder = { "properties" })
public class CmisObjectType {

    protected CmisPropertiesType properties;

    /**
     * Gets the value of the properties property.
     */
    public CmisPropertiesType getProperties() {
        return properties;
    }
}
