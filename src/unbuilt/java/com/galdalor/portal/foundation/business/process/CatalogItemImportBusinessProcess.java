package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.integration.resource.CatalogItemImportNotAllowedException;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;

import java.io.File;

/**
 * Handles importing catalog items into the server and a portal catalog.
 */
public interface CatalogItemImportBusinessProcess {
  
  /**
   * Import a single-item package into the enterprise catalog.
   * 
   * @param packageFile
   *          The package file.
   * @param tags
   *          optional extra tags to be added to the imported item
   * @throws ImportException
   * @throws InvalidImportBundleException
   * @throws CatalogItemImportNotAllowedException
   * @throws ItemNotFoundException
   */
  void importPackageToEnterpriseCatalog(File packageFile, String... tags)
      throws ImportException, InvalidImportBundleException, CatalogItemImportNotAllowedException,
      ItemNotFoundException;
  
  /**
   * Import a single-item package into a portal catalog.
   * 
   * @param packageFile
   *          The package file.
   * @param portalId
   *          The target portal ID.
   * @throws ImportException
   * @throws InvalidImportBundleException
   * @throws CatalogItemImportNotAllowedException
   * @throws ItemNotFoundException
   */
  void importPackageToPortalCatalog(File packageFile, String portalId) throws ImportException,
      InvalidImportBundleException, CatalogItemImportNotAllowedException, ItemNotFoundException;
}
