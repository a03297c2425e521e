/*
 * Widget tag that has the subclass-supplied handler process the item, then writes a placeholder
 * built from the item name and the "_chrome" suffix in its place.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.handler.HandlerUtils;
import com.galdalor.portal.foundation.presentation.handler.ItemHandler;

public abstract class BaseWidgetTag extends ItemRenderingTag {

    @Override
    protected void renderItem() throws Exception {
        getHandler().handle(src, false);
        String placeHolder = HandlerUtils.generatePlaceHolder(src.getName(), "_chrome");
        pageContext.getOut().write(placeHolder);
    }

    public abstract ItemHandler getHandler();
}
