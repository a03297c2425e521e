/*
 * Resolves the handler for an item by looking up, in a Spring bean registry keyed by String, the
 * name the item reports through getItemHandlerBeanName. It fails loudly when no handler is
 * registered under that name.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Registry for ItemHandler classes.
 */
public class ItemHandlerRegistry extends AbstractSpringBeanRegistry<String, ItemHandler<Item>> {

    private static final StrictLogger LOGGER = LoggerFactory.PS
        .logger(ItemHandlerRegistry.class);

    /**
     * Returns the raw handler type, hence the unchecked suppression. A null item throws
     * NullPointerException at the first call. A name with no registered element is logged as a
     * warning with the item class and turned into an unchecked FoundationRuntimeException instead
     * of returning null.
     */
    @SuppressWarnings("unchecked")
    public ItemHandler getHandler(final Item item) {
        final String beanName = item.getItemHandlerBeanName();
        LOGGER.debug("getHandler({}", beanName);

        final ItemHandler handler = getRegisteredElement(beanName);
        if (handler == null) {
            LOGGER.warn(LogEvents.WARN.HANDLER_BEAN_NOT_FOUND, beanName, item.getClass());
            throw new FoundationRuntimeException(String.format(
                    "Item handler %s not found for item class %s", beanName, item.getClass()));
        }
        return handler;
    }

}
