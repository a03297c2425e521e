package com.galdalor.portal.contentservices.repository.stream.handlers;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.repository.stream.auditing.AuditEvent;
import com.galdalor.portal.contentservices.repository.stream.auditing.AuditEventHashGenerator;
import com.galdalor.portal.contentservices.repository.stream.auditing.AuditEventType;
import com.galdalor.portal.contentservices.repository.stream.bindings.AuditingEventBindings;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.repository.util.CorrelationUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Handle incoming events and send out audit events.
 */
@ContentServicesListener
public class AuditingEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditingEventHandler.class);
    private final AuditingEventBindings auditingEventBindings;

    /**
     * AuditingEventHandler constructor.
     *
     * @param auditingEventBindings Used to sent out the audit messages.
     */
    public AuditingEventHandler(AuditingEventBindings auditingEventBindings) {
        this.auditingEventBindings = auditingEventBindings;
    }

    /**
     * Listens for create object events.
     * Sends an audit message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @AfterCreateObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendCreateEvent(@RepositoryIdParam String repositoryId,
                                @RepositoryObjectParam ObjectData objectData) {

        // The regex is a negative lookahead, so every repository except one whose id starts with
        // "resourceRepository" is audited.
        AuditEvent event = createAuditEvent(objectData, repositoryId, AuditEventType.CREATE);

        sendMessage(event);
    }

    /**
     * Listens for update object events.
     * Sends an audit message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @AfterUpdateContentStreamObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    @AfterUpdatePropertiesObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    @AfterUpdateObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendUpdateEvent(@RepositoryIdParam String repositoryId,
                                @RepositoryObjectParam ObjectData objectData) {

        AuditEvent event = createAuditEvent(objectData, repositoryId, AuditEventType.UPDATE);

        sendMessage(event);
    }

    /**
     * Listens for delete object events.
     * Sends an audit message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @BeforeDeleteObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendDeleteEvent(@RepositoryIdParam String repositoryId,
                                @RepositoryObjectParam ObjectData objectData) {

        // Runs before the delete, so the object's properties can still be read; the action is
        // DELETE but the timestamp and user come from the last-modification properties.
        AuditEvent event = createAuditEvent(objectData, repositoryId, AuditEventType.DELETE);

        sendMessage(event);
    }

    /**
     * Listens for move object events.
     * Sends an audit message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @AfterMoveObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendMoveEvent(@RepositoryIdParam String repositoryId,
                              @RepositoryObjectParam ObjectData objectData) {

        AuditEvent event = createAuditEvent(objectData, repositoryId, AuditEventType.MOVE);

        sendMessage(event);
    }

    /**
     * Builds an audit message.
     *
     * @param objectData   The object data
     * @param repositoryId The id of the repository
     * @param eventType    The type of the event one of create, update, move, delete
     * @return The audit message.
     */
    private AuditEvent createAuditEvent(ObjectData objectData, String repositoryId, AuditEventType eventType) {
        // Both properties are required; an object without a name or type fails the handler instead
        // of sending a partial event.
        String itemName = CmisUtils.getRequiredObjectDataProperty(objectData, "cmis:name");
        String itemType = CmisUtils.getRequiredObjectDataProperty(objectData, "cmis:objectTypeId");

        AuditEvent auditEvent = new AuditEvent();
        auditEvent.setContext(repositoryId);
        auditEvent.setItemName(itemName);
        auditEvent.setItemType(itemType);
        auditEvent.setAction(eventType);

        // Must run after setAction, because populateCustomProperties picks its property names from
        // the action.
        populateCustomProperties(objectData, auditEvent);

        try {
            // Hashing runs last so it covers every field set above; any checked failure is
            // rethrown unchecked, so no event is sent without a hash.
            AuditEventHashGenerator.hashAuditEvent(auditEvent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LOGGER.debug("Created audit event {}", auditEvent);
        return auditEvent;
    }

    /**
     * Populates the audit message from the object data.
     *
     * @param objectData The object data.
     * @param auditEvent The audit to populate audit message.
     */
    private void populateCustomProperties(ObjectData objectData, AuditEvent auditEvent) {
        String datePropertyName;
        String authorPropertyName;
        // Only CREATE uses the creation date and creator; UPDATE, MOVE and DELETE all use the
        // last-modification pair.
        if (auditEvent.getAction() == AuditEventType.CREATE) {
            datePropertyName = "cmis:creationDate";
            authorPropertyName = "cmis:createdBy";
        } else {
            datePropertyName = "cmis:lastModificationDate";
            authorPropertyName = "cmis:lastModifiedBy";
        }

        GregorianCalendar date = CmisUtils.getRequiredObjectDataProperty(objectData, datePropertyName);
        // The calendar is reduced to a Date (an instant), so its time zone is not carried into the
        // event.
        auditEvent.setTimestamp(date.getTime());
        String author = CmisUtils.getRequiredObjectDataProperty(objectData, authorPropertyName);
        auditEvent.setUserName(author);
    }

    /**
     * Sends the message to the message broker.
     *
     * @param auditEvent The audit event to send.
     */
    private void sendMessage(AuditEvent auditEvent) {
        LOGGER.debug("Sending message[{}] to broker", auditEvent);
        // The correlation id goes in as a header so consumers can tie the audit event to the
        // request that caused it.
        Map<String, Object> headers = new HashMap<>();
        CorrelationUtils.writeCorrelationIdHeader(headers);
        // A fresh MessageHeaders is built from the map, so later changes to the map do not affect
        // the sent message.
        auditingEventBindings.createAuditingEvent().send(MessageBuilder.createMessage(auditEvent,
                new MessageHeaders(headers)));
    }
}
