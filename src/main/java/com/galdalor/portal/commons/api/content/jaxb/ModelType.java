package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for modelType complex type.
 *
 *
 *         <p>
 *
 *
 *         <pre>
 * &lt;complexType name="modelType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="types" type="{http://www.galdalor.com/content/model/1.0}types"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="namespace" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="prefix" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelType", propOrder = { "types" })
public class ModelType {

    // Unmarshalled as the "types" element in the model namespace, set by package-info.
    protected Types types;
    // namespace and prefix are required by the schema; JAXB does not enforce this unless a schema
    // is set on the marshaller or unmarshaller.
    @XmlAttribute(required = true)
    protected String namespace;
    @XmlAttribute(required = true)
    protected String prefix;

    /**
     * Gets the value of the types property.
     *
     */
    public Types getTypes() {
        return types;
    }

    /**
     * Sets the value of the types property.
     *
     */
    public void setTypes(Types value) {
        this.types = value;
    }

    /**
     * Gets the value of the namespace property.
     *
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the value of the namespace property.
     *
     */
    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Gets the value of the prefix property.
     *
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Sets the value of the prefix property.
     *
     */
    public void setPrefix(String value) {
        this.prefix = value;
    }

}
