package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.ContentVersions;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.enums.VersionStatuses;
import com.galdalor.portal.foundation.business.exceptions.ContentVersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.versioning.PackageType;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.domain.versioning.Versions;

import java.io.InputStream;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * Interface for database persistence of versioning operations.
 * 
 */
public interface VersionDao {

    /**
     * Returns all the versions of the item given by linkUuid.
     * 
     * @param linkUuid
     *            The LinkUuid of the Item to obtain a Versions object for.
     * @return Versions object for the given uuid
     * @throws ItemNotFoundException
     *             if an item with linkUuid was not matched in the repository
     * @throws BackbaseConfigurationException
     *             if access to the underlying source failed
     */
    Versions getVersions(String linkUuid) throws ItemNotFoundException, BackbaseConfigurationException;

    /**
     * Creates a new version for the item given by linkUuid.
     * 
     * @param linkUuid
     *            The LinkUuid of the item to set the new version for.
     * @param packageType
     *            the type of the package
     * @param versionName
     *            the name of the new version
     * @param description
     *            the description of the new version
     * @param packageIn
     *            the package content
     * @param status
     *            the status of the new version
     * @param role
     *            the role
     * @throws ItemNotFoundException
     *             if an item with linkUuid does not exist in the repository
     * @return Document
     *             the created document.
     * @throws BackbaseConfigurationException
     *             if access to the underlying source failed.
     * @throws ItemAlreadyExistsException
     *             if the version name is not unique
     */
    Document doPost(String linkUuid, PackageType packageType, String versionName, String description,
            InputStream packageIn, VersionStatuses status, String role)
            throws ItemNotFoundException, ItemAlreadyExistsException, BackbaseConfigurationException;

    /**
     * Returns an uuid of the latest version of the given item. The document should be there, but the latest version
     * does not need to be checked out. If the latest version is checked out, the checked-out document should be
     * returned instead. 
     * 
     * @param documentPath
     *            the document path name; e.g.<br>
     *            for links, use /{@code LINKS_STORE_PATH}/{@code page_uuid}
     * @return the page version ID
     * @throws ContentItemNotFoundException
     *             if an item with linkUuid does not exist in the repository
     * @throws BackbaseConfigurationException
     *             if access to the underlying source failed
     */
    String getLatestVersionByDocumentPath(String documentPath)
            throws ContentItemNotFoundException, BackbaseConfigurationException;

    /**
     * Returns an uuid of the latest version of the given item. The document should be there, but the latest version
     * does not need to be checked out. If the latest version is checked out, the checked-out document should be
     * returned instead. 
     * (Same contract as previous method but works with documentId instead of documentPath.)
     * 
     * @param documentId
     *            the id of the document string
     * @return String 
     *            The page version ID.
     * @throws ContentItemNotFoundException
     *             if an item with linkUuid does not exist in the repository
     * @throws BackbaseConfigurationException
     *             if access to the underlying source failed
     */
    String getLatestVersionId(String documentId) throws ContentItemNotFoundException, BackbaseConfigurationException;

    /**
     * Constructs a {@link ContentVersions} based on the content item reference provided.
     * 
     * @param contentRef
     *            the reference to content item
     * @param folderId
     *            the folder id
     * @return the content versions
     */
    ContentVersions versionContent(String contentRef, String folderId);

    /**
     * Constructs a {@link ContentVersions} based on a set of content item references provided.
     * 
     * @param contentRefs
     *            the references to content items
     * @return the content versions
     * @throws ContentItemNotFoundException if the content item is not found 
     */
    ContentVersions versionContent(Set<String> contentRefs) throws ContentItemNotFoundException;

    /**
     * Returns a {@link VersionBundle} with the stored version of the item given by linkUuid and versionNumber.
     * 
     * @param linkUuid
     *            link UUID of the item to be obtaind.
     * @param versionUuid
     *            the version ID. This <em>should not</em> be a combination of itemUuid and version number.
     * @return VersionBundle with a set of items all in this specific version
     * @throws VersionNotFoundException
     *             if a version with the given version couple was not matched in the repository
     * @throws BackbaseConfigurationException
     *             if access to the underlying source failed
     */
    VersionBundle getVersionedBundle(String linkUuid, String versionUuid)
            throws VersionNotFoundException, BackbaseConfigurationException;

    /**
     * Replaces content items latest version all references with the content references content items provided pointing
     * to the versions provided.
     * 
     * @param contentRefs
     *            a {@link ContentRefs} instance that contains reference versions
     * @throws ContentItemNotFoundException if the content item is not found
     * @throws ContentVersionNotFoundException if the content version is not found  
     */
    void replaceLatestVersionWithVersionAt(ContentRefs contentRefs)
            throws ContentItemNotFoundException, ContentVersionNotFoundException;

}
