package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.enums.VersionStatuses;
import com.galdalor.portal.foundation.business.exceptions.ContentVersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.versioning.PackageType;
import com.galdalor.portal.foundation.domain.versioning.Versions;

import java.io.InputStream;

/**
 * Business process for versioning
 * 
 */
public interface VersionBusinessProcess {

    /**
     * build and persist package
     * 
     * @param runtimeMode
     *            runtimeMode
     * @param items
     *            items
     * @param conditionalVersionStatus
     *            conditionalVersionStatus
     * @param targetBundleItemUuid
     *            targetBundleItemUuid
     * @throws ItemNotFoundException
     *             ItemNotFoundException
     * @throws VersioningException
     *             VersioningException
     */
    void createVersionsFromPublishedPackageItems(String runtimeMode, ItemRefs items,
        VersionStatuses conditionalVersionStatus, String targetBundleItemUuid) throws ItemNotFoundException,
        VersioningException;

    /**
     * get all available persisted version metadata information
     * @param bundleId
     *            target bundle
     * @return all version metadata associated with bundleId
     * @throws ItemNotFoundException item not found
     */
    Versions getVersions(final String bundleId) throws ItemNotFoundException;

    /**
     * restore a version
     * @param bundleId bundleId
     * @param versionId versionId
     * @throws VersionNotFoundException version not found
     * @throws ContentVersionNotFoundException contentVersion not found
     * @throws ContentItemNotFoundException contentItem zip not found
     * @throws VersioningException issues restoring the version
     */
    void restoreVersion(String bundleId, String versionId)
            throws VersionNotFoundException, ContentVersionNotFoundException, ContentItemNotFoundException,
            VersioningException;

    /**
     * Stores the version.
     * 
     * @param itemUuid
     *            item's uuid for which version should be created.
     * @param type
     *            type of the package
     * @param targetBundleItemUuid
     *            target bundle uuid
     * @param targetBundleName
     *            name of the bundle
     * @param packageStream
     *            current version stream of the item
     * @param status
     *            status of the version
     * @param comment
     *            comment associated with the version
     * @throws ItemNotFoundException
     *             item not found
     * @throws VersioningException
     *             issues storing the item version
     */
    void storeVersion(final String itemUuid, final PackageType type, final String targetBundleItemUuid,
        final String targetBundleName, final InputStream packageStream,
        final VersionStatuses status, final String comment)
            throws ItemNotFoundException, VersioningException;

    /**
     * restore the previous content for versionCommand
     * @param bundleId bundleId
     * @param versionId versionId
     * @throws ContentVersionNotFoundException content version not found
     * @throws ContentItemNotFoundException content item not found
     */
    void restorePreviousContent(String bundleId, String versionId)
            throws ContentItemNotFoundException, ContentVersionNotFoundException;

}
