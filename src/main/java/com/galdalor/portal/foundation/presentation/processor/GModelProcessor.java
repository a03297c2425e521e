/*
 * Renders model-type dynamic content through a renderer chosen by the content's renderer
 * attribute, and caches the resulting HTML in a named Spring cache. processDynamicContent builds a
 * cache key from five parts: the item, the user's authority key, the current link, an optional
 * request attribute and the content's own key. getCachableContent either serves a cache hit or
 * renders into a string buffer, and stores the result only when the content counts as static.
 * Expected renderer failures are logged and swallowed, keeping whatever output was produced before
 * the failure.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.AbstractGModelRenderer;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.GModelRendererRegistry;
import com.galdalor.portal.foundation.presentation.util.CacheUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.output.StringBuilderWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The model content processor.
 */
@Component("gModelProcessor")
public class GModelProcessor extends AbstractDynamicContentProcessor {

    private static final Set<ContentType> KEYS;

    /**
     * Name handed to the cache provider in the constructor to obtain the cache.
     */
    public static final String GMODEL_CACHE_NAME = "gModelCache";


    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(GModelProcessor.class);
    /**
     * Attribute whose resolved value decides the link-specific static override in getContent.
     */
    private static final String ATTR_OBJECT_TYPE = "objectType";
    /**
     * Attribute naming the renderer to look up in the renderer registry.
     */
    private static final String ATTR_RENDERER = "renderer";

    /**
     * Holds rendered HTML strings under the composite key built in processDynamicContent.
     */
    private final Cache gModelCache;
    private final GModelRendererRegistry gModelRendererRegistry;
    private final SecurityHelper securityHelper;

    /**
     * Optional injection. When it is absent, the dynamicCacheKey request attribute is ignored and
     * the key is built without it.
     */
    @Autowired(required = false)
    private transient HttpServletRequest servletRequest;

