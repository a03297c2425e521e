package com.galdalor.portal.commons.api.content.jaxb.object;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisProperty complex type: the attributes every property has, whatever its type.
 *
 * <pre>
 * &lt;complexType name="cmisProperty"&gt;
 *   &lt;attribute name="propertyDefinitionId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *   &lt;attribute name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisProperty")
@XmlSeeAlso({ CmisPropertyId.class, CmisPropertyString.class })
public class CmisProperty {

    // The @XmlSeeAlso above registers both subclasses with the JAXB context even when only this
    // base type is referenced. Both attributes are optional and read as null when absent.
    @XmlAttribute
    protected String propertyDefinitionId;
    @XmlAttribute
    protected String displayName;

    /**
     * Gets the value of the propertyDefinitionId property.
     */
    public String getPropertyDefinitionId() {
        return propertyDefinitionId;
    }

    /**
     * Gets the value of the displayName property.
     */
    public String getDisplayName() {
        return displayName;
    }
}
