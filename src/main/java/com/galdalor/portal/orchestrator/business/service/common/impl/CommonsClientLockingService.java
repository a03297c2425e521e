/*
 * Locks and unlocks content items in a content repository through an injected locking client. Each
 * public method first turns the item collection into a ContentRefs keyed by the repository id. It
 * then builds a fresh ContentHost from the repository's connection details and hands both to the
 * client, so no connection state is kept between calls.
 */
package com.galdalor.portal.orchestrator.business.service.common.impl;

import com.galdalor.portal.commons.api.content.ContentHost;
import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.LockingClient;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.orchestrator.business.service.common.ContentLockingService;
import com.galdalor.portal.orchestrator.domain.CMSRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * {@link ContentLockingService} implementation for use against the {@link LockingClient}
 */
@Service("commonsclientlocking")
public class CommonsClientLockingService implements ContentLockingService {

	/**
	 * Field-injected by Spring and used by every public method, so the class only works when
	 * created by the container.
	 */
	@Autowired
	private LockingClient lockingClient;
	
	/**
	 * Logger object.
	 */
	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(CommonsClientLockingService.class);
			
	@Override
	public void lockItems(Collection<ContentItemRef> itemsToLock, CMSRepository cmsRepository) {
		LOGGER.debug("lockItems()");
		ContentRefs contentRefs = getContentRefs(cmsRepository, itemsToLock);
		lockingClient.lockContent(convertCmsRepository(cmsRepository), contentRefs);
	}

	@Override
	public void unlockItems(Collection<ContentItemRef> itemsToUnlock, CMSRepository cmsRepository) {
		LOGGER.debug("unlockItems()");
		ContentRefs contentRefs = getContentRefs(cmsRepository, itemsToUnlock);
		lockingClient.unlockContent(convertCmsRepository(cmsRepository), contentRefs);
	}

	@Override
	public void unlockPublishedItems(Collection<ContentItemRef> itemsToUnlock, PublishActionType publishActionType, CMSRepository cmsRepository) {
		LOGGER.debug("unlockPublishedItems()");
		ContentRefs contentRefs = getContentRefs(cmsRepository, itemsToUnlock);
		// Only UNPUBLISH takes the unpublished path; any other action type, including null because
		// UNPUBLISH.equals(null) is false, unlocks the items as published.
		if (PublishActionType.UNPUBLISH.equals(publishActionType)) 
		{
			lockingClient.unlockAsUnPublished(convertCmsRepository(cmsRepository), contentRefs);	
		} else {
			lockingClient.unlockAsPublished(convertCmsRepository(cmsRepository), contentRefs);
		}
	}

	/**
	 * Convert a {@link CMSRepository} to a {@link com.galdalor.portal.commons.api.content.ContentHost} object
	 * @param cmsRepository The repository definition to convert
	 * @return {@link com.galdalor.portal.commons.api.content.ContentHost}
	 */
	private ContentHost convertCmsRepository(CMSRepository cmsRepository) {
		LOGGER.debug("initializeContentHost()");
		// A new ContentHost is built on every call from the repository's address, port, context
		// path, user, password and repository id.
		return new ContentHost(cmsRepository.getAddress(), cmsRepository.getPort(),cmsRepository.getContextPath(), cmsRepository.getUser(), cmsRepository.getPassword(), cmsRepository.getRepositoryId());
	}
	
	/**
	 * Create a {@link ContentRefs} object from a series of {@link ContentItemRef} objects and the repository id
	 * @param cmsRepository The source repository definition
	 * @param pContentToExport A collection of {@link ContentItemRef} objects
	 * @return {@link ContentRefs}
	 */
	private ContentRefs getContentRefs(CMSRepository cmsRepository, Collection<ContentItemRef> pContentToExport) {
		ContentRefsImpl contentRefs = new ContentRefsImpl();
		for (ContentItemRef contentItemRef : pContentToExport) {
			// Every ref carries the same repository id, the item's name and a null third argument,
			// so items are identified by name within one repository; an empty collection yields an
			// empty ContentRefs that is still sent to the client.
			contentRefs.addContentRef(new ContentRefsImpl.ContentRef(cmsRepository.getRepositoryId(),contentItemRef.getItemName(),null));
		}
		return contentRefs;
	}
}
