/*
 * Represents a CMIS object in a repository tree, adding parent and child links, path and version
 * details, typed property data and stored content to the OpenCMIS object view.
 */
package com.galdalor.portal.contentservices.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * Interface to represent the cmis object.
 *
 */
public interface RepositoryObject extends ObjectData {

  String getPath();

  String getName();

  String getVersionLabel();

  RepositoryObject getParent();

  Collection<RepositoryObject> getChildren();

  boolean isRoot();

  void initializeProperties(Set<String> filter, Boolean includeInheritedConfig);

  ObjectTypeDefinition getObjectTypeDefinition();

  void setParent(RepositoryObject parentObject);

  void addChildren(RepositoryObject childObject);

  Collection<ContentPropertyData> getPropertyData();

  void setPropertyData(Set<ContentPropertyData> properties);

  void setRepositoryId(String repositoryId);

  String getRepositoryId();

  /**
   * Returns a boxed Boolean, unlike isVersionable, so a null result throws NullPointerException
   * when it is unboxed.
   */
  Boolean isLatestVersion();

  String getVersionSeriesId();

  boolean isVersionable();

  ObjectContent getObjectContent();

  void setObjectContent(ObjectContent objectContent);

  /**
   * Accepts a list of any ObjectData subtype, such as RepositoryRelationship.
   */
  void setRelationships(List<? extends ObjectData> relationships);

  void assertCanDelete();

  void assertNotLocked();

  boolean isParent(String objectId);

  boolean hasBeenPublishedBefore();

  public String getObjectTypeId();
}
