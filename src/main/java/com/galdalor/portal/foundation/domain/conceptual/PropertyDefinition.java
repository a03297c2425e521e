/*
 * Describes one named property for display: label, name, owning item name and id, view hint,
 * read-only and deletion flags, and a typed value. JAXB binds the fields directly, writing label,
 * name, readonly, itemName, viewHint, markedForDeletion and manageable as attributes and the value
 * through PropertyValueAdapter, while id, versioning, itemId and the per-Sid read-only map are
 * left out. The value is stored as given and converted on each read by getValue into the concrete
 * subclass named by its type string. visit hands this object to the visitor.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import com.galdalor.portal.foundation.domain.adapter.PropertyValueAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.security.acls.model.Sid;

/**
 * Represents a property definition Used to display name-value pairs on the
 * screen.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyDefinition implements Serializable, Visitable {

    @XmlTransient
    protected Long id;

    @XmlAttribute
    protected String label;

    @XmlAttribute
    protected String name;

    @XmlTransient
    protected String versioning;

    /**
     * Null means unset, distinct from an explicit FALSE; markedForDeletion and manageable follow
     * the same tri-state pattern.
     */
    @XmlAttribute
    protected Boolean readonly = null;

    @XmlAttribute
    protected String itemName;

    @XmlAttribute
    protected String viewHint;

    @XmlAttribute
    protected Boolean markedForDeletion = null;

    @XmlTransient
    private Long itemId;

    @XmlAttribute
    private Boolean manageable = null;

    @XmlJavaTypeAdapter(PropertyValueAdapter.class)
    private BasePropertyValue value;

    /**
     * Maps a Spring Security Sid to a read-only flag; never marshalled.
     */
    @XmlTransient
    private Map<Sid, Boolean> readOnlyMap;

    /**
     * Only this constructor creates the read-only map and it leaves manageable null; the two named
     * constructors set manageable to TRUE but leave the map null until setReadOnlyMap is called.
     */
    public PropertyDefinition() {
        this.readOnlyMap = new HashMap<Sid, Boolean>();
    }

    public PropertyDefinition(String pName) {
        this.name = pName;
        this.manageable = Boolean.TRUE;
    }

    public PropertyDefinition(String pName, BasePropertyValue pPropertyValue) {
        this.name = pName;
        this.value = pPropertyValue;
        this.manageable = Boolean.TRUE;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long pId) {
        this.id = pId;
    }

    public Long getItemId() {
        return this.itemId;
    }

    public void setItemId(Long pItemId) {
        this.itemId = pItemId;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String pLabel) {
        this.label = pLabel;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public String getVersioning() {
        return this.versioning;
    }

    public void setVersioning(String pVersioning) {
        this.versioning = pVersioning;
    }

    /**
     * Returns the value converted to the concrete property value class matching its type.
     */
    public BasePropertyValue getValue() {

        // Dispatches on the stored type ignoring case: a value typed "LONG" comes back as a new
        // LongPropertyValue built from the stored one, while an unrecognised type or a null value
        // is returned unchanged, so the result is a new object on each call for the six known
        // types.
        BasePropertyValue returnValue = this.value;

        if (this.value != null) {
            if ("string".equalsIgnoreCase(this.value.getType())) {
                returnValue = new StringPropertyValue(this.value);
            } else if ("long".equalsIgnoreCase(this.value.getType())) {
                returnValue = new LongPropertyValue(this.value);
            } else if ("boolean".equalsIgnoreCase(this.value.getType())) {
                returnValue = new BooleanPropertyValue(this.value);
            } else if ("null".equalsIgnoreCase(this.value.getType())) {
                returnValue = new NullPropertyValue(this.value);
            } else if ("double".equalsIgnoreCase(this.value.getType())) {
                returnValue = new DoublePropertyValue(this.value);
            } else if ("stringArray".equalsIgnoreCase(this.value.getType())) {
                returnValue = new StringArrayPropertyValue(this.value);
            }
        }
        return returnValue;
    }

    public void setValue(BasePropertyValue pPropertyValue) {
        this.value = pPropertyValue;
    }

    public Boolean getReadonly() {
        return this.readonly;
    }

    public void setReadonly(Boolean pReadonly) {
        this.readonly = pReadonly;
    }

    public String getItemName() {
        return this.itemName;
    }

    public void setItemName(String pItemName) {
        this.itemName = pItemName;
    }

    public String getViewHint() {
        return this.viewHint;
    }

    public void setViewHint(String pViewHint) {
        this.viewHint = pViewHint;
    }

    public Boolean getMarkedForDeletion() {
        return this.markedForDeletion;
    }

    /** @return true if the property is flagged to be deleted */
    public boolean isMarkedForDeletion() {
        // Collapses the tri-state flag: null and FALSE both give false, only TRUE gives true.
        return this.markedForDeletion != null && this.markedForDeletion;
    }

    public void setMarkedForDeletion(Boolean pMarkedForDeletion) {
        this.markedForDeletion = pMarkedForDeletion;
    }

    public Map<Sid, Boolean> getReadOnlyMap() {
        return this.readOnlyMap;
    }

    public void setReadOnlyMap(Map<Sid, Boolean> pReadOnlyMap) {
        this.readOnlyMap = pReadOnlyMap;
    }

    public void setManageable(Boolean pManageable) {
        this.manageable = pManageable;
    }

    public Boolean getManageable() {
        return this.manageable;
    }

    @Override
    public void visit(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Uses the converted value from getValue, so the text comes from the concrete subclass's
        // toString.
        return this.getValue().toString();
    }
}
