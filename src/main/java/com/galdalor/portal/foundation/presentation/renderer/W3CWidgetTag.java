/*
 * Supplies BaseWidgetTag with the handler SpringBeanProvider returns for W3C widgets, looked up
 * again on every getHandler call; the tag keeps no state of its own.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.handler.ItemHandler;
import com.galdalor.portal.foundation.presentation.util.SpringBeanProvider;

/**
 * TagLib for adding W3C widgets to a page.
 */
@SuppressWarnings("serial")
public class W3CWidgetTag extends BaseWidgetTag {

    @Override
    public ItemHandler getHandler() {
        return SpringBeanProvider.getW3CWidgetHandler();
    }
}
