/*
 * Extends ItemMapper so that each visited item, once mapped into the inherited map, is also stored
 * in a per-request map keyed by item name. That request attribute, named by CLOSURE_MAP, is read
 * by ClosureView and written by IncludeFunction, so an item mapped once in a request can be looked
 * up again without mapping it a second time.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.ItemMapper;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.util.HashMap;
import java.util.Map;

public class ClosureMapper extends ItemMapper {

    public static final String CLOSURE_MAP = "com.galdalor.portal.foundation.presentation.closureMap";

    @Override
    protected ItemMapper createInstance() {
        return new ClosureMapper();
    }

    @Override
    public void visitItem(Item item) {
        super.visitItem(item);
        // Runs after super.visitItem so the map stored is the one the base mapping has just
        // filled.
        putRenderItemToClosureMap(item.getName(), map);
    }

    private void putRenderItemToClosureMap(String key, Map<String, Object> itemAsMap) {
        @SuppressWarnings("unchecked")
        Map<String, Object> closureMap = (Map<String, Object>) ContextUtils.getCurrentRequest().getAttribute(
                CLOSURE_MAP);

        // The shared map is created on first use in a request and reused afterwards; a second item
        // with the same name replaces the earlier entry.
        if (closureMap == null) {
            closureMap = new HashMap<String, Object>();
            ContextUtils.getCurrentRequest().setAttribute(CLOSURE_MAP, closureMap);
        }
        closureMap.put(key, itemAsMap);
    }
}
