/*
 * Listens for content created, updated, moved and deleted events and forwards each one to the Solr
 * index service, keyed by repository id and object id. The constructor registers the four event
 * classes with the asynchronous base handler, and handleEvent receives those events. It first
 * checks that the Solr server answers, then picks a private handler by event type. Each private
 * handler skips repositories the service reports as unsupported, then calls the matching index
 * operation. Solr I/O and server failures are logged and not rethrown.
 */
package com.galdalor.portal.contentservices.solr.eventhandler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.client.impl.HttpSolrSearchClient;
import com.galdalor.portal.commons.search.logging.ErrorLogEvents;
import com.galdalor.portal.commons.search.logging.WarnLogEvents;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentCreatedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentDeletedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentMovedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentUpdatedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.handler.AbstractAsynchronousEventHandler;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.contentservices.solr.service.SolrIndexService;

import java.io.IOException;

import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.solr.client.solrj.SolrServerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Solr event handler for content created, updated, moved and deleted events
 */
@Service("solrContentIndexEventHandler")
public class SolrIndexEventHandler extends AbstractAsynchronousEventHandler {

    private final static StrictLogger LOG = LoggerFactory.CS.logger(SolrIndexEventHandler.class);
    /**
     * Own client to the master Solr URL, used here only to test whether Solr is running; the index
     * service builds its own client from the same configuration key.
     */
    private final SearchClient solrClient;

    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmisService;

    @Autowired
    @Qualifier("solrIndexService")
    private SolrIndexService solrIndexService;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Autowired
    public SolrIndexEventHandler(BackbaseConfiguration applicationContextConfiguration) {
        // The array lists the event types the base handler delivers to this handler; a type left
        // out here never reaches handleEvent.
        super(new Class[]{ContentCreatedEvent.class, ContentDeletedEvent.class, ContentUpdatedEvent.class, ContentMovedEvent.class});
        solrClient = new HttpSolrSearchClient(applicationContextConfiguration.getString("manager.solr.master.url"));
    }

    public void handleEvent(ContentEvent event) throws EventHandlerException {

        // When Solr is not running the event is dropped without logging or retry, so the index is
        // not brought up to date for that change.
        if (!solrClient.isRunning()) {
            return;
        }

        try {

            if (event instanceof ContentCreatedEvent) {

                handleCreateEvent((ContentCreatedEvent) event);

            } else if (event instanceof ContentUpdatedEvent) {

                handleUpdateEvent((ContentUpdatedEvent) event);

            } else if (event instanceof ContentMovedEvent) {

                handleMovedEvent((ContentMovedEvent) event);

            } else if (event instanceof ContentDeletedEvent) {

                handleDeleteEvent((ContentDeletedEvent) event);

            } else {
                // Reached only if a ContentEvent arrives that is none of the four checked types.
                LOG.warn(WarnLogEvents.SOLR_UNEXPECTED_EVENT, event.getClass().getCanonicalName());
            }

        } catch (IOException ioe) {
            // Solr failures are logged rather than wrapped in EventHandlerException, so the caller
            // sees the event as handled.
            LOG.error(ErrorLogEvents.SOLR_IO_EXCEPTION, ioe);
        } catch (SolrServerException sse) {
            LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION, sse);
        }

    }

    private void handleMovedEvent(ContentMovedEvent event) throws SolrServerException, IOException {

        String repositoryId = event.getRepositoryId();
        if (solrIndexService.isUnsupportedRepository(repositoryId)) {
            return;
        }

        // Only the target folder path travels with a move event; the service writes it over the
        // stored content path of the indexed entity.
        solrIndexService.moveContentInIndex(repositoryId, event.getObjectId(), event.getTargetFolderPath());

    }

    private void handleCreateEvent(ContentCreatedEvent event) throws IOException, SolrServerException {
        String repositoryId = event.getRepositoryId();
        if (solrIndexService.isUnsupportedRepository(repositoryId)) {
            return;
        }

        solrIndexService.addContentToIndex(repositoryId, event.getObjectId());
    }

    private void handleUpdateEvent(ContentUpdatedEvent event) throws IOException, SolrServerException {
        String repositoryId = event.getRepositoryId();
        if (solrIndexService.isUnsupportedRepository(repositoryId)) {
            return;
        }

        solrIndexService.updateContentInIndex(repositoryId, event.getObjectId());
    }

    private void handleDeleteEvent(ContentDeletedEvent event) throws IOException, SolrServerException {
        String repositoryId = event.getRepositoryId();
        if (solrIndexService.isUnsupportedRepository(repositoryId)) {
            return;
        }

        solrIndexService.deleteContentFromIndex(repositoryId, event.getObjectId());
    }

}
