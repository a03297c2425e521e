package com.galdalor.portal.contentservices.importexport.controller;

import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.contentbundle.ContentItemDeletionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller for deleting content items from a repository.
 */
@Controller
public class DeletionController {
    /**
     * Set once by the constructor and never reassigned.
     */
    private ContentItemDeletionService contentItemDeletionService;
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger( DeletionController.class );

    /**
     * Creates a new deletion controller.
     *
     * @param contentItemDeletionService
     *            content item deletion service.
     */
    @Autowired
    public DeletionController( final ContentItemDeletionService contentItemDeletionService ) {
        LOGGER.debug( "Initializing instance" );
        this.contentItemDeletionService = contentItemDeletionService;
    }

    /**
     * Deletes the specified content from the named repository.
     *
     * @param repositoryName
     *            name of the repository to delete from.
     * @param contentRefs
     *            references of content to delete.
     */
    @RequestMapping( value = "/delete/{repositoryName}", method = RequestMethod.POST )
    public ResponseEntity deleteContent(
            @PathVariable( "repositoryName" ) final String repositoryName,
            @RequestBody final ContentRefsImpl contentRefs ) {

        // The item count is read before deletion, so a body that fails to bind to refs fails here
        // rather than inside the service.
        LOGGER.debug( "deleteContent({},{} items)",
                repositoryName, contentRefs.getAllRefs().size() );

        HttpHeaders httpHeaders = new HttpHeaders();

        // Any exception from the service propagates, so the 204 below is returned only after every
        // requested item was handled without error.
        contentItemDeletionService.deleteContentItems(repositoryName, contentRefs);

        // The headers are empty; the response carries no body, matching the 204 status.
        return new ResponseEntity(httpHeaders, HttpStatus.NO_CONTENT);
    }
}
