package com.galdalor.portal.commons.api.content.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An implementation for {@link ContentRefs} using JAXB for (de)serialization of the object.
 * List<ContentRefs> does not allow JAXB annotations.
 *
 *
 */
@XmlRootElement(name = "contentRefs")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentRefsImpl
    implements ContentRefs {

    /**
     * Exposed directly by getAllRefs, so callers and JAXB share and modify this same list.
     */
    private List<ContentRef> internalList;

    /** Instantiates a new content refs implementation.
     * Create a new void instance.
     */
    public ContentRefsImpl() {
        super();
        internalList = new ArrayList<>();
    }

    /** Instantiates a new content refs implementation.
     *
     * @param pContentRefs list of content references
     */
    public ContentRefsImpl(final List<ContentRef> pContentRefs) {
        super();
        // The given list is kept as is, so later changes by the caller show up here, and a null
        // list makes the other methods throw.
        internalList = pContentRefs;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentRefs#getAllRefs()
     */
    @Override
    @XmlElement(name = "contentRef")
    public List<ContentRef> getAllRefs() {
        // JAXB writes each entry as a "contentRef" element and fills this list on unmarshalling.
        return internalList;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentRefs#size()
     */
    @Override
    public long size() {
        // Converts the int count to the long declared by the interface.
        return internalList.size();
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentRefs#getContentRefs(java.lang.String)
     */
    @Override
    public List<ContentRef> getContentRefs(final String pRepositoryId) {
        List<ContentRef> result = new ArrayList<>();

        for (ContentRef contentRef : internalList) {
            // Throws NullPointerException if a stored ref has a null repository id; a null
            // pRepositoryId matches nothing.
            if (contentRef.getRepoId().equals(pRepositoryId)) {
                // Entries keep their list order, and duplicates are kept.
                result.add(contentRef);
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentRefs#addContentRef(com.galdalor.portal.commons.api.content.impl.ContentRefsImpl.ContentRef)
     */
    @Override
    public void addContentRef(final ContentRef pContentRef) {
        internalList.add(pContentRef);
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.ContentRefs#getRepositories()
     */
    @Override
    public Set<String> getRepositories() {
        Set<String> result = new HashSet<>();

        for (ContentRef contentRef : internalList) {
            // Duplicate repository ids collapse into one entry, and the order of the result is not
            // defined.
            result.add(contentRef.getRepoId());
        }

        return result;
    }

    /** A reference to a content object.
     *
     */
    @XmlRootElement
    public static class ContentRef {
        /**
         * Written as XML attributes through the annotated getters, because the class uses property
         * access.
         */
        private String repoId;
        private String objectId;
        private String cmisPath;

        /** The Constructor.
         */
        public ContentRef() {
        }

        /** The Constructor.
         *
         * @param pRepositoryId the repository id
         * @param pObjectId the object id
         * @param pCmisPath the cmis path
         */
        public ContentRef(final String pRepositoryId, final String pObjectId, final String pCmisPath) {
            super();
            this.repoId = pRepositoryId;
            this.objectId = pObjectId;
            this.cmisPath = pCmisPath;
        }

        /**
         * Gets the repository id
         *
         * @return the repository id
         */
        @XmlAttribute
        public String getRepoId() {
            return repoId;
        }

        /** Sets the repository id.
         *
         * @param pRepoId the repository id
         */
        public void setRepoId(final String pRepoId) {
            this.repoId = pRepoId;
        }

        /**
         * Gets the object id.
         *
         * @return the object id
         */

        @XmlAttribute
        public String getObjectId() {
            return objectId;
        }

        /** Sets the object id.
         *
         * @param pObjectId the object id
         */
        public void setObjectId(final String pObjectId) {
            this.objectId = pObjectId;
        }

        /**
         * Gets the cmis path.
         *
         * @return the cmis path
         */
        @XmlAttribute
        public String getCmisPath() {
            return cmisPath;
        }

        /** Sets the cmis path.
         *
         * @param pCmisPath the cmis path
         */
        public void setCmisPath(final String pCmisPath) {
            this.cmisPath = pCmisPath;
        }
    }
}
