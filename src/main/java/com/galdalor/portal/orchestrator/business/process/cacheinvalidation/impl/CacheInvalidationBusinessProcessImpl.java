/*
 * Clears caches on the content repository and on the portal server, but only when the configured
 * cache-flush switch is on; otherwise invalidate just logs a warning. Content caches are cleared
 * first and portal caches second. Each step gets its own Host and passes it, with an empty list,
 * to one of two CacheInvalidationService beans chosen by qualifier. A content failure of any kind
 * is logged and does not stop the portal step, while the portal step catches only
 * PortalServerCommunicationException.
 */
package com.galdalor.portal.orchestrator.business.process.cacheinvalidation.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.cacheinvalidation.CacheInvalidationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.CacheInvalidationService;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;

import java.util.LinkedList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation of the business process CacheInvalidationBusinessProcess.
 */
@Service("cacheInvalidationBusinessProcess")
public class CacheInvalidationBusinessProcessImpl implements CacheInvalidationBusinessProcess {
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(CacheInvalidationBusinessProcessImpl.class);

    private final ConfigurationBusinessService configurationBusinessService;

    private final ContentBusinessService contentBusinessService;

    /**
     * Both cache services share one interface type; the constructor qualifiers decide which one
     * clears content caches and which one clears portal caches.
     */
    private final CacheInvalidationService contentCacheInvalidationService;

    private final CacheInvalidationService portalCacheInvalidationService;

    @Autowired
    public CacheInvalidationBusinessProcessImpl(
            ConfigurationBusinessService configurationBusinessService,
            ContentBusinessService contentBusinessService,
            @Qualifier("contentBusinessService") CacheInvalidationService contentCacheInvalidationService,
            @Qualifier("portalServerBusinessService") CacheInvalidationService portalCacheInvalidationService) {
        this.configurationBusinessService = configurationBusinessService;
        this.contentBusinessService = contentBusinessService;
        this.contentCacheInvalidationService = contentCacheInvalidationService;
        this.portalCacheInvalidationService = portalCacheInvalidationService;
    }

    @Override
    public void invalidate() {
        // The switch is read from configuration on each call, not kept in a field.
        if (!configurationBusinessService.getConfiguration().getCacheFlushConfiguration().isEnabled()) {
            LOGGER.warn(LogEvents.WARN.CACHE_FLUSH_DISABLED);
        } else {
            invalidateInternal();
        }
    }

    private void invalidateInternal() {
        // Content goes first; because invalidateContentCaches catches every exception, the portal
        // step still runs when content clearing fails.
        invalidateContentCaches();
        invalidatePortalCaches();
    }

    private void invalidatePortalCaches() {
        Host portalServerHost = configurationBusinessService.getPortalServerHost();
        try {
            // Exceptions other than PortalServerCommunicationException are not caught here and
            // propagate out of invalidate.
            portalCacheInvalidationService.clearCaches(portalServerHost, new LinkedList<>());
        } catch (PortalServerCommunicationException e) {
            LOGGER.warn(LogEvents.WARN.CLEAR_PORTAL_CACHE_UNSUCCESSFULL, portalServerHost.getUrl(), e.getMessage());
        }
    }

    private void invalidateContentCaches() {
        try {
            // When content is disabled, nothing is cleared and nothing is logged.
            if (configurationBusinessService.isContentEnabled()) {
                CMSRepository cmsRepository = contentBusinessService.getGlobalRepository();
                // The host is built from the global repository's URL and credentials and is typed
                // as a content-services host.
                Host host = Host.fromUrl(cmsRepository.getUrl(), HostType.CONTENT_SERVICES, cmsRepository.getUser(), cmsRepository.getPassword());
                contentCacheInvalidationService.clearCaches(host, new LinkedList<>());
            }
        } catch (Exception e) {
            // This catch also covers failures in the configuration lookup and in building the
            // host, not only in clearCaches.
            LOGGER.warn(LogEvents.WARN.CLEAR_CONTENT_CACHE_UNSUCCESSFULL, e.getMessage(), e);
        }
    }
}
