/*
 * Wraps another template renderer and caches each rendered string under a key made of item id,
 * template path, context item name, the current user's authorities and the input model. A miss
 * calls the wrapped renderer and stores the result, while a hit returns the stored string. As an
 * event handler it declares six content and item event types, and any such event clears the whole
 * cache, so later renders rebuild their entries.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.events.handling.EventHandlerRegistry;
import com.galdalor.portal.foundation.business.events.impl.content.DeleteContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.UpdateContentEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.RefreshedContentEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * This component decorates another {@link ContentTemplateRenderer}, so that the rendered content
 * is cached until a content or item change event clears the cache.
 */
@Component("cachingContentTemplateRenderer")
public class CachingContentTemplateRenderer implements ContentTemplateRenderer, EventHandler {

    /**
     * The renderer injected under the "externalTemplateRenderer" qualifier; it is called only on a
     * cache miss.
     */
    private final ContentTemplateRenderer contentTemplateRenderer;
    /**
     * The cache named "contentTemplateCache", obtained once in the constructor and shared by every
     * render call and by handleEvent.
     */
    private final Cache contentCache;
    private final SecurityHelper securityHelper;
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingContentTemplateRenderer.class);

    /**
     * Constructor of this component.
     *
     * @param contentTemplateRenderer the component being decorated
     * @param foundationCacheProvider the cache provider
     * @param securityHelper security helper
     * @param eventHandlerRegistry event handler registry
     */
    @Autowired
    public CachingContentTemplateRenderer(@Qualifier("externalTemplateRenderer")
                                          ContentTemplateRenderer contentTemplateRenderer,
                                          @Qualifier("foundationCacheProvider")
                                          FoundationCacheProvider foundationCacheProvider,
                                          @Qualifier("securityHelper")
                                          SecurityHelper securityHelper, EventHandlerRegistry eventHandlerRegistry) {
        this.contentTemplateRenderer = contentTemplateRenderer;
        this.securityHelper = securityHelper;
        contentCache = foundationCacheProvider.getCache("contentTemplateCache");
    }

    @Override
    public String render(final String uuid, final String pTemplateUrl,
            final String contextItemName, final Map<String, String> pInputModel) throws Exception {
        LOGGER.debug("render('{}','{}',inputModel)", pTemplateUrl, contextItemName);
        // Authorities are part of the key, so users with different granted authorities never share
        // a rendered result, even for the same item, template and model.
        Collection<? extends GrantedAuthority> authorities = securityHelper.getAuthoritiesForUser();
        ContentCacheKey cacheKey = new ContentCacheKey(uuid, pTemplateUrl, contextItemName, authorities, pInputModel);
        // Example: a second call with the same five key values, with the authorities in any order,
        // finds the entry stored by the first call and skips rendering.
        Cache.ValueWrapper cached = contentCache.get(cacheKey);
        String result;
        if (cached == null) {
            // An exception from the wrapped renderer propagates before put, so failures are never
            // cached.
            result = contentTemplateRenderer.render(uuid, pTemplateUrl, contextItemName, pInputModel);
            contentCache.put(cacheKey, result);
        } else {
            result = (String) cached.get();
        }
        return result;
    }

    @Override
    public Set<Class<? extends Event>> getSupportedEventClasses() {
        // A new set is built on every call, so callers may change it without affecting this
        // handler.
        Set<Class<? extends Event>> result = new HashSet<Class<? extends Event>>();
        result.add(RefreshedContentEvent.class);
        result.add(DeleteContentEvent.class);
        result.add(UpdateContentEvent.class);
        result.add(DeleteItemEvent.class);
        result.add(UpdateItemEvent.class);
        result.add(UpdateItemRightsEvent.class);
        return result;
    }

    @Override
    public void handleEvent(final Event pEvent) throws EventHandlerException {
        LOGGER.debug("handleEvent({})", pEvent.getClass().getSimpleName());
        // Every supported event clears all entries, not only those for the affected item or
        // content; the event itself is used only for logging.
        contentCache.clear();
    }

    @Override
    public int getPriority() {
        LOGGER.debug("getPriority()");
        // Fixed priority of zero; compareTo orders handlers by this value.
        return 0;
    }

    @Override
    public boolean isSynchronousEventProcessing() {
        // Always true, requesting synchronous handling.
        return true;
    }

    @Override
    public int compareTo(final EventHandler otherHandler) {
        // Handlers sort in ascending priority: with this handler at 0, another at 5 gives -1,
        // another at 0 gives 0, and another at -1 gives 1.
        if (this.getPriority() < otherHandler.getPriority()) {
            return -1;
        }
        if (this.getPriority() == otherHandler.getPriority()) {
            return 0;
        }
        return 1;
    }

    /**
     * Value object used as the cache key; equals and hashCode use the same five fields, so equal
     * keys hash alike.
     */
    static final class ContentCacheKey {
        private final String itemUUID;
        private final String templatePath;
        private final String contextItemName;
        private final Set<GrantedAuthority> authorities;
        private final Map<String, String> inputModel;

        ContentCacheKey(String uuid, String templatePath, String contextItemName,
                Collection<? extends GrantedAuthority> authorities, Map<String, String> pInputModel) {
            this.itemUUID = uuid;
            this.templatePath = templatePath;
            this.contextItemName = contextItemName;
            // Authorities must be non-null and are copied into a HashSet, so their order is
            // ignored, duplicates collapse and later changes to the caller's collection don't
            // alter the key; the input model is kept by reference.
            this.authorities = new HashSet<>();
            this.authorities.addAll(authorities);
            this.inputModel = pInputModel;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            ContentCacheKey cacheKey = (ContentCacheKey) other;

            // Each field is compared null-safely, and two null values count as equal.
            if (!authorities.equals(cacheKey.authorities)) {
                return false;
            }
            if (contextItemName != null ? !contextItemName.equals(cacheKey.contextItemName)
                    : cacheKey.contextItemName != null) {
                return false;
            }
            if (inputModel != null ? !inputModel.equals(cacheKey.inputModel) : cacheKey.inputModel != null) {
                return false;
            }
            if (templatePath != null ? !templatePath.equals(cacheKey.templatePath) : cacheKey.templatePath != null) {
                return false;
            }
            if (itemUUID != null ? !itemUUID.equals(cacheKey.itemUUID) : cacheKey.itemUUID != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination in which null fields contribute 0; the field
            // order differs from equals without affecting correctness.
            int result = templatePath != null ? templatePath.hashCode() : 0;
            result = 31 * result + (contextItemName != null ? contextItemName.hashCode() : 0);
            result = 31 * result + (itemUUID != null ? itemUUID.hashCode() : 0);
            result = 31 * result + authorities.hashCode();
            result = 31 * result + (inputModel != null ? inputModel.hashCode() : 0);
            return result;
        }
    }

}
