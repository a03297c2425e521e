/*
 * XML list of content references, each locating an object in a repository by repo id, object id
 * and CMIS path. Binding uses property access, so the list is marshalled through getAllRefs as
 * repeated contentRef elements whose three values become attributes. getRepositories collapses the
 * references into the distinct repository ids they use.
 */
package com.galdalor.portal.commons.api.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "contentRefs")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentRefs {
    private List<ContentRef> internalList;

    public ContentRefs() {
        this.internalList = new ArrayList<ContentRef>();
    }

    // Keeps the supplied list itself, not a copy, so later addContentRef calls change the caller's
    // list. A null list makes size, addContentRef and getRepositories throw NullPointerException.
    public ContentRefs(List<ContentRef> contentRefs) {
        this.internalList = contentRefs;
    }

    @XmlElement(name="contentRef")
    public List<ContentRef> getAllRefs() {
        return this.internalList;
    }

    public long size() {
        return this.internalList.size();
    }

    public void addContentRef(ContentRef contentRef) {
        this.internalList.add(contentRef);
    }

    // Duplicates collapse and a null repo id is collected like any other value, so three refs
    // spread over two repositories give a set of size two.
    public Set<String> getRepositories(){
        Set<String> result = new HashSet<String>();
        for (ContentRef contentRef : internalList) {
            result.add(contentRef.getRepoId());
        }
        return result;
    }

    @XmlRootElement
    public static class ContentRef {
        private String repoId;
        private String objectId;
        private String cmisPath;

        public ContentRef() {
        }

        public ContentRef(String repoId, String objectId, String cmisPath) {
            this.repoId = repoId;
            this.objectId = objectId;
            this.cmisPath = cmisPath;
        }

        @XmlAttribute
        public String getRepoId() {
            return repoId;
        }

        public void setRepoId(String repoId) {
            this.repoId = repoId;
        }

        @XmlAttribute
        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        @XmlAttribute
        public String getCmisPath() {
            return cmisPath;
        }

        public void setCmisPath(String cmisPath) {
            this.cmisPath = cmisPath;
        }
    }
}
