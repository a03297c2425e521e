package com.galdalor.portal.orchestrator.business.service.backbase.impl;

import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.service.backbase.CacheInvalidationService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of the {@link PortalBusinessService}.
 */
@Service("portalServerBusinessService")
public class PortalBusinessServiceImpl implements PortalBusinessService, CacheInvalidationService {

	/**
	 * Dao for portal server communication operations.
	 */
	private final PortalServerDao portalServerDao;

	/**
	 * Constructor for the PortalServerBusinessService ServiceImpl.
	 *  
	 * @param pPortalServerDao Dao for portal server communication operations
	 */
	@Autowired	
	public PortalBusinessServiceImpl (PortalServerDao pPortalServerDao) {
		portalServerDao = pPortalServerDao; 		
	}	
	
	/**
	 * Get a PublicationSet containing the required items for publishing to a portal server. 
	 * 
	 * @param pPortalServerHost a {@link Host} representing the source portal server from which the PublicationSet will be retrieved.
	 * @param pItemToPublish	An {@link SourceItemRef} describing the item to be published
	 * @return	A PublicationSet containing a list of dependencies describing portal items at their source in the source CE Portal.
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 * @throws ItemNotFoundException - If the PublicationSet could not be retrieved due to an item not being found
	 */
	@Override
	public PublicationSet getPublicationSet(Host pPortalServerHost, SourceItemRef pItemToPublish) throws PortalServerCommunicationException,
			ItemNotFoundException {
		
		// Content and content-repository items are not published through the portal server, so the
		// DAO is never called for them and an empty PublicationSet is returned instead. The type
		// check also runs first, so a null item type fails here before any remote call.
		if (contentOnlyPublication(pItemToPublish)) {
			return new PublicationSet();
		}
		
		PublicationSet publicationSet = this.portalServerDao.getPublicationSet(pPortalServerHost, pItemToPublish);
		Collection<ItemRef> itemRefs = publicationSet.getItemRefs();
		// Every returned dependency takes the action type of the requested item, so an unpublish
		// request marks all its dependencies for unpublish too. Any action type the DAO set on
		// them is overwritten.
		setPublishActionType(itemRefs, pItemToPublish.getPublishActionType());
		return publicationSet;
	}
	
	/**
	 * The match ignores case, so "content", "Content" and "CONTENT" all count as content-only. Any
	 * other type, including an empty string, goes on to the portal server.
	 */
	private boolean contentOnlyPublication(SourceItemRef pItemToPublish) {
		if (pItemToPublish.getItemType() == null) {
			// The null check is explicit because calling toUpperCase on a null type would throw
			// anyway, only without naming the field.
			throw new NullPointerException("Item.itemType can not be null");
		}
		String upperCaseItemType = pItemToPublish.getItemType().toUpperCase();
		return ("CONTENT".equals(upperCaseItemType) || "CONTENTREPOSITORY"
				.equals(upperCaseItemType));
	}

	/**
	 * This changes the given ItemRef objects in place rather than copying them. An empty
	 * collection leaves everything unchanged.
	 */
	public void setPublishActionType(Collection<ItemRef> itemRefs, PublishActionType publishActionType) {
		for (ItemRef itemRef : itemRefs) {
			itemRef.setPublishActionType(publishActionType);
		}
	}	
	/**
	 * Locks the specified items within a portal server
	 * 
	 * @param pPortalServerHost 	{@link Host} representing the source portal server 
	 * @param pItemsToLock	An {@link ItemRefs} containing the items to be locked in the portal server.
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 */	
	@Override
	public void lock(Host pPortalServerHost, ItemRefs pItemsToLock) throws PortalServerCommunicationException {
		portalServerDao.lockItems(pPortalServerHost, pItemsToLock);
	}

	/**
	 * Rejects the items on the portal server on behalf of the given user, passing the reject
	 * message through unchanged.
	 */
	@Override
	public void reject(Host portalServerHost, ItemRefs itemRefs, String user, String rejectMessage) throws PortalServerCommunicationException {
		portalServerDao.rejectItems(portalServerHost, itemRefs, user, rejectMessage);
	}

	/**
	 * Approves the items on the portal server on behalf of the given user.
	 */
	@Override
	public void approve(Host portalServerHost, ItemRefs itemRefs, String user) throws PortalServerCommunicationException {
		portalServerDao.approveItems(portalServerHost, itemRefs, user);
	}
	
