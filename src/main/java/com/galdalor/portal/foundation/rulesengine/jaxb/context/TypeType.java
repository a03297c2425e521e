package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for typeType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="typeType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="operators" type="{}operatorsType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typeType", propOrder = { "operators" })
public class TypeType {

    // Required by the schema but null on construction. Callers reading parsed input still need a
    // null check, because unmarshalling does not enforce required elements unless schema
    // validation is switched on.
    @XmlElement(required = true)
    protected OperatorsType operators;
    @XmlAttribute
    protected String id;

    /**
     * Gets the value of the operators property.
     * 
     * @return possible object is {@link OperatorsType }
     * 
     */
    public OperatorsType getOperators() {
        return operators;
    }

    /**
     * Sets the value of the operators property.
     * 
     * @param value
     *            allowed object is {@link OperatorsType }
     * 
     */
    public void setOperators(final OperatorsType value) {
        this.operators = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setId(final String value) {
        this.id = value;
    }

}
