package com.galdalor.portal.contentservices.repository.stream.handlers;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiSaveService;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;

/**
 * Handler for integration messages.
 */
public class IntegrationMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationMessageHandler.class);

    private final ContentApiSaveService contentApiSaveService;

    /**
     * Constructor for use as bean.
     *
     * @param contentApiSaveService save service for documents.
     */
    public IntegrationMessageHandler(ContentApiSaveService contentApiSaveService) {
        this.contentApiSaveService = contentApiSaveService;
    }

    /**
     * Receives a {@link Document} and saves it into the repository.
     *
     * @param document document to be saved.
     */
    @StreamListener("saveDocument")
    public void handleDocument(Document document) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saving document to path: {}", document.path());
        }

        // A one-element list is passed, so the returned set is expected to hold the single saved
        // id.
        Set<String> savedDocuments = contentApiSaveService.save(Collections.singletonList(document));

        // The set is only read when debug is on; an empty result would make next() throw only in
        // that case.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Document saved with id: {}", savedDocuments.iterator().next());
        }
    }
}
