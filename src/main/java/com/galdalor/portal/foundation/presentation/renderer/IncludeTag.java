/*
 * Renders an item through the handler looked up for it, then writes a placeholder built from the
 * item name and the handler's type.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.exceptions.CacheableExecutorException;
import com.galdalor.portal.foundation.presentation.handler.HandlerUtils;
import com.galdalor.portal.foundation.presentation.handler.ItemHandler;

public class IncludeTag extends ItemRenderingTag {

    private static final long serialVersionUID = -326238058376790193L;

    @Override
    protected void renderItem() throws Exception {
        ItemHandler handler = HandlerUtils.getHandler(src);
        try {
            
            handler.handle(src, false);
            String type = HandlerUtils.getType(handler);
    
            String placeHolder = HandlerUtils.generatePlaceHolder(src.getName(), type);
            pageContext.getOut().write(placeHolder);
        } catch (CacheableExecutorException e) {
            pageContext.getOut().write("This part of the page can't be rendered. Please contact your administrator.");
        }
    }

}
