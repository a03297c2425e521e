/*
 * Listens synchronously for item events and keeps linked items in step with tab containers. The
 * constructor registers create, update, rights-update and delete events, but handleEvent acts only
 * on create and update, and every other event is logged at debug level. Both paths first pass the
 * item through isTabContainer and then hand it to the injected LinkedItemBusinessProcess. Any
 * FoundationException raised on the way is rethrown as an EventHandlerException.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.foundation.nexus.utils.ItemUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LinkedItemEventHandler extends AbstractSynchronousEventHandler {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(LinkedItemEventHandler.class);

    private final transient LinkedItemBusinessProcess linkedItemBusinessProcess;

    /**
     * Constructor registers the event classes and injects the dependencies.
     *
     * @param pLinkedItemBusinessProcess
     *            The LinkedItemBusinessProcess to inject.
     */
    @Autowired
    public LinkedItemEventHandler(@Qualifier("linkedItemBusinessProcess")
    final LinkedItemBusinessProcess pLinkedItemBusinessProcess) {

        // Registers the four event classes with the base handler; rights-update and delete events
        // end in the debug branch of handleEvent and change nothing.
        super(new Class[] {CreateItemEvent.class, UpdateItemEvent.class, UpdateItemRightsEvent.class, DeleteItemEvent.class});

        linkedItemBusinessProcess = pLinkedItemBusinessProcess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(final Event pEvent) {
        try {
            if (pEvent instanceof CreateItemEvent) {
                handleCreateItemEvent((CreateItemEvent) pEvent);
            } else if (pEvent instanceof UpdateItemEvent) {
                handleUpdateItemEvent((UpdateItemEvent) pEvent);
            } else {
                LOG.debug("Unexpected event of type {}", pEvent.getClass().getSimpleName());
            }
        } catch (final FoundationException fe) {
            // Wraps the checked failure so it can leave handleEvent, whose signature declares no
            // checked exceptions.
            throw new EventHandlerException(fe);
        }
    }

    /**
     * The tab test runs on the existing item, not the new one, and the new item is cast to
     * Container. Its context item name is overwritten with the stored one before the update is
     * passed on.
     */
    private void handleUpdateItemEvent(final UpdateItemEvent updateEvent) throws FoundationException {
        final Item existing = updateEvent.getExistingItem();
        if (isTabContainer(existing)) {
            final Container newItem = (Container) updateEvent.getNewItem();
            newItem.setContextItemName(existing.getContextItemName());
            linkedItemBusinessProcess.updateLinkedItem(newItem);
        }
    }

    /**
     * @param pCreateEvent
     *            the event to handle.
     * @throws FoundationException
     *             thrown in case of create failure.
     */
    private void handleCreateItemEvent(final CreateItemEvent pCreateEvent) throws FoundationException {
        final Item itemToBeCreated = pCreateEvent.getItemToBeCreated();
        if (isTabContainer(itemToBeCreated)) {
            // A linked item is created only when this property is absent or its internal value is
            // empty; a container that already names a parent link is left alone.
            final String parentLinkUUID = ItemUtils.getPropertyInternalValue(itemToBeCreated, "parentLinkUUID");
            if (parentLinkUUID == null || parentLinkUUID.equals("")) {
                linkedItemBusinessProcess.createLinkedItem((Container) itemToBeCreated);
            }
        }
    }

    /**
     * True only for a Container in state INSTANTIATED that has both a hideTab and a
     * fetchAllChildren property; the values of those properties are not read.
     */
    private boolean isTabContainer(final Item item) {
        return item instanceof Container && item.getState() == State.INSTANTIATED && item.getProperty("hideTab") != null
                && item.getProperty("fetchAllChildren") != null;
    }

}
