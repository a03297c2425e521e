/*
 * Deletes documents by id from a single repository, using the RepositoryService that
 * RepositoryFactory returns for the request's repository id. remove first asserts the repository
 * is not private, then delegates to removeUnrestricted, which deletes the ids one at a time.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.content.domain.RemoveRequest;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiRemoveService;
import com.galdalor.portal.contentservices.repository.service.api.util.ContentApiValidator;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ContentApiRemoveServiceImpl implements ContentApiRemoveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentApiRemoveServiceImpl.class);

    private final RepositoryFactory repositoryFactory;

    private final ContentApiValidator contentApiValidator;

    public ContentApiRemoveServiceImpl(RepositoryFactory repositoryFactory, ContentApiValidator contentApiValidator) {
        this.repositoryFactory = repositoryFactory;
        this.contentApiValidator = contentApiValidator;
    }

    @Override
    @Transactional
    public void remove(RemoveRequest removeRequest) {
        // The private-repository check runs before any deletion, so a refused request deletes
        // nothing.
        contentApiValidator.assertNotAPrivateRepository(removeRequest.getRepositoryId());
        removeUnrestricted(removeRequest);
    }

    @Override
    @Transactional
    public void removeUnrestricted(RemoveRequest removeRequest) {
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(removeRequest.getRepositoryId());
        Set<String> documentsIds = removeRequest.getIds();

        // A missing object is logged and skipped, so one absent id does not stop the others. Any
        // other exception ends the loop, and later ids are not deleted.
        documentsIds.forEach(documentId -> {
            try {
                LOGGER.debug("Deleting the object [{}]", documentId);
                repositoryService.deleteObject(documentId);
            } catch (CmisObjectNotFoundException e) {
                LOGGER.debug("Object not found for deletion. Skipping it ...", e);
            }
        });
    }
}
