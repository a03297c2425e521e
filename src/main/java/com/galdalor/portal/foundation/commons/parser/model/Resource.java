/*
 * Models a script, link or other resource from a parsed page, tagged RESOURCE at construction.
 * Equality and hashing both use the resource type plus one identity key: the src attribute for
 * "script", href for "link", and the content otherwise or when that attribute is missing. With the
 * default case-insensitive attribute map, "SRC" is found as well.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents resources block in model
 */
public class Resource extends DynamicContent {

    private static final long serialVersionUID = -1204489641778915450L;
    private String resourceType;

    public Resource() {
        super();
        // Overrides the STATIC default inherited from Content.
        super.setContentType(ContentType.RESOURCE);
    }

    /**
     * Get resource type.
     *
     * @return the resourceType
     */
    public String getResourceType() {
        return this.resourceType;
    }

    /**
     * Set resource type.
     *
     * @param pResourceType
     *            the resourceType to set
     */
    public void setResourceType(final String pResourceType) {
        this.resourceType = pResourceType;
    }

    @Override
    public int hashCode() {
        // Hashes type then key, the same fields equals compares, so equal resources get equal
        // hashes; e.g. two scripts with src "a.js" and different inline content hash alike.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(this.resourceType);

        // Null attributes hash the type alone, matching identityKey returning null.
        if (getAttributes() != null) {
            if ("script".equals(this.resourceType)) {
                appendToHashCode(hashCodeBuilder, getAttributes().get("src"));
            } else if ("link".equals(this.resourceType)) {
                appendToHashCode(hashCodeBuilder, getAttributes().get("href"));
            } else {
                if (getContent() != null) {
                    hashCodeBuilder.append(getContent());
                }
            }
        }

        return hashCodeBuilder.toHashCode();
    }

    /**
     * A missing src or href hashes the content instead, and a null content adds nothing.
     */
    private void appendToHashCode(final HashCodeBuilder hashCodeBuilder, final String source) {
        if (source != null) {
            hashCodeBuilder.append(source);
        } else {
            if (getContent() != null) {
                hashCodeBuilder.append(getContent());
            }
        }
    }

    @Override
    public boolean equals(final Object inputObject) {
        if (this == inputObject) {
            return true;
        }
        if (inputObject == null) {
            return false;
        }
        // The exact class check keeps a subclass instance from equalling a Resource, so the
        // instanceof test below always passes when reached.
        if (this.getClass() != inputObject.getClass()) {
            return false;
        }
        if (inputObject instanceof Resource) {
            final Resource inputResource = (Resource) inputObject;
            return this.internalEquals(inputResource);
        }
        return false;
    }

    /**
     * Two resources are equal if their resource types match and the same key used by hashCode
     * matches: src for scripts, href for links, and the content otherwise or as fallback.
     */
    private boolean internalEquals(final Resource inputObject) {
        if (!Objects.equals(this.resourceType, inputObject.getResourceType())) {
            return false;
        }

        // E.g. two "link" resources with href "x.css" are equal even if their content differs,
        // while two "style" resources compare by content.
        final String superKey = identityKey();
        final String inputKey = inputObject.identityKey();
        // Both keys null does not count as equal here.
        if (superKey != null && superKey.equals(inputKey)) {
            return true;
        }

        return false;
    }

    private String identityKey() {
        if (getAttributes() == null) {
            return null;
        }
        String source = null;
        if ("script".equals(this.resourceType)) {
            source = getAttributes().get("src");
        } else if ("link".equals(this.resourceType)) {
            source = getAttributes().get("href");
        }
        return source != null ? source : getContent();
    }
}
