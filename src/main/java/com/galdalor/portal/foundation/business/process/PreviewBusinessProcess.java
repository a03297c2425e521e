package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.versioning.RestoreWarnings;

/**
 * Business service for rendering preview.
 */
public interface PreviewBusinessProcess {

    /**
     * builds page preview based on pageUuid and versionUuid.
     * @param pageUuid
     *            The unique ID of the page.
     * @param versionUuid
     *            The unique ID of the version.
     * @return A page with flattened object graph to be rendered.
     * @throws ItemNotFoundException
     *             item not found exception
     * @throws VersionNotFoundException
     *             Version not found exception
     * @throws VersioningException
     *             versioning exception.
     */
    Page buildPageAtVersion(String pageUuid, String versionUuid) throws ItemNotFoundException,
        VersionNotFoundException, VersioningException;

    /**
     * Retrieves a link using specified version entry uuid.
     *
     * @param linkUuid
     *            the uuid of the specified link.
     * @param versionUuid
     *            the uuid of the specified version entry.
     * @return the link with the data of the specified version.
     * @throws ItemNotFoundException
     *             the item with specified uuid was not found.
     * @throws VersionNotFoundException
     *             the specified version does not exist.
     * @throws VersioningException
     *             the versioning exception.
     */
    Link buildLinkAtVersion(String linkUuid, String versionUuid) throws ItemNotFoundException,
        VersionNotFoundException, VersioningException;

    /**
     * Retrieves warnings that are generated after restoring a version.
     *
     * @param pageUuid
     *            The unique ID of the page.
     * @param versionUuid
     *            The unique ID of the version.
     * @return the list of warnings
     * @throws VersioningException
     *             the versioning exception.
     * @throws ItemNotFoundException
     *             the item with specified uuid was not found.
     */
    RestoreWarnings getRestoreWarnings(String pageUuid, String versionUuid) throws VersioningException,
        ItemNotFoundException;
}
