package com.galdalor.portal.contentservices.repository.stream.handlers;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.repository.stream.bindings.DocumentEventBindings;
import com.galdalor.portal.contentservices.repository.stream.document.DocumentEventMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Handle incoming events and send out document events.
 */
@ContentServicesListener
public class DocumentEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentEventHandler.class);

    private final DocumentEventMapper documentEventMapper;
    private final DocumentEventBindings documentEventBindings;

    /**
     * DocumentEventHandler constructor.
     *
     * @param documentEventMapper used to convert the documents to payloads.
     * @param documentEventBindings used to send messages to the message broker.
     */
    @Autowired
    public DocumentEventHandler(DocumentEventMapper documentEventMapper,
                                DocumentEventBindings documentEventBindings) {

        // The mapper builds the payload for all three events, so created, updated and deleted
        // messages share one payload shape.
        this.documentEventMapper = documentEventMapper;
        this.documentEventBindings = documentEventBindings;
    }

    /**
     * Listens for create object events.
     * Sends a created document message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @AfterCreateObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendDocumentCreatedEvent(@RepositoryIdParam String repositoryId,
                                         @RepositoryObjectParam ObjectData objectData) {

        // The same negative-lookahead filter as the audit handler skips repositories whose id
        // starts with "resourceRepository".
        LOG.debug("Sending create document for objectId[{}]", objectData.getId());
        // The payload is built when the handler runs; no correlation header is added here, unlike
        // the audit messages.
        documentEventBindings.documentCreatedEvent().send(MessageBuilder
                .withPayload(documentEventMapper.toDocumentPayload(repositoryId, objectData))
                .build());
    }

    /**
     * Listens for update object events.
     * Sends an updated document message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @AfterUpdateObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    @AfterUpdatePropertiesObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    @AfterUpdateContentStreamObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendDocumentUpdatedEvent(@RepositoryIdParam String repositoryId,
                                         @RepositoryObjectParam ObjectData objectData) {

        // One method handles all three update kinds, so a content-stream-only change and a
        // properties change give the same message.
        LOG.debug("Sending update document for objectId[{}]", objectData.getId());
        documentEventBindings.documentUpdatedEvent().send(MessageBuilder
                .withPayload(documentEventMapper.toDocumentPayload(repositoryId, objectData))
                .build());
    }

    /**
     * Listens for delete object events.
     * Sends an deleted document message to the message broker.
     *
     * @param repositoryId The id of the repository
     * @param objectData   The object data
     */
    @BeforeDeleteObjectHandler(repositoryId = "^(?!resourceRepository).*$")
    public void sendDocumentDeletedEvent(@RepositoryIdParam String repositoryId,
                                         @RepositoryObjectParam ObjectData objectData) {

        // Runs before the delete, while the object data is still readable by the mapper.
        LOG.debug("Sending delete document for objectId[{}]", objectData.getId());
        documentEventBindings.documentDeletedEvent().send(MessageBuilder
                .withPayload(documentEventMapper.toDocumentPayload(repositoryId, objectData))
                .build());
    }
}
