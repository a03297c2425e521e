/*
 * Carries one repository's descriptive fields (repository id, name, description, vendor, product,
 * product version and supported CMIS version) together with the sets of object type definitions
 * and repository objects that belong to it. Every field has a plain setter except the numeric id,
 * which is only read and is turned into text by getId. The sets are stored and returned as the
 * same references, so callers share them with this instance.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.Serializable;
import java.util.Set;

/**
 * Implementation of the RepositoryDefinition model.
 */
public class RepositoryDefinitionImpl implements RepositoryDefinition, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Numeric key, separate from repositoryId, which is the textual identifier with its own setter.
   */
  private Long id;
  private String repositoryId;
  private String name;
  private String description;
  private String vendorName;
  private String productName;
  private String productVersion;
  private String cmisVersionSupported;
  private Set<ObjectTypeDefinition> objectTypeDefinitions;
  private Set<RepositoryObject> repositoryObjects;


  /**
   * String.valueOf turns an unset id into the text "null" instead of returning null; an id of 42
   * gives "42".
   */
  public String getId() {
    return String.valueOf(id);
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  /**
   * Although the parameter is named id, this writes repositoryId and leaves the numeric id
   * untouched.
   */
  public void setRepositoryId(String id) {
    this.repositoryId = id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getVendorName() {
    return vendorName;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public String getCmisVersionSupported() {
    return cmisVersionSupported;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setVendorName(String vendorName) {
    this.vendorName = vendorName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  public void setCmisVersionSupported(String cmisVersionSupported) {
    this.cmisVersionSupported = cmisVersionSupported;
  }

  public void setObjectTypeDefinitions(Set<ObjectTypeDefinition> types) {
    this.objectTypeDefinitions = types;
  }

  public void setRepositoryObjects(Set<RepositoryObject> repositoryObjects) {
    this.repositoryObjects = repositoryObjects;
  }

  public Set<ObjectTypeDefinition> getObjectTypeDefinitions() {
    return objectTypeDefinitions;
  }

  public Set<RepositoryObject> getRepositoryObjects() {
    return repositoryObjects;
  }

  /**
   * Reports only the numeric id and name, for example repositoryDefinition(id=7,name=main). The
   * sets are left out, so printing does not iterate the associated collections.
   */
  public String toString() {
    return "repositoryDefinition(id=" + id + ",name=" + name + ")";
  }
}
