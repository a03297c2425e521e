/*
 * Models a repository object as a node in a tree, with parent, children and path, carrying its
 * type definition, property data, content, relationships and version details. Mutators set the
 * repository id, parent, children, properties and content in place, two assert methods cover
 * deletion and locking, and a composite key is exposed.
 */
package com.galdalor.portal.contentservices.model;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RepositoryObject extends ObjectData {

    String getPath();

    String getObjectId();

    String getName();

    String getVersionLabel();

    RepositoryObject copyWithoutRenditions();

    RepositoryObject getParent();

    Collection<RepositoryObject> getChildren();

    boolean isRoot();

    RepositoryObject initializeProperties(Set<String> notFoundFilter, Boolean filterChanged);

    ObjectTypeDefinition getObjectTypeDefinition();

    void setParent(RepositoryObject parent);

    void addChildren(RepositoryObject child);

    Collection<ContentPropertyData> getPropertyData();

    void setPropertyData(Set<ContentPropertyData> newProperties);

    void setRepositoryId(String repositoryId);

    String getRepositoryId();

    /**
     * Returns a boxed Boolean, so it can be null, unlike the primitive isVersionable.
     */
    Boolean isLatestVersion();

    String getVersionSeriesId();

    boolean isVersionable();

    ObjectContent getObjectContent();

    void setObjectContent(ObjectContent content);

    void setRelationships(List<? extends ObjectData> relationships);

    void assertCanDelete();

    void assertNotLocked();

    boolean isParent(String objectId);

    boolean hasBeenPublishedBefore();

    String getObjectTypeId();

    RepositoryObjectCompositeKey getCompositeKey();
}
