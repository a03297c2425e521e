package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for valueType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="valueType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;simpleContent&gt;
 *         &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;anySimpleType"&gt;
 *           &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *           &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *           &lt;attribute name="lebel" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *         &lt;/extension&gt;
 *       &lt;/simpleContent&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valueType", propOrder = { "value" })
public class ValueType {

    // The element's text body maps to this field, while the other fields map to attributes. An
    // element with no text gives an empty string rather than null under standard JAXB handling.
    @XmlValue
    protected String value;
    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected String label;
    // lebel is a separate attribute from label and is bound on its own. Renaming either field
    // without setting an explicit name would change which XML attribute it reads.
    @XmlAttribute
    protected String lebel;

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setValue(final String value) {
        this.value = value;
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

    /**
     * Gets the value of the label property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLabel(final String value) {
        this.label = value;
    }

    /**
     * Gets the value of the lebel property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLebel() {
        return lebel;
    }

    /**
     * Sets the value of the lebel property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLebel(final String value) {
        this.lebel = value;
    }

}
