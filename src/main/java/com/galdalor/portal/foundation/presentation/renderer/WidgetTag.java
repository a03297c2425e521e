/*
 * Supplies BaseWidgetTag with the widget handler SpringBeanProvider returns for this tag, looked
 * up again on every getHandler call; the tag keeps no state of its own.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.handler.ItemHandler;
import com.galdalor.portal.foundation.presentation.util.SpringBeanProvider;

/**
 * TagLib for adding Backbase widgets to a page.
 */
@SuppressWarnings("serial")
public class WidgetTag extends BaseWidgetTag {

    @Override
    public ItemHandler getHandler() {
        return SpringBeanProvider.getBackbaseWidgetHandler();
    }

}
