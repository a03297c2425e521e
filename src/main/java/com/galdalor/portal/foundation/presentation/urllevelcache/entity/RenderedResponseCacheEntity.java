/*
 * Cache entry for a rendered HTML page. It holds the root RenderItem, a map of child RenderItems
 * and the page's marshalled string, and passes the root's Item to the UrlLevelCacheEntity base.
 * The filter serves it from cache by putting the child map on the request and writing the page
 * through RenderItemRenderer.
 */
package com.galdalor.portal.foundation.presentation.urllevelcache.entity;

import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;

import java.util.Map;

public class RenderedResponseCacheEntity extends UrlLevelCacheEntity {

    private final RenderItem rootRenderItem;
    private final MarshalledResponseCacheEntity marshalledResponseCacheEntity;
    private final Map<String, RenderItem> childRenderItems;

    /**
     * Constructor.
     *
     * @param pRootRenderItem    root RenderItem for the requested page
     * @param pChildRenderItems  the child RenderItems for the requested page
     * @param pMarshalledResponse The marshalled response as string.
     */
    public RenderedResponseCacheEntity(RenderItem pRootRenderItem, Map<String, RenderItem> pChildRenderItems, String pMarshalledResponse) {
        super(pRootRenderItem.getItem());
        rootRenderItem = pRootRenderItem;
        childRenderItems = pChildRenderItems;
        // The nested entity reuses the root's Item together with the marshalled string. The child
        // map is stored as passed, not copied, and a null root RenderItem fails at the super call.
        marshalledResponseCacheEntity = new MarshalledResponseCacheEntity(pRootRenderItem.getItem(), pMarshalledResponse);
    }

    public RenderItem getRootRenderItem() {
        return rootRenderItem;
    }

    public Map<String, RenderItem> getChildRenderItems() {
        return childRenderItems;
    }

    public MarshalledResponseCacheEntity getMarshalledResponseCacheEntity() {
        return marshalledResponseCacheEntity;
    }
}
