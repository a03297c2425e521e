package com.galdalor.portal.commons.api.content.jaxb;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every field is bound directly and propOrder is empty, so child elements may come in any order
 * when unmarshalled.
 */
@SuppressWarnings("all")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typeDefinitionType", propOrder = {})
public class TypeDefinitionType {

    // id and baseId are marked required, which a schema generated from this class enforces; plain
    // unmarshalling does not reject a document that omits them.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected BaseTypeId baseId;
    protected String localName;
    protected String displayName;
    protected String queryName;
    protected String description;
    protected String parentId;
    // The flags are Boolean, not boolean, so null means the element was absent, which differs from
    // false.
    protected Boolean creatable;
    protected Boolean fileable;
    protected Boolean queryable;
    protected Boolean versionable;
    protected Boolean fulltextIndexed;
    // The default applies only when the element is present but empty; if it is absent the field
    // stays null, so callers must handle null.
    @XmlElement(defaultValue = "true")
    protected Boolean includedInSupertypeQuery;
    protected Boolean controllablePolicy;
    protected Boolean controllableACL;
    // Same rule as above: an absent contentStreamAllowed element leaves the field null rather than
    // the default.
    @XmlElement(defaultValue = "allowed")
    protected EnumContentStreamAllowed contentStreamAllowed;
    protected Properties properties;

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
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the baseId property.
     *
     * @return possible object is {@link BaseTypeId }
     *         
     */
    public BaseTypeId getBaseId() {
        return baseId;
    }

    /**
     * Sets the value of the baseId property.
     *
     * @param value
     *            allowed object is {@link BaseTypeId }
     *            
     */
    public void setBaseId(BaseTypeId value) {
        this.baseId = value;
    }

    /**
     * Gets the value of the localName property.
     *
     * @return possible object is {@link String }
     *         
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Sets the value of the localName property.
     *
     * @param value
     *            allowed object is {@link String }
     *            
     */
    public void setLocalName(String value) {
        this.localName = value;
    }

    /**
     * Gets the value of the displayName property.
     *
     * @return possible object is {@link String }
     *         
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value
     *            allowed object is {@link String }
     *            
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the queryName property.
     *
     * @return possible object is {@link String }
     *         
     */
    public String getQueryName() {
        return queryName;
    }

    /**
     * Sets the value of the queryName property.
     *
     * @param value
     *            allowed object is {@link String }
     *            
     */
    public void setQueryName(String value) {
        this.queryName = value;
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
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the parentId property.
     *
     * @return possible object is {@link String }
     *         
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     *
     * @param value
     *            allowed object is {@link String }
     *            
     */
    public void setParentId(String value) {
        this.parentId = value;
    }

    /**
     * Gets the value of the creatable property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isCreatable() {
        // May return null; unboxing the result straight into a boolean throws when the element was
        // absent.
        return creatable;
    }

    /**
     * Sets the value of the creatable property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setCreatable(Boolean value) {
        this.creatable = value;
    }

    /**
     * Gets the value of the fileable property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isFileable() {
        return fileable;
    }

    /**
     * Sets the value of the fileable property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setFileable(Boolean value) {
        this.fileable = value;
    }

    /**
     * Gets the value of the queryable property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isQueryable() {
        return queryable;
    }

    /**
     * Sets the value of the queryable property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setQueryable(Boolean value) {
        this.queryable = value;
    }

    /**
     * Gets the value of the versionable property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isVersionable() {
        return versionable;
    }

    /**
     * Sets the value of the versionable property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setVersionable(Boolean value) {
        this.versionable = value;
    }

    /**
     * Gets the value of the fulltextIndexed property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isFulltextIndexed() {
        return fulltextIndexed;
    }

    /**
     * Sets the value of the fulltextIndexed property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setFulltextIndexed(Boolean value) {
        this.fulltextIndexed = value;
    }

    /**
     * Gets the value of the includedInSupertypeQuery property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isIncludedInSupertypeQuery() {
        return includedInSupertypeQuery;
    }

    /**
     * Sets the value of the includedInSupertypeQuery property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setIncludedInSupertypeQuery(Boolean value) {
        this.includedInSupertypeQuery = value;
    }

    /**
     * Gets the value of the controllablePolicy property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isControllablePolicy() {
        return controllablePolicy;
    }

    /**
     * Sets the value of the controllablePolicy property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setControllablePolicy(Boolean value) {
        this.controllablePolicy = value;
    }

    /**
     * Gets the value of the controllableACL property.
     *
     * @return possible object is {@link Boolean }
     *         
     */
    public Boolean isControllableACL() {
        return controllableACL;
    }

    /**
     * Sets the value of the controllableACL property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *            
     */
    public void setControllableACL(Boolean value) {
        this.controllableACL = value;
    }

    /**
     * Gets the value of the contentStreamAllowed property.
     *
     * @return possible object is {@link EnumContentStreamAllowed }
     *         
     */
    public EnumContentStreamAllowed getContentStreamAllowed() {
        return contentStreamAllowed;
    }

    /**
     * Sets the value of the contentStreamAllowed property.
     *
     * @param value
     *            allowed object is {@link EnumContentStreamAllowed }
     *            
     */
    public void setContentStreamAllowed(EnumContentStreamAllowed value) {
        this.contentStreamAllowed = value;
    }

    /**
     * Gets the value of the properties property.
     *
     * @return possible object is {@link Properties }
     *         
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     *
     * @param value
     *            allowed object is {@link Properties }
     *            
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    // An anonymous type, so it maps to an inline element inside typeDefinitionType with repeated
    // property children.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "property" })
    public static class Properties {

        protected List<Property> property;

        /**
         * Gets the value of the property property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the property property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <PRE>
         * getProperty().add(newItem);
         * </PRE>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Property }
         * 
         * 
         */
        public List<Property> getProperty() {
            // Built lazily, so a Properties object read from XML with no property elements still
            // gives an empty list, never null.
            if (property == null) {
                property = new ArrayList<Property>();
            }
            return this.property;
        }

    }

}
