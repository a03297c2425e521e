package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for contextType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="contextType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="selectors" type="{}selectorsType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="icon" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contextType", propOrder = { "selectors" })
public class ContextType {

    // The schema requires this element, but nothing in this class enforces it; an instance built
    // through the no-argument constructor starts with selectors set to null.
    @XmlElement(required = true)
    protected SelectorsType selectors;
    // With field access, each attribute is read from and written to the XML attribute of the same
    // name. A null field is left out of the output entirely rather than written as an empty
    // string.
    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected String icon;
    @XmlAttribute
    protected String label;
    @XmlAttribute
    protected String description;

    /**
     * Gets the value of the selectors property.
     * 
     * @return possible object is {@link SelectorsType }
     * 
     */
    public SelectorsType getSelectors() {
        return selectors;
    }

    /**
     * Sets the value of the selectors property.
     * 
     * @param value
     *            allowed object is {@link SelectorsType }
     * 
     */
    public void setSelectors(final SelectorsType value) {
        this.selectors = value;
    }

    // Appends to the live list held by the current selectors object. If selectors has not been
    // set, or was set to null, this throws NullPointerException because the method does not create
    // the container on demand.
    public void addSelector(final SelectorType selector) {
        selectors.getSelector().add(selector);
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
     * Gets the value of the icon property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Sets the value of the icon property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIcon(final String value) {
        this.icon = value;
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
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(final String value) {
        this.description = value;
    }

}
