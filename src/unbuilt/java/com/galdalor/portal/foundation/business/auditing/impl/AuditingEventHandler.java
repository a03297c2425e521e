/*
 * Asynchronous listener that turns item, content, rights, user and group change events into stored
 * audit records. The constructor hands eighteen event classes to the base handler and, when debug
 * logging is on, logs a numbered list of them. handleEvent converts an Auditable event into one
 * AuditEvent or a MultiAuditable event into a list, and each goes separately through
 * AuditingBusinessService.createAuditEvent, where it is hashed and saved. Any exception from the
 * service is wrapped in EventHandlerException; events that implement neither interface are only
 * logged.
 */
package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.auditing.AuditingBusinessService;
import com.galdalor.portal.foundation.business.events.impl.content.CreateContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.DeleteContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.UpdateContentEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.AssignUsersToGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.CreateGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.DeleteGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.RemoveAllUsersFromGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.UpdateGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemListEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.events.impl.users.AddGroupsToUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.CreateUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.DeleteUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.RemoveUserFromGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.users.UpdateUserEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.domain.auditing.MultiAuditable;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractAsynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler which listens for Portal events which it needs to Audit. Each supported event is transformed into one
 * or more {@link AuditEvent}s via {@link Auditable#toAuditEvent()} or {@link MultiAuditable#toAuditEvents()}, which
 * are then stored.
 * 
 */
@Component
public class AuditingEventHandler extends AbstractAsynchronousEventHandler {

    // -- class constants ------------------------------------------------------------------------------------------

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditingEventHandler.class);

    // -- listener's dependencies ------------------------------------------------------------------------------------------

    private final AuditingBusinessService auditingBusinessService;

    // -- constructor ----------------------------------------------------------------------------------------------

    /**
     * auto-wired constructor
     * 
     * @param pAuditingBusinessService
     *            initializes the auditingBusinessService instance for persistance
     */
    @Autowired
    public AuditingEventHandler(AuditingBusinessService pAuditingBusinessService) {
        // handleEvent checks only for Auditable and MultiAuditable, so each class listed here
        // needs to implement one of them, otherwise its events are logged as errors and never
        // stored.
        super(CreateItemEvent.class, UpdateItemEvent.class, UpdateItemListEvent.class, DeleteItemEvent.class, 
                CreateContentEvent.class, UpdateContentEvent.class, DeleteContentEvent.class, UpdateItemRightsEvent.class,
                CreateUserEvent.class, UpdateUserEvent.class, DeleteUserEvent.class, AddGroupsToUserEvent.class, RemoveUserFromGroupEvent.class,
                CreateGroupEvent.class, UpdateGroupEvent.class, DeleteGroupEvent.class, AssignUsersToGroupEvent.class, RemoveAllUsersFromGroupEvent.class);
        this.auditingBusinessService = pAuditingBusinessService;

        // The listing is built only when debug is enabled, so the string work costs nothing
        // otherwise.
        if (LOGGER.isDebugEnabled()) {
            final StringBuilder stringBuilder = new StringBuilder(300);
            stringBuilder.append(this.getClass().getSimpleName()).append(" supports following Events:");
            int index = 1;
            String separator = System.getProperty("line.separator");
            for (Class<? extends Event> eventType : getSupportedEventClasses()) {
                // Entries are numbered from 1, giving for example "1. CreateItemEvent" and then
                // the platform line separator; the header ends with a colon and no separator, so
                // the first entry follows it on the same line.
                stringBuilder.append(index++).append(". ").append(eventType.getSimpleName()).append(separator);
            }
            LOGGER.debug(stringBuilder.toString());
        }
    }

    // -- functional -----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event pEvent) throws EventHandlerException {
        LOGGER.debug("Handling event type: {}", pEvent.getClass().getSimpleName());
        
        // Auditable is tested first, so an event implementing both interfaces yields exactly one
        // audit event and its toAuditEvents is never called.
        if (pEvent instanceof Auditable) {
            final Auditable<? extends AuditEvent> auditableEvent = (Auditable<? extends AuditEvent>) pEvent;
            // Get the Audit instance from the event's VO.
            final AuditEvent auditEvent = auditableEvent.toAuditEvent();
            // Store it
            createAuditEvent(auditEvent);
            
        } else if (pEvent instanceof MultiAuditable) {
            // The type argument cannot be checked at runtime; the list's elements are only ever
            // read as AuditEvent.
            @SuppressWarnings("unchecked")
            final MultiAuditable<? extends AuditEvent> multiAuditableEvent = (MultiAuditable<? extends AuditEvent>) pEvent;
            
            // Get the Audit instance array from the event's VO.
            final List<? extends AuditEvent> auditEventsList = multiAuditableEvent.toAuditEvents();
            
            // Store all generated events 
            for (AuditEvent auditEvent : auditEventsList) {
                // Each entry is stored by its own service call; if one throws, the wrapped
                // exception leaves the loop and entries after it are not attempted.
                createAuditEvent(auditEvent);
            }
        } else {
            // Unsupported events are logged with their class and dropped without throwing, so the
            // handler carries on.
            LOGGER.error(LogEvents.ERROR.NOT_AUDITABLE_MULTIAUDITABLE_EVENT, pEvent.getClass());
        }
    }

    /**
     * Perform the AuditEvent creation for the given AuditEvent.
     * 
     * @param pAuditEvent
     *            an AuditEvent vo with the values to persist.
     * @throws EventHandlerException
     */
    private void createAuditEvent(AuditEvent pAuditEvent) throws EventHandlerException {
        // Catching Exception covers both the checked hashing exceptions and runtime persistence
        // errors, so callers deal with one exception type that keeps the original as its cause.
        try {
            this.auditingBusinessService.createAuditEvent(pAuditEvent);
        } catch (Exception e) {
            throw new EventHandlerException(e);
        }
        // Reached only after a successful store; with the real service the logged event by then
        // carries the salt and hash written during hashing.
        LOGGER.debug("Created audit event: {}", pAuditEvent);
    }
}