    static {
        Set<ContentType> tmpKeys = new HashSet<>(1);
        tmpKeys.add(ContentType.GMODEL);
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Instantiates a new G model processor.
     *
     * @param foundationCacheProvider cache provider
     * @param pGModelRendererRegistry GModel renderer registry
     * @param pSecurityHelper security helper
     */
    @Autowired
    public GModelProcessor(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider,
        GModelRendererRegistry pGModelRendererRegistry,
        @Qualifier("securityHelper") SecurityHelper pSecurityHelper) {
        this.gModelCache = foundationCacheProvider.getOrCreateCache(GMODEL_CACHE_NAME);
        this.gModelRendererRegistry = pGModelRendererRegistry;
        this.securityHelper = pSecurityHelper;
    }

    @Override
    protected void enhanceDynamicContent(DynamicContent dynamicContent) {
        addClassForDynamicType(dynamicContent, "bp-g-model");
    }

    @Override
    protected void processDynamicContent(DynamicContent pDynamicContent, Item pItem, Writer pWriter)
            throws Exception {
        // manage cache key for g model content
        StringBuilder tempKey = new StringBuilder(500);
        // The key has the form uuid-authorityKey[-linkUuid][dynamicKey]contentKey. Take item "i1",
        // authorities "a", link "l1", no request attribute and content key "k": the key is
        // "i1-a-l1k". Including authorities and the link keeps requests that differ in those from
        // sharing cached HTML.
        String itemName = pItem.getUuid();
        tempKey.append(itemName).append('-');
        String authorityKey = ThreadLocalRequestContext.getContext().getAuthoritiesCacheKey();
        Link link = ThreadLocalRequestContext.getContext().getCurrentLink();
        tempKey.append(authorityKey);
        if (link != null) {
            tempKey.append('-').append(link.getUuid());
        }
        // Only a String-valued attribute is appended, and with no separator; values of other types
        // are ignored.
        if (servletRequest != null && servletRequest.getAttribute("dynamicCacheKey") != null) {
            Object dynamicCacheKey = servletRequest.getAttribute("dynamicCacheKey");
            if (dynamicCacheKey instanceof String) {
                tempKey.append(dynamicCacheKey);
            }
        }
        tempKey.append(pDynamicContent.getCacheKey());
        String cacheKey = tempKey.toString();

        // A cached or freshly rendered string comes back here and is then written to the page in
        // one call.
        String htmlNavContent = getCachableContent(pDynamicContent, pItem, cacheKey);

        pWriter.write(htmlNavContent);
    }

    private String getCachableContent(DynamicContent pDynamicContent, Item pItem, String pCacheKey) {
        String htmlContent = null;
        // The cache is read only when CacheUtils allows caching; otherwise every call renders
        // again.
        if (CacheUtils.shouldCache()) {
            Cache.ValueWrapper valueWrapper = gModelCache.get(pCacheKey);
            if (valueWrapper != null) {
                htmlContent = (String) valueWrapper.get();
            }
        }
        // A miss, or an entry whose value is null, leads to a fresh render.
        if (htmlContent == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Requesting executing of cache key: " + pCacheKey + " for "
                        + gModelCache.getName());
            }
            // get the nav content and keep in cache
            StringBuilderWriter tempWriter = new StringBuilderWriter(300);
            // Rendering goes into a buffer rather than the page writer, so the same string can be
            // both cached and written.
            boolean contentIsStatic = getContent(pDynamicContent, pItem, tempWriter);

            htmlContent = tempWriter.toString();
            // empty content is not cached
            if (contentIsStatic && htmlContent.length() > 1 && CacheUtils.shouldCache()) {
                gModelCache.put(pCacheKey, htmlContent);
            }
        } else {
            LOGGER.debug("Serving from cache with key: {}", pCacheKey);
        }
        return htmlContent;
    }

    private boolean getContent(DynamicContent pDynamicContent, Item pItem, Writer pWriter) {
        executeRenderer(pDynamicContent, pItem, pWriter);
        // The static flag is read from the content after rendering has run.
        boolean contentIsStatic = pDynamicContent.isStatic();
        // override the static flag for links when using the global model
        String objectType = VariableResolver.resolveVariables(pDynamicContent.getAttribute(ATTR_OBJECT_TYPE), pItem);
        // Link objects are cached when the global model is in use, even if the content is not
        // marked static. The type name comparison ignores case.
        if (ItemType.LINK.getItemTypeName().equalsIgnoreCase(objectType) && securityHelper.isUsingGlobalModel()) {
            contentIsStatic = true;
        }
        return contentIsStatic;
    }

    private void executeRenderer(DynamicContent pDynamicContent, Item pItem, Writer pWriter) {
        // A missing or blank renderer attribute selects the renderer registered as "default".
        String rendererKey = pDynamicContent.getAttribute(ATTR_RENDERER);
        if (!StringUtils.hasText(rendererKey)) {
            rendererKey = "default";
        }

        AbstractGModelRenderer renderer = gModelRendererRegistry.getRegisteredElement(rendererKey);
        // With no matching renderer, an error is logged and nothing is written, so the result is
        // empty and therefore not cached.
        if (renderer == null) {
            LOGGER.error(LogEvents.ERROR.G_MODEL_NOT_SPECIFIED);
        } else {
            try {
                renderer.render(pDynamicContent, pItem, pWriter);
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.G_MODEL_IO_EXCEPTION, e.getMessage());
            } catch (ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.G_MODEL_ITEM_NOT_FOUND_EMPTY_LIST_TO_RENDER, e);
            } catch (AccessDeniedException ade) {
                // Access denial is logged only at debug level, and the output is whatever the
                // renderer wrote before the denial.
                LOGGER.debug("Returning no list on the map when AccessDeniedException occurs : {} ", ade.getMessage());
            }
        }
    }

    @Override
    public Set<ContentType> getKeys() {
        return KEYS;
    }
}