	/**
	 * Unlocks the given items on the portal server.
	 */
	@Override
	public void unlock(Host portalServerHost, ItemRefs itemRefs) throws PortalServerCommunicationException {
		// An empty ItemRefs never reaches the DAO, so no unlock request goes to the server when
		// there is nothing to unlock. A null itemRefs fails here.
		if (!itemRefs.isEmpty()) {
			portalServerDao.unlockItems(portalServerHost, itemRefs);
		}
	}

	/**
	 * Exports, from the specified portal server, the items specified within the {@link ItemRefs}.
	 * 
	 * @param pPortalServerHost  {@link Host} representing the source portal server
	 * @param pItemsToExport	A {@link Collection} of {@link ItemRefs} containing the items to be published from the Portal Server
	 * @return {@link InputStream} The zip {@link InputStream}.
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 */	
	@Override
	public InputStream export(Host pPortalServerHost, ItemRefs pItemsToExport) throws PortalServerCommunicationException {
		return portalServerDao.export(pPortalServerHost, pItemsToExport);
	}
	
	/**
	 * Publishes, to the portal server, the bundle contained in the {@link InputStream} supplied as a parameter
	 * 
	 * @param pPortalServerHost 	{@link Host} representing the target portal server	
	 * @param pPortalServerBundle	{@link InputStream} containing a zipped portal server bundle, for publishing to the target portal server
	 * @param pContextName			The context name for the target Portal Server instance
	 * @return	The {@link PublishResult} returned from the target portal server
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 */	
	@Override
	public PublishResult publish(Host pPortalServerHost, InputStream pPortalServerBundle, String pContextName) throws PortalServerCommunicationException {
		return portalServerDao.publish(pPortalServerHost, pPortalServerBundle, pContextName);
	}
	
	
	/**
	 * Clears the target portal server templating content service cache.
	 * 
	 * @param pPortalServerHost {link Host} representing the target portal server
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 */	
	@Override
	public void clearTemplatingContentCache(Host pPortalServerHost) throws PortalServerCommunicationException {
		portalServerDao.clearTemplatingContentCache(pPortalServerHost);
	}
	
	/**
	 * Clear the target portal server in preparation for a full portal restore 
	 * 
	 * @param portalServerHost {link Host} representing the target portal server
	 * @throws PortalServerCommunicationException - Any external comms breakdown (proxy. server...)
	 */	
	@Override
	public void clearPortalForRepublish(Host portalServerHost, String contextName) throws PortalServerCommunicationException {
		portalServerDao.clearPortalForRepublish(portalServerHost, contextName);
	}
	
	/**
	 * Exports a whole portal by name. The two flags are passed straight to the DAO, which decides
	 * whether groups are included and whether only the model is exported.
	 */
	@Override
	public ExportBundle exportPortal(Host portalServerHost, String portalName, boolean includeGroups, boolean modelOnly) throws PortalServerCommunicationException {
		return portalServerDao.exportPortal(portalServerHost, portalName, includeGroups, modelOnly);
	}
	
	/**
	 * Imports a portal server bundle together with its resource bundle and returns the DAO's
	 * string result. portalsToAddTo is handed over unchanged.
	 */
	@Override
	public String importBundleAndResources(Host host, File portalServerBundle, File resourceBundle, String[] portalsToAddTo) throws PortalServerCommunicationException {
		return portalServerDao.importBundleAndResources(host, portalServerBundle, resourceBundle, portalsToAddTo);
	}
	
	/**
	 * Unlike the other operations, this declares no PortalServerCommunicationException.
	 */
	@Override
	public void cancelImport(Host host) {
		portalServerDao.cancelImport(host);
	}
	
	/**
	 * Unlocks the named portal. This can also throw ItemNotFoundException, unlike the item-level
	 * unlock.
	 */
	@Override
	public void unlockPortal(Host portalServerHost, String portalName) throws PortalServerCommunicationException, ItemNotFoundException {
		portalServerDao.unlockPortal(portalServerHost, portalName);
	}
	
	/**
	 * Returns whatever repository name the DAO reports as mapped to the portal.
	 */
	@Override
	public String getMappedRepository(Host host, String portalName) throws PortalServerCommunicationException {
		return portalServerDao.getMappedRepository(host, portalName);
	}
	
	/**
	 * Clears the portal server caches, except those named in excludeList. Both the skipping and
	 * any null handling are left to the DAO.
	 */
	@Override
	public void clearCaches(Host host, List<String> excludeList) throws PortalServerCommunicationException {
		portalServerDao.clearCaches(host, excludeList);
	}

}
