package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.integration.resource.CatalogItemImportNotAllowedException;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;

import java.io.File;

/**
 * Interface for Catalog Item import to import content to Portal or Enterprise Catalog.
 * 
 */
public interface CatalogItemImportBusinessProcess {
    /**
     * Imports package to given Portal.
     * 
     * @param file
     *            Package file to import
     * @param portalId
     *            Portal id to import to
     * @throws ImportException
     * @throws InvalidImportBundleException
     * @throws ItemNotFoundException
     */
    void importPackageToPortalCatalog(final File file, final String portalId)
        throws ImportException, InvalidImportBundleException, CatalogItemImportNotAllowedException, ItemNotFoundException;

    /**
     * Imports package to Enterprise Catalog.
     * 
     * @param file
     *            Package file to import
     * @param groups
     *            Groups that will have permission to view imported content
     * @throws ImportException
     * @throws InvalidImportBundleException
     * @throws ItemNotFoundException
     */
    void importPackageToEnterpriseCatalog(final File file, final String... groups)
        throws ImportException, InvalidImportBundleException, ItemNotFoundException;
}
