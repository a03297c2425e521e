package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for operatorsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="operatorsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="operator" type="{}operatorType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="default-id" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operatorsType", propOrder = { "operator" })
public class OperatorsType {

    // The schema has no minOccurs here, so it defaults to 1 and requires at least one operator.
    // The lazily created list can still be empty, and marshalling an empty list writes no operator
    // elements.
    protected List<OperatorType> operator;
    // The Java name differs from the XML name because a hyphen cannot appear in a field name. The
    // explicit name keeps the attribute spelled default-id in documents.
    @XmlAttribute(name = "default-id")
    protected String defaultId;

    /**
     * Gets the value of the operator property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the operator property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOperator().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OperatorType }
     * 
     * 
     */
    public List<OperatorType> getOperator() {
        if (operator == null) {
            operator = new ArrayList<OperatorType>();
        }
        return this.operator;
    }

    /**
     * Gets the value of the defaultId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDefaultId() {
        return defaultId;
    }

    /**
     * Sets the value of the defaultId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDefaultId(final String value) {
        this.defaultId = value;
    }

}
