/*
 * Base tag that flushes pending output, renders the source item only when its isSsred flag is
 * true, skips the body, and writes a fixed error text and a warning on failure.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

/**
 * Base tag for rendering of pages and its items.
 */
public abstract class ItemRenderingTag extends BaseItemTag {

    /**
     * Handles the rendering of items.
     * 
     * @throws Exception error
     */
    protected abstract void renderItem() throws Exception;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemRenderingTag.class);

    /** {@inheritDoc} */
    @Override
    public void doCatch(Throwable t) throws Throwable {
        // The throwable is not rethrown, so the page continues after the error text.
        pageContext.getOut().write("This part of the page can't be rendered. Please contact your administrator.");
        LOGGER.warn(LogEvents.WARN.ITEM_RENDERING_TAG_RENDERING_ERROR, t.getMessage());
    }

    /** {@inheritDoc} */
    @Override
    protected int doStartTagInternal() throws Exception {
        // Earlier page output is flushed before the item renders.
        pageContext.getOut().flush();
        if (src.isSsred()) {
            renderItem();
        }
        return SKIP_BODY;
    }

}
