/*
 * A named tag with a type and a context item name, where the type falls back to "regular" whenever
 * null is given. The name is bound as XML element text and the type as an attribute, while id and
 * context stay out of XML. New tags are made through the nested Builder, whose build passes its
 * fields to the package-private constructor and hence through the setters. compareTo orders tags
 * by type, then by name.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import com.galdalor.portal.foundation.commons.utils.ItemUtils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * A Tag is a representation of the tag concept.
 *
 */
@XmlRootElement(name = "tag")
@XmlAccessorType(XmlAccessType.FIELD)
public class Tag implements Serializable, Comparable<Tag> {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -3775287934175587508L;

    /**
     * The default tagType value.
     */
    public static final String DEFAULT_TAGTYPE = "regular";

    /**
     * The catalog tagType value.
     */
    public static final String CATALOG_TAGTYPE = "catalog";

    /**
     * The section tagType value.
     */
    public static final String SECTION_TAGTYPE = "section";

    @XmlTransient
    private Long id;

    @XmlValue
    private String name;

    /**
     * Starts at DEFAULT_TAGTYPE, so a tag unmarshalled without a type attribute is "regular".
     */
    @XmlAttribute
    private String type = DEFAULT_TAGTYPE;

    @XmlTransient
    private String contextItemName;

    public Tag() {
    }

    /**
     * Goes through the setters rather than assigning fields, so a null type from the Builder still
     * becomes "regular".
     */
    Tag(String pName, String pTagType, String pContext) {
        this.setName(pName);
        this.setType(pTagType);
        this.setContextItemName(pContext);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long pId) {
        this.id = pId;
    }

    public String getName() {
        return this.name;
    }

    protected void setName(String pName) {
        this.name = pName;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Null maps to "regular" while any other string, including "", is kept as given.
     */
    protected void setType(String pType) {
        if (pType == null) {
            this.type = DEFAULT_TAGTYPE;
        } else {
            this.type = pType;
        }
    }

    public String getContextItemName() {
        return this.contextItemName;
    }

    public void setContextItemName(String pContextItemName) {
        this.contextItemName = pContextItemName;
    }

    /**
     * This class is a builder for instantiating Tags.
     *
     */
    public static class Builder {

        /**
         * Builder fields stay null until set; build() accepts that, since a null type becomes
         * "regular" in the Tag.
         */
        private final String tagName;

        private String contextItemName;

        private String tagType;

        public Builder(String pName) {
            this.tagName = pName;
        }

        public Builder context(String pContext) {
            this.contextItemName = pContext;
            return this;
        }

        public Builder type(String pType) {
            this.tagType = pType;
            return this;
        }

        /**
         * Builder equality matches ItemTag's rules: context exact, name ignoring case through
         * toLowerCase, type exact; the hash lowercases name and type so equal builders hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.contextItemName == null) ? 0 : this.contextItemName.hashCode());
            result = prime * result + ((this.tagName == null) ? 0 : this.tagName.toLowerCase().hashCode());
            result = prime * result + ((this.tagType == null) ? 0 : this.tagType.toLowerCase().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Builder other = (Builder) obj;
            if (this.contextItemName == null) {
                if (other.contextItemName != null) {
                    return false;
                }
            } else if (!this.contextItemName.equals(other.contextItemName)) {
                return false;
            }
            if (this.tagName == null) {
                if (other.tagName != null) {
                    return false;
                }
            } else if (!this.tagName.toLowerCase().equals(other.tagName.toLowerCase())) {
                return false;
            }
            if (this.tagType == null) {
                if (other.tagType != null) {
                    return false;
                }
            } else if (!this.tagType.equals(other.tagType)) {
                return false;
            }
            return true;
        }

        public Tag build() {
            return new Tag(this.tagName, this.tagType, this.contextItemName);
        }
    }

    /**
     * Runs each field through ItemUtils.preProcessString and writes it back through the setters,
     * so a null result for the type resets it to "regular".
     */
    public void stripWhitespaces() {
        this.setName(ItemUtils.preProcessString(this.getName()));
        this.setType(ItemUtils.preProcessString(this.getType()));
        this.setContextItemName(ItemUtils.preProcessString(this.getContextItemName()));
    }

    /**
     * Orders by type first, then by name, both in case-sensitive String order: a
     * ("catalog","zeta") tag sorts before ("regular","alpha") because "catalog" < "regular".
     */
    @Override
    public int compareTo(Tag tag2) {
        if (this.getType().equals(tag2.getType())) {
            return this.getName().compareTo(tag2.getName());
        } else {
            return this.getType().compareTo(tag2.getType());
        }
    }
}
