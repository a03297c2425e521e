package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;

/**
 * Item Handler Interface for Item Rendering.
 *
 */
public interface ItemHandler {

	/**
	 * RENDER_MAP - The Constant defining the RENDER_MAP.
	 */
    String RENDER_MAP = "com.galdalor.portal.foundation.presentation.renderMap";

    /**
     * @param renderItem - Item which needs to be rendered.
     * @param isRoot - is the item root container
     * @return RenderItem - Rendered Item.
     *
     * @throws Exception - Exception thrown while rendering Item.
     */
    RenderItem handle(Item renderItem, boolean isRoot)
        throws Exception;
}
