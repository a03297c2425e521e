package com.galdalor.portal.commons.api.content.impl;

import com.galdalor.portal.commons.api.content.ContentVersions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An implementation for {@link ContentVersions} using JAXB for (de)serialization of the object.
 * The versionMap does not allow JAXB annotations.
 *
 */
@XmlRootElement(name = "contentVersions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentVersionsImpl
    implements ContentVersions {

    /**
     * With field access and the getter marked transient, JAXB meets this map only as a field.
     */
    private final Map<String, String> versionMap;

    /** Instantiates a new content versions implementation. */
    public ContentVersionsImpl() {
        versionMap = new HashMap<>();
    }

    /** Instantiates a new content versions implementation.
     *
     * @param pVersionMap the version map
     */
    public ContentVersionsImpl(final Map<String, String> pVersionMap) {
        // Builds the empty map first, so a null argument gives an empty instance.
        this();
        if (pVersionMap != null) {
            for (String key : pVersionMap.keySet()) {
                // The entries are copied, so later changes to pVersionMap do not show here.
                versionMap.put(key, pVersionMap.get(key));
            }
        }
    }

    /** Adds a version for the given reference.
     *
     * @param pRef the object reference
     * @param pVersion the version
     */
    public void put(final String pRef, final String pVersion) {
        // A repeated reference replaces its earlier version.
        versionMap.put(pRef, pVersion);
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentVersions#getMapping()
     */
    @Override
    @XmlTransient
    public Map<String, String> getMapping() {
        // Returns the live map, so changes by the caller alter this object.
        return versionMap;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentVersions#getObjectRefs()
     */
    @Override
    public Set<String> getObjectRefs() {
        // A live key view: removing a key from it removes the mapping.
        return versionMap.keySet();
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentVersions#getVersion(java.lang.String)
     */
    @Override
    public String getVersion(final String pRef) {
        return versionMap.get(pRef);
    }

    @Override
    public int size() {
        return versionMap.size();
    }

}
