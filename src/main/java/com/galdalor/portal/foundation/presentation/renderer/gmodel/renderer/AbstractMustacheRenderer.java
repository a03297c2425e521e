/*
 * Kept as a deprecated alias with no behaviour of its own; the constructor passes the cache
 * provider and resource reader straight to AbstractGModelRenderer.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

/**
 * Deprecated, use {@link AbstractGModelRenderer} instead.
 */
@Deprecated
public abstract class AbstractMustacheRenderer extends AbstractGModelRenderer {

    public AbstractMustacheRenderer(FoundationCacheProvider foundationCacheProvider, ResourceReader resourceReader) {
        super(foundationCacheProvider, resourceReader);
    }
}
