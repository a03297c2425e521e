package com.galdalor.portal.contentservices.model;

/**
 * Interface to represent the definition of a cmis repository: its id and the descriptive values
 * served in the repository info.
 */
public interface RepositoryDefinition {

  /**
   * The id names the repository; the other values are text served in the repository info.
   */
  String getRepositoryId();

  void setRepositoryId(String repositoryId);

  String getName();

  void setName(String name);

  String getDescription();

  void setDescription(String description);

  String getVendorName();

  void setVendorName(String vendorName);

  String getProductName();

  void setProductName(String productName);

  String getProductVersion();

  void setProductVersion(String productVersion);

  String getCmisVersionSupported();

  /**
   * A string, so a value such as "1.1" passes through unchanged.
   */
  void setCmisVersionSupported(String cmisVersionSupported);
}
