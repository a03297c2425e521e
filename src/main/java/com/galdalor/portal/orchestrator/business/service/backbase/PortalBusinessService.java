package com.galdalor.portal.orchestrator.business.service.backbase;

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

/**
 * Portal Business Services.
 */
public interface PortalBusinessService {

    /**
     * @param host target host
     * @param itemRef item ref from which to get the publication set.
     * @return publication set
     * @throws PortalServerCommunicationException thrown if a communication error occurs during publication set
     * retrieval.
     * @throws ItemNotFoundException thrown if the given itemRef does not exist on the target host.
     */
    PublicationSet getPublicationSet(Host host, SourceItemRef itemRef) throws
            PortalServerCommunicationException, ItemNotFoundException;

    /**
     * Locks the draft instances of the supplied item refs to prevent editing.
     *
     * @param host     target host.
     * @param itemRefs Collection of item refs
     */
    void lock(Host host, ItemRefs itemRefs) throws PortalServerCommunicationException;

    /**
     * Reject items on the target host.
     *
     *
     * @param host The target host.
     * @param itemRefs The items to reject.
     * @param publisher The publisher of the items.
     * @param messages Any messages to tell the publisher why the reject happened.
     */
    void reject(Host host, ItemRefs itemRefs,
                String publisher,
                String messages)
            throws PortalServerCommunicationException;

    /**
     * Approve items on the target host.
     * @param host The target host.
     * @param itemRefs The items to approve.
     * @param pToken Which token to approve with.
     */
    void approve(Host host, ItemRefs itemRefs, String pToken)
            throws PortalServerCommunicationException;

    /**
     * Unlock the supplied item refs.
     *
     * @param host     target host.
     * @param itemRefs Item refs to unlock
     * @throws PortalServerCommunicationException If the communication to the target host fails.
     */
    void unlock(Host host, ItemRefs itemRefs)
            throws PortalServerCommunicationException;

    /**
     * Extract the supplied item references to a bundle file.
     *
     * @param host     target host.
     * @param itemRefs Refs of the items to export.
     * @return the export bundle as a stream that must be closed.
     * @throws PortalServerCommunicationException If the communication to the target host fails.
     */
    InputStream export(Host host, ItemRefs itemRefs)
            throws PortalServerCommunicationException;

    /**
     * Publish the given bundle to the supplied host.
     *
     * @param host         target host.
     * @param bundleStream The bundle stream to publish.
     * @param bundleName   The name of the bundle being published.
     * @return the result of the publish from the portal server.
     * @throws PortalServerCommunicationException If the communication to the target host fails.
     */
    PublishResult publish(Host host, InputStream bundleStream, String bundleName)
            throws PortalServerCommunicationException;

    /**
     * Clear the data source content cache of the target host.
     *
     * @param host         target host.
     * @throws PortalServerCommunicationException If the communication to the target host fails.
     */
    void clearTemplatingContentCache(Host host)
            throws PortalServerCommunicationException;

    /**
     * Clear a portal for a republish.
     *
     * @param host the target host.
     * @param portalName  the portal to clear.
     */
    void clearPortalForRepublish(Host host,  String portalName)
            throws PortalServerCommunicationException;

    /**
     * Extract the supplied portal to a bundle.
     *
     * @param host             target host.
     * @param portalName       Name of portal to extract.
     * @param includeContent   Whether the bundle should contain content.
     * @param includeResources Whether to include resources
     * @return the export bundle.
     * @throws PortalServerCommunicationException If the communication to the target host fails.
     */
    ExportBundle exportPortal(Host host, String portalName, boolean includeContent, boolean includeResources)
            throws PortalServerCommunicationException;


    /**
     * Import a bundle and resource to the target portal.
     *
     * @param host              target host.
     * @param resourcesFile     the resources archive to import.
     * @param portalBundleFile  the portal bundle file to import.
     * @param portalImportOptions   portal import options.
     * @return id of the import request.
     * @throws PortalServerCommunicationException
     */
    String importBundleAndResources(Host host, File portalBundleFile, File resourcesFile, String[] portalImportOptions)
            throws PortalServerCommunicationException;

    /**
     * Cancel the import.
     *
     * @param host target host.
     */
    void cancelImport(Host host);


    /**
     * Unlocks the supplied portal.
     *
     * @param host              target host.
     * @param portalRef         the reference to the portal.
     * @throws PortalServerCommunicationException
     */
    void unlockPortal(Host host, String portalRef)
            throws PortalServerCommunicationException, ItemNotFoundException;

    /**
     * Gets the repository that's mapped to the portal.
     *
     * @param host              target host.
     * @param portalName        the name of the portal.
     * @return the repository mapped to the portal.
     * @throws PortalServerCommunicationException
     */
    String getMappedRepository(Host host, String portalName)
            throws PortalServerCommunicationException;

}
