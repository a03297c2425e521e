package com.galdalor.portal.orchestrator.business.service.common;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.orchestrator.domain.CMSRepository;

import java.util.Collection;

/**
 * Service layer component for content locking operations.
 */
public interface ContentLockingService {
	
	/**
	 * Lock the specified Objects contained within a {@link ContentRefs} object.
	 * 
	 * @param itemRefs The {@link Collection} of { @link ContentItemRef} representing the Content Objects to be locked
	 * @param cmsRepository 
	 */
	void lockItems(Collection<ContentItemRef> itemRefs, CMSRepository cmsRepository);
	
	/**
	 * Unlock a set of locked Objects contained within a {@link ContentRefs} object.
	 * 
	 * @param itemRefs The {@link Collection} of { @link ContentItemRef} representing the Content Objects to be unlocked.
	 * @param cmsRepository 
	 */
	void unlockItems(Collection<ContentItemRef> itemRefs, CMSRepository cmsRepository);
	
	/**
	 * Unlock a collection of locked Objects contained within a {@link ContentRefs} object, modified according to publish action type.
	 * 
	 * @param itemRefs The {@link Collection} of { @link ContentItemRef} representing the Content Objects to be unlocked.
	 * @param publishActionType The Publish action type
	 * @param cmsRepository 
	 */
	public void unlockPublishedItems(Collection<ContentItemRef> itemRefs, PublishActionType publishActionType, CMSRepository cmsRepository);
	
}
