package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Type declarations for properties.
 *
 *
 *
 *         <p>
 *
 *
 *         <pre>
 * &lt;complexType name="property"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;all&gt;
 *         &lt;element name="choices" type="{http://www.galdalor.com/content/model/1.0}choices" minOccurs="0"/&gt;
 *         &lt;element name="defaultValue" minOccurs="0"&gt;
 *           &lt;complexType&gt;
 *             &lt;simpleContent&gt;
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;string"&gt;
 *               &lt;/extension&gt;
 *             &lt;/simpleContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/all&gt;
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="type" use="required" type="{http://www.galdalor.com/content/model/1.0}propertyType" /&gt;
 *       &lt;attribute name="required" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="multiValued" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *       &lt;attribute name="updatable" type="{http://www.galdalor.com/content/model/1.0}propertyUpdateOn" /&gt;
 *       &lt;attribute name="propertyDefinitionId" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="localName" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="displayName" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="queryName" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="queryable" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *       &lt;attribute name="orderable" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "property", propOrder = {

})
public class Property {

    // Both child elements come from an xs:all, which is why propOrder is empty and they may appear
    // in any order.
    protected Choices choices;
    protected Property.DefaultValue defaultValue;
    // id and type are required by the schema, but nothing is checked at unmarshal time unless
    // schema validation is on.
    @XmlAttribute(required = true)
    protected String id;
    @XmlAttribute(required = true)
    protected EnumPropertyType type;
    // Optional boolean attributes use primitive fields, so a missing attribute and an explicit
    // false cannot be told apart.
    @XmlAttribute
    protected boolean required;
    @XmlAttribute
    protected String description;
    @XmlAttribute
    protected boolean multiValued;
    // Stays null when the attribute is absent, since it is an object type.
    @XmlAttribute
    protected EnumPropertyUpdateOn updatable;
    @XmlAttribute
    protected String propertyDefinitionId;
    @XmlAttribute
    protected String localName;
    @XmlAttribute
    protected String displayName;
    @XmlAttribute
    protected String queryName;
    @XmlAttribute
    protected boolean queryable;
    @XmlAttribute
    protected boolean orderable;

    /**
     * Gets the value of the choices property.
     *
     */
    public Choices getChoices() {
        return choices;
    }

    /**
     * Sets the value of the choices property.
     *
     */
    public void setChoices(Choices value) {
        this.choices = value;
    }

    /**
     * Gets the value of the defaultValue property.
     *
     */
    public Property.DefaultValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     *
     */
    public void setDefaultValue(Property.DefaultValue value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the id property.
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the type property.
     *
     */
    public EnumPropertyType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     */
    public void setType(EnumPropertyType value) {
        this.type = value;
    }

    /**
     * Gets the value of the required property.
     *
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Sets the value of the required property.
     *
     */
    public void setRequired(boolean value) {
        this.required = value;
    }

    /**
     * Gets the value of the description property.
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the multiValued property.
     *
     */
    public boolean isMultiValued() {
        return multiValued;
    }

    /**
     * Sets the value of the multiValued property.
     *
     */
    public void setMultiValued(boolean value) {
        this.multiValued = value;
    }

    /**
     * Gets the value of the updatable property.
     *
     */
    public EnumPropertyUpdateOn getUpdatable() {
        return updatable;
    }

    /**
     * Sets the value of the updatable property.
     *
     */
    public void setUpdatable(EnumPropertyUpdateOn value) {
        this.updatable = value;
    }

    /**
     * Gets the value of the propertyDefinitionId property.
     *
     */
    public String getPropertyDefinitionId() {
        return propertyDefinitionId;
    }

    /**
     * Sets the value of the propertyDefinitionId property.
     *
     */
    public void setPropertyDefinitionId(String value) {
        this.propertyDefinitionId = value;
    }

    /**
     * Gets the value of the localName property.
     *
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Sets the value of the localName property.
     *
     */
    public void setLocalName(String value) {
        this.localName = value;
    }

    /**
     * Gets the value of the displayName property.
     *
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the queryName property.
     *
     */
    public String getQueryName() {
        return queryName;
    }

    /**
     * Sets the value of the queryName property.
     *
     */
    public void setQueryName(String value) {
        this.queryName = value;
    }

    /**
     * Gets the value of the queryable property.
     *
     */
    public boolean isQueryable() {
        return queryable;
    }

    /**
     * Sets the value of the queryable property.
     *
     */
    public void setQueryable(boolean value) {
        this.queryable = value;
    }

    /**
     * Gets the value of the orderable property.
     *
     */
    public boolean isOrderable() {
        return orderable;
    }

    /**
     * Sets the value of the orderable property.
     *
     */
    public void setOrderable(boolean value) {
        this.orderable = value;
    }

    /**
     * Java class for anonymous complex type.
     *
     * The following schema fragment specifies the expected content contained within this class.
     *
     * <p>
     *
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;simpleContent&gt;
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;string"&gt;
     *     &lt;/extension&gt;
     *   &lt;/simpleContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "value" })
    public static class DefaultValue {

        // The element's text content is mapped straight into this field, and an empty element
        // gives an empty string.
        @XmlValue
        protected String value;

        /**
         * Gets the value of the value property.
         *
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         */
        public void setValue(String value) {
            this.value = value;
        }

    }

}
