package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * 
 * This Item Handler Register class allows for the registration of Item Handlers.
 * Having a registry of item handlers their bean names then enables the system to lookup the item handler based on
 * the bean it maps to using its item handler bean name.
 *
 */
public class ItemHandlerRegistry extends AbstractSpringBeanRegistry<String, ItemHandler<Item>> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemHandlerRegistry.class);

    public ItemHandler getHandler(Item pItem) {
        String beanName = pItem.getItemHandlerBeanName();
        LOGGER.debug("getHandler({}", beanName);
        // Lookup uses the bean name stored on the item, not its class, so an item with a wrong or
        // null name fails here.
        ItemHandler handler = getRegisteredElement(beanName);
        // A missing handler is a runtime error rather than a null return, so callers never receive
        // null.
        if (handler == null) {
            LOGGER.warn(LogEvents.WARN.HANDLER_BEAN_NOT_FOUND, beanName, pItem.getClass());
            throw new FoundationRuntimeException(String.format("Item handler %s not found for item class %s", beanName, pItem.getClass()));
        }
        return handler;
    }
}
