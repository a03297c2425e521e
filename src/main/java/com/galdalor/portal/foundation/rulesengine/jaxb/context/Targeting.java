package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="segments" type="{}segmentsType"/&gt;
 *         &lt;element name="contexts" type="{}contextsType"/&gt;
 *         &lt;element name="types" type="{}typesType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "segments", "contexts", "types" })
@XmlRootElement(name = "targeting")
public class Targeting {

    // All three elements are required, and propOrder fixes their output order as segments,
    // contexts, then types. Reordering the propOrder entries changes the marshalled document.
    @XmlElement(required = true)
    protected SegmentsType segments;
    @XmlElement(required = true)
    protected ContextsType contexts;
    // None of the required fields is initialised, so a freshly constructed Targeting marshals with
    // all three elements missing until the setters are called.
    @XmlElement(required = true)
    protected TypesType types;

    /**
     * Gets the value of the segments property.
     * 
     * @return possible object is {@link SegmentsType }
     * 
     */
    @Deprecated
    public SegmentsType getSegments() {
        return segments;
    }

    /**
     * Sets the value of the segments property.
     * 
     * @param value
     *            allowed object is {@link SegmentsType }
     * 
     */
    @Deprecated
    public void setSegments(final SegmentsType value) {
        this.segments = value;
    }

    /**
     * Gets the value of the contexts property.
     * 
     * @return possible object is {@link ContextsType }
     * 
     */
    public ContextsType getContexts() {
        return contexts;
    }

    /**
     * Sets the value of the contexts property.
     * 
     * @param value
     *            allowed object is {@link ContextsType }
     * 
     */
    public void setContexts(final ContextsType value) {
        this.contexts = value;
    }

    /**
     * Gets the value of the types property.
     * 
     * @return possible object is {@link TypesType }
     * 
     */
    public TypesType getTypes() {
        return types;
    }

    /**
     * Sets the value of the types property.
     * 
     * @param value
     *            allowed object is {@link TypesType }
     * 
     */
    public void setTypes(final TypesType value) {
        this.types = value;
    }

}
