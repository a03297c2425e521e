package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.PublishingException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.PublishResult;

import java.util.Map;

/**
 * Process orchestrating actions, needed to perform publish (for page level
 * export / import actions).
 */
public interface PublishingBusinessProcess {

    /**
     * Perform export operation for set of item references.
     * 
     * @param itemRefs
     *            to export
     * @return created bundle
     * @throws FoundationException
     */
    Bundle export(final ItemRefs itemRefs)
        throws FoundationException;

    /**
     * Perform import operation for exported bundle.
     * 
     * @param bundle
     *            return by export operation or deserialized from request body.
     * @param publishResult
     *            result object for publishing
     * @param publishActionType
     *            performed import action
     * @throws PublishingException
     */
    void publish(final Bundle bundle, final PublishResult publishResult, final PublishActionType publishActionType)
        throws PublishingException;

    /**
     * Execute the publish action. Return a map of Global Model cache entities
     * indexed by portal
     * 
     * @param bundle
     *            to publish
     * @param publishResult
     *            object for publishing
     * @return map of cache entities indexed by portal
     * @throws PublishingException
     */
    Map<Item, GlobalModelCacheEntity> executePublishingProcess(final Bundle bundle, final PublishResult publishResult)
        throws PublishingException;

    /**
     * Repopulate the cache of the GlobalModelCacheEntities of the set of portals
     * 
     * @param cacheEntries
     *            map of cache entities indexed by portal
     * @throws PublishingException
     */
    void repopulateCache(final Map<Item, GlobalModelCacheEntity> cacheEntries)
        throws PublishingException;
    
    
    /**
     * Clear cache for portal that has already been published.
     * 
     * @param portalId
     *            to clear.
     * @throws ItemNotFoundException
     */
    void clearPortalForRepublish(final String portalId)
            throws ItemNotFoundException;
}
