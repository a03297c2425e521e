/*
 * Holds a user group as a JAXB bean with field access, so the annotated fields, not the getters,
 * shape the XML. Equality and hashing rest on the name alone, and deletion is kept as a flag plus
 * a timestamp.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.adapter.DateAdapter;
import com.galdalor.portal.foundation.domain.adapter.ReadOnlyLongAdapter;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A group of users. The role of the group is the role of its members.
 */
@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mapped through an adapter rather than as a plain element, unlike name, description and role.
     */
    @XmlJavaTypeAdapter(ReadOnlyLongAdapter.class)
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private Role role;

    /**
     * Starts as FALSE, so a new group, or one read from XML with no deleted element, counts as not
     * deleted; setDeleted can still store null.
     */
    @XmlElement
    private Boolean deleted = Boolean.FALSE;

    /**
     * Stays null until set; nothing in this class sets it together with the deleted flag.
     */
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date deletedTimeStamp;

    public Group() {
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long pId) {
        this.id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String pDescription) {
        this.description = pDescription;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(final Role pRole) {
        this.role = pRole;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(final Boolean pDeleted) {
        this.deleted = pDeleted;
    }

    public Date getDeletedTimeStamp() {
        return deletedTimeStamp;
    }

    public void setDeletedTimeStamp(final Date pDeletedTimeStamp) {
        this.deletedTimeStamp = pDeletedTimeStamp;
    }

    /**
     * Groups are equal by name, which is unique.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Group)) {
            return false;
        }
        // A group with a null name equals only itself, because the null check fails before any
        // comparison; instanceof lets a subclass compare equal too. For example, groups named
        // "editors" with ids 3 and 7 are equal.
        return name != null && name.equals(((Group) other).getName());
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which matches equals since both use only the name; renaming a
        // group while it sits in a HashSet leaves it in the wrong bucket.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "Group{id=" + id + ", name='" + name + "', role=" + role + ", deleted=" + deleted + "}";
    }
}
