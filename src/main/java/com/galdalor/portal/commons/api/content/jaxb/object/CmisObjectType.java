package com.galdalor.portal.commons.api.content.jaxb.object;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisObjectType complex type: one object, given by its properties.
 *
 * <pre>
 * &lt;complexType name="cmisObjectType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="properties" type="cmisPropertiesType" minOccurs="0"/&gt;
 *     &lt;element name="bootStrap" minOccurs="0"&gt; (attribute resourcePath: the content of a bootstrapped document)
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisObjectType", propOrder = { "properties", "bootStrap" })
public class CmisObjectType {

    // Both elements are optional, so either field can be null after unmarshalling. Unlike the list
    // getters, these getters create no default.
    protected CmisPropertiesType properties;

    protected BootStrap bootStrap;

    /**
     * Gets the value of the properties property.
     */
    public CmisPropertiesType getProperties() {
        return properties;
    }

    /**
     * Gets the value of the bootStrap property.
     */
    public BootStrap getBootStrap() {
        return bootStrap;
    }

    /**
     * The classpath resource whose bytes become the content of the bootstrapped object.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BootStrap {

        /**
         * Bound from the resourcePath attribute of the bootStrap element. It is null when the
         * attribute is missing.
         */
        @XmlAttribute
        protected String resourcePath;

        public String getResourcePath() {
            return resourcePath;
        }
    }
}
