/*
 * Turns supported domain events into audit records and stores each one through the auditing
 * business service. The constructor hands eighteen event classes to the base event handler and, at
 * debug level, logs them as a numbered list. handleEvent asks an Auditable event for one
 * AuditEvent, or a MultiAuditable event for a list of them, and passes each to createAuditEvent,
 * which wraps any storage failure in an EventHandlerException. Events that implement neither
 * interface are logged as errors and produce no record.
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
 * This EventHandler is responsible for handling events and translating them to
 * Audit events, which are subsequently stored in the Portal's database. The
 * {@link Auditable} interface of an event is interrogated to this extent.
 */
@Component
public class AuditingEventHandler extends AbstractAsynchronousEventHandler {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditingEventHandler.class);

  /**
   * Receives every audit record this handler builds; it is assigned once in the constructor.
   */
  private final AuditingBusinessService auditingBusinessService;

  /**
   * Simple constructor.
   * 
   * @param pAuditingBusinessService
   *            used to create AuditEvents in the database, cannot be null
   */
  @Autowired
  public AuditingEventHandler(AuditingBusinessService pAuditingBusinessService) {

    // These are the event classes handed to the base handler. handleEvent only casts to Auditable
    // or MultiAuditable, so a class listed here that implements neither ends up in the error log
    // rather than as an audit record.
    super(

    CreateItemEvent.class,

    UpdateItemEvent.class,

    UpdateItemListEvent.class,

    DeleteItemEvent.class,

    CreateContentEvent.class,

    UpdateContentEvent.class,

    DeleteContentEvent.class,

    UpdateItemRightsEvent.class,

    CreateUserEvent.class,

    UpdateUserEvent.class,

    DeleteUserEvent.class,

    AddGroupsToUserEvent.class,

    RemoveUserFromGroupEvent.class,

    CreateGroupEvent.class,

    UpdateGroupEvent.class,

    DeleteGroupEvent.class,

    AssignUsersToGroupEvent.class,

    RemoveAllUsersFromGroupEvent.class);

    auditingBusinessService = pAuditingBusinessService;

    // The listing is only built when debug is on, so a normal startup skips the string work.
    if (LOGGER.isDebugEnabled()) {
      StringBuilder stringBuilder = new StringBuilder(300);
      stringBuilder.append(getClass().getSimpleName()).append(" supports following Events:");
      int idx = 1;
      final String lineSeparator = System.getProperty("line.separator");

      for (Class clazz : getSupportedEventClasses()) {
        // idx++ numbers the entries from 1, giving lines such as '1. CreateItemEvent' and '2.
        // UpdateItemEvent', each ended by the platform line separator.
        stringBuilder.append(idx++).append(". ").append(clazz.getSimpleName()).append(lineSeparator);
      }

      LOGGER.debug(stringBuilder.toString());
    }

  }

  @Override
  public void handleEvent(Event event) throws EventHandlerException {

    LOGGER.debug("Handling event type: {}", event.getClass().getSimpleName());

    // Auditable is tested first, so an event implementing both interfaces yields only its single
    // AuditEvent.
    if (event instanceof Auditable) {

      Auditable auditable = (Auditable) event;

      AuditEvent auditEvent = auditable.toAuditEvent();

      createAuditEvent(auditEvent);

    } else if (event instanceof MultiAuditable) {

      MultiAuditable ma = (MultiAuditable) event;

      List<AuditEvent> auditEvents = ma.toAuditEvents();

      // Records are written one at a time. An empty list writes nothing, and if one write throws,
      // the rest of the list is not attempted.
      for (AuditEvent auditEvent : auditEvents) {

        createAuditEvent(auditEvent);
      }

    } else {

      // The event is logged instead of thrown, so an unsupported event is dropped without failing
      // the handler.
      LOGGER.error(LogEvents.ERROR.NOT_AUDITABLE_MULTIAUDITABLE_EVENT, event.getClass());
    }
  }

  private void createAuditEvent(AuditEvent auditEvent) throws EventHandlerException {

    // Catching Exception turns unchecked failures from the service into the checked
    // EventHandlerException that handleEvent declares.
    try {
      auditingBusinessService.createAuditEvent(auditEvent);
    } catch (Exception e) {
      throw new EventHandlerException(e);
    }
    // This is only reached when the write succeeded.
    LOGGER.debug("Created audit event: {}", auditEvent);
  }
}
