package com.galdalor.portal.orchestrator.integration.backbase;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.commons.api.publishing.ValidationResults;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface PortalServerDao {

    /**
     * Obtains a Portal Server PublicationSet, based on the given SourceItemRef.
     *
     * @param pHost          host settings. Not null.
     * @param pSourceItemRef sourceItemRef to exclude from the PublicationSet
     * @return the corresponding PublicationSet. Not null.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server, itemnotfound
     */
    PublicationSet getPublicationSet(final Host pHost, final SourceItemRef pSourceItemRef) throws PortalServerCommunicationException, ItemNotFoundException;

    /**
     * Locks the given items in the Portal Server.
     *
     * @param pHost   host settings. Not null.
     * @param pItemRefs a collection of SourceItemRefs
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void lockItems(final Host pHost, final ItemRefs pItemRefs) throws PortalServerCommunicationException;

    /**
     * @param pHost   host settings. Not null.
     * @param pItemRefs The items to approve
     * @param pComment The comment to approve with
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void approveItems(final Host pHost, final ItemRefs pItemRefs, final String pComment) throws PortalServerCommunicationException;

    /**
     * @param pHost   host settings. Not null.
     * @param portalName the portal to unlock
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void unlockPortal(final Host pHost, final String portalName) throws PortalServerCommunicationException, ItemNotFoundException;


    /**
     * @param pHost   host settings. Not null.
     * @param pItemRefs The items to unapprove
     * @param pReason The comment to reject with
     * @param notificationMessage The notification to reject with
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void rejectItems(final Host pHost, final ItemRefs pItemRefs, final String pReason, final String notificationMessage) throws PortalServerCommunicationException;

    /**
     * Unlocks the given items in the Portal Server.
     *
     * @param pHost   host settings. Not null.
     * @param pItemRefs a collection of SourceItemRefs
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void unlockItems(final Host pHost, final ItemRefs pItemRefs) throws PortalServerCommunicationException;

    /**
     * Returns an InputStream that can be used to read a Portal Server Export zip file bundle, containing the given items.
     *
     * @param pHost   host settings. Not null.
     * @param pItemRefs a collection of SourceItemRefs
     * @return an InputStream that can be used to read a zip file. Not null. Must be closed after use.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    InputStream export(final Host pHost, final ItemRefs pItemRefs) throws PortalServerCommunicationException;

    /**
     * Publishes the given bundle in the Portal Server.
     *
     * @param pHost            host settings. Not null.
     * @param pInputStream     an InputStream supplying a zip file with a Portal Server Publishing Bundle. Not null.
     * @param pPublicationDate publication date to publish at, or null to publish immediately.
     * @return the result of the publication operation. Not null.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    PublishResult publish(final Host pHost, final InputStream pInputStream, final String pPublicationDate) throws PortalServerCommunicationException;

    /**
     * Clear the Portal Server templating content cache.
     *
     * @param pHost host settings. Not null.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void clearTemplatingContentCache(final Host pHost) throws PortalServerCommunicationException;

    /**
     * Clear the Portal Server's artifacts for republising, except the portalUnit and portalUgSettings.
     * @param pHost host settings. Not null.
     * @param portalName name of the portal
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void clearPortalForRepublish(final Host pHost, final String portalName) throws PortalServerCommunicationException;

    /**
     * Exports the bundle of a given portal from the Portal Server.
     *
     * @param pHost host settings. Not null.
     * @param portalName name of the portal
     * @param includeContent include content in the bundle
     * @param modelOnly export only the model of the portal
     * @return the ExportBundle object for the portal bundle.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    ExportBundle exportPortal(final Host pHost, final String portalName, final boolean includeContent,
            final boolean modelOnly) throws PortalServerCommunicationException;

    /**
     * Imports a portal bundle and it's associated resources to the given Portal Server.
     *
     * @param pHost            host settings. Not null.
     * @param pPortalFile      File for the portal. Not null.
     * @param resourceFile     File for the portal resources. Can be null if there are no resources.
     * @param groupsToRestore the String array of the associated groups to restore that have been extracted from the bundle zip. Can be null
     * @return a String with Import details.
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    String importBundleAndResources(final Host pHost, final File pPortalFile, final File resourceFile, final String[] groupsToRestore) throws PortalServerCommunicationException;

	/**
	 * Validates the given itemRefs for dependencies against all items in the portalserver
	 * @param pHost host settings. Not null.
	 * @param pItemRefs a collection of SourceItemRefs
     * @return result containing missing item dependencies for all source items in itemRefs
	 * @throws PortalServerCommunicationException in case of errors from the Portal Server
	 */
	ValidationResults validate(final Host pHost, final ItemRefs pItemRefs) throws PortalServerCommunicationException;

    ValidationResult validateContentReferences(final Host pHost, ContentItemRefs contentItemRefs) throws PortalServerCommunicationException;

    ItemRefs determinePublishOrder(final Host pHost, ItemRefs pItemRefs) throws PortalServerCommunicationException;

    String getMappedRepository(Host portalserver, String repositoryName) throws PortalServerCommunicationException;

    /**
     * Stops an import into the Portal Server.
     * @param pHost host settings. Not null.
     */
    void cancelImport(final Host pHost);

    /**
     * Clears the caches of the Portal Server.
     * @param pHost host settings. Not null.
     * @param excludeList the names of the caches to keep
     * @throws PortalServerCommunicationException in case of errors from the Portal Server
     */
    void clearCaches(final Host pHost, final List<String> excludeList) throws PortalServerCommunicationException;
}
