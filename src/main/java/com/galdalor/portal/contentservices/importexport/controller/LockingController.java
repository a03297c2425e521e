/*
 * Exposes four POST endpoints that lock or unlock content items in a named repository. Each
 * endpoint uses the repositoryId path segment to look up that repository's service through a
 * shared private helper backed by the injected factory. It then passes the whole set of references
 * from the request body to one service method and answers 204 No Content. If the lookup throws
 * RepositoryNotFoundException, the service call is never made, so nothing is locked or unlocked.
 * Debug lines before and after the call record the item count, and the second one is written only
 * when the call returns normally.
 */
package com.galdalor.portal.contentservices.importexport.controller;

import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.commons.logging.LogEvents;
import com.galdalor.portal.contentservices.controller.AbstractController;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LockingController
    extends AbstractController {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger( LockingController.class );

    /**
     * Injected into the field after construction, so getRepositoryService must not be called from
     * a constructor.
     */
    @Autowired
    private RepositoryFactory repositoryFactory;

    /**
     * Locks a set of the specified content items.
     *
     * <p>This method maps the url to <code>/lock/<em>repositoryId</em></code>.
     *
     * @param pContentPaths the paths to lock
     *
     * @return Returns no entity response.
     */
    @RequestMapping(value = "/lock/{repositoryId}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> lockContent(@PathVariable String repositoryId, @RequestBody ContentRefsImpl pContentPaths)
            throws RepositoryNotFoundException {
        LOGGER.debug("attempting to lock {} paths", pContentPaths.size());
        // The lookup runs first, and the full reference set is handed over in a single call rather
        // than item by item.
        getRepositoryService(repositoryId).lockContent(pContentPaths);
        LOGGER.debug("locked {} paths", pContentPaths.size());
        // The response carries empty headers and no body, despite the byte[] type parameter.
        return new ResponseEntity<byte[]>(new HttpHeaders(), HttpStatus.NO_CONTENT);
    }

    /**
     * Unlocks a set of the specified content items.
     *
     * <p>This method maps the url to <code>/unlock/<em>repositoryId</em></code>.
     *
     * @param pContentPaths the paths to unlock
     *
     * @return HttpResponse result
     */
    @RequestMapping(value = "/unlock/{repositoryId}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> unlockContent(@PathVariable String repositoryId, @RequestBody ContentRefsImpl pContentPaths)
    throws RepositoryNotFoundException {
        LOGGER.debug("attempting to unlock {} paths", pContentPaths.size());
        // Same flow as lockContent; only the service method called differs.
        getRepositoryService(repositoryId).unlockContent(pContentPaths);
        LOGGER.debug("unlocked {} paths", pContentPaths.size());
        return new ResponseEntity<byte[]>(new HttpHeaders(), HttpStatus.NO_CONTENT);
    }

    /**
     * Unlocks all "Published" items loaded.
     * @param pContentPaths the paths to unlock
     * @return HttpResponse result - 204 for success.
     */
    @RequestMapping(value = "/unlockPublished/{repositoryId}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> unlockPublishedContent(@PathVariable String repositoryId, @RequestBody ContentRefsImpl pContentPaths)
            throws RepositoryNotFoundException {
        LOGGER.debug("unlockPublished({} paths)", pContentPaths.size());
        // Delegates to the service's published-only unlock; which of the given references it
        // actually acts on is decided there, not in this controller.
        getRepositoryService(repositoryId).unlockPublishedContent(pContentPaths);
        LOGGER.debug("unlocked {} paths", pContentPaths.size());
        return new ResponseEntity<byte[]>(new HttpHeaders(), HttpStatus.NO_CONTENT);

    }

    /**
     * Unlocks all "Unpublished" items loaded.
     * @param pContentPaths the paths to unlock
     * @return HttpResponse result - 204 for success.
     */
    @RequestMapping(value = "/unlockUnpublished/{repositoryId}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> unlockUnpublishedContent(@PathVariable String repositoryId, @RequestBody ContentRefsImpl pContentPaths)
        throws RepositoryNotFoundException {
        LOGGER.debug("unlockUnpublished({} paths)", pContentPaths.size());
        // Unpublished counterpart of unlockPublishedContent, with the same 204 reply and the same
        // lookup failure behaviour.
        getRepositoryService(repositoryId).unlockUnpublishedContent(pContentPaths);
        LOGGER.debug("unlocked {} paths", pContentPaths.size());
        return new ResponseEntity<byte[]>(new HttpHeaders(), HttpStatus.NO_CONTENT);
    }

    /**
     * Shared lookup used by all four endpoints. It hands the factory the REPOSITORY_IS_MISSING log
     * event along with the id, and the declared RepositoryNotFoundException propagates unchanged
     * out of each endpoint.
     */
    private RepositoryService getRepositoryService(String repositoryId) throws RepositoryNotFoundException {
        return repositoryFactory.getRepositoryService(repositoryId,  LogEvents.ERROR.REPOSITORY_IS_MISSING);
    }

}
