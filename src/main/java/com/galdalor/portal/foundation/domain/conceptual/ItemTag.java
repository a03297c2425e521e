/*
 * Wraps a Tag with per-assignment blacklist and manageable flags, and exposes the tag's name, type
 * and context name through delegating getters that return null while no Tag is set. The name and
 * type setters create the Tag on demand, so XML unmarshalling of the element text and the type
 * attribute builds the wrapped tag without a separate step. Equality and hashing use the context
 * name, the name ignoring case and the type, but not the id or the flags. copy() rebuilds the tag
 * through Tag.Builder, and visit hands this object to the visitor.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * A ItemTag This is the domain representation of an assigned tag to an item.
 * 
 * 
 */
public class ItemTag implements Serializable, Visitable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 4362127819254441295L;

    /**
     * Kept out of XML, like the wrapped Tag itself, whose fields reach XML only through the
     * delegating getName and getType.
     */
    @XmlTransient
    private Long id;

    @XmlTransient
    private Tag tag;

    /**
     * Defaults to FALSE and manageable to TRUE, so a freshly built or unmarshalled ItemTag without
     * those attributes is a normal, manageable assignment.
     */
    private Boolean blacklist = Boolean.FALSE;

    private Boolean manageable = Boolean.TRUE;

    public ItemTag() {
    }

    @XmlTransient
    public Long getId() {
        return this.id;
    }

    public void setId(Long pId) {
        this.id = pId;
    }

    @XmlAttribute
    public Boolean isBlacklist() {
        return this.blacklist;
    }

    public void setBlacklist(Boolean pBlacklist) {
        this.blacklist = pBlacklist;
    }

    @XmlTransient
    public Tag getTag() {
        return this.tag;
    }

    public void setTag(Tag pTag) {
        this.tag = pTag;
    }

    /**
     * Bound as the element text, so the tag name is the XML content and type, blacklist and
     * manageable become attributes.
     */
    @XmlValue
    public String getName() {
        String name = null;
        if (this.tag != null) {
            name = this.tag.getName();
        }
        return name;
    }

    /**
     * Creates an empty Tag first when none exists, so setName and setType work in either order on
     * a new ItemTag.
     */
    public void setName(String pName) {
        if (this.tag == null) {
            this.tag = new Tag();
        }
        this.tag.setName(pName);
    }

    @XmlAttribute
    public String getType() {
        String type = null;
        if (this.tag != null) {
            type = this.tag.getType();
        }
        return type;
    }

    public void setType(String pType) {
        if (this.tag == null) {
            this.tag = new Tag();
        }
        this.tag.setType(pType);
    }

    public void setManageable(Boolean pManageable) {
        this.manageable = pManageable;
    }

    @XmlAttribute
    public Boolean getManageable() {
        return this.manageable;
    }

    /**
     * Not bound to XML, yet it takes part in equals and hashCode.
     */
    @XmlTransient
    public String getContextItemName() {
        String contextItemName = null;
        if (this.tag != null) {
            contextItemName = this.tag.getContextItemName();
        }
        return contextItemName;
    }

    @Override
    public void visit(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Builds a separate Tag from the current tag's name, type and context, so the copy shares no
     * Tag object; the ids of both the ItemTag and the Tag are left unset.
     */
    public ItemTag copy() {
        ItemTag clonedItemTag = new ItemTag();

        Tag clonedTag = new Tag.Builder(this.getTag().getName()).type(this.getTag().getType())
                .context(this.getTag().getContextItemName()).build();
        clonedItemTag.setTag(clonedTag);
        clonedItemTag.setBlacklist(this.isBlacklist());
        clonedItemTag.setManageable(this.getManageable());
        return clonedItemTag;
    }

    /**
     * Delegates to the wrapped Tag, which must already be set.
     */
    public void stripWhitespaces() {
        this.tag.stripWhitespaces();
    }

    /**
     * Two ItemTags are equal when context name, name and type match; names compare ignoring case,
     * so "News" equals "news", while context and type must match exactly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemTag other = (ItemTag) obj;
        if (this.getContextItemName() == null) {
            if (other.getContextItemName() != null) {
                return false;
            }
        } else if (!this.getContextItemName().equals(other.getContextItemName())) {
            return false;
        }
        if (this.getName() == null) {
            if (other.getName() != null) {
                return false;
            }
        } else if (!this.getName().equalsIgnoreCase(other.getName())) {
            return false;
        }
        if (this.getType() == null) {
            if (other.getType() != null) {
                return false;
            }
        } else if (!this.getType().equals(other.getType())) {
            return false;
        }
        return true;
    }

    /**
     * Lowercases name and type before hashing, so tags equal under the case-insensitive name
     * comparison get the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.getContextItemName() == null) ? 0 : this.getContextItemName().hashCode());
        result = prime * result + ((this.getName() == null) ? 0 : this.getName().toLowerCase().hashCode());
        result = prime * result + ((this.getType() == null) ? 0 : this.getType().toLowerCase().hashCode());
        return result;
    }

}
