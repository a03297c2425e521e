/*
 * Creates and reverts versions of repository content for a batch of content refs. Each ref's
 * repository service comes from the injected factory and does the repository work. To create a
 * version, each object is loaded, and content that is not generated or not versionable is skipped.
 * Other content goes through a check-out and check-in cycle, and a checked-out state it had before
 * is restored afterwards. To revert, the same version and page flag are applied to every ref, and
 * the overload without a version passes null.
 */
package com.galdalor.portal.contentservices.business.versioning.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.business.versioning.BulkVersioningBusinessService;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BulkVersioningBusinessServiceImpl implements
        BulkVersioningBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.CS
            .logger(BulkVersioningBusinessServiceImpl.class);

    @Autowired
    private RepositoryFactory repositoryFactory;

    @Override
    @Transactional
    public Map<String, String> createVersions(ContentRefs contentRefs) {

        // Only content that was actually versioned gets an entry, so skipped refs are absent and
        // the map can be smaller than the input.
        Map<String, String> resultMap = new HashMap<>();

        for (ContentRefsImpl.ContentRef contentRef : contentRefs.getAllRefs()) {
            String repositoryId = contentRef.getRepoId();
            RepositoryService repositoryService = repositoryFactory
                    .getRepositoryService(repositoryId,
                            LogEvents.ERROR.COULD_NOT_FIND_REPOSITORY_FOR_VERSION_CREATION);

            String objectId = contentRef.getObjectId();
            final RepositoryObject content = repositoryService.getObjectByObjectId(objectId, null, IncludeRelationships.NONE, Boolean.TRUE);

            // A missing object throws and stops the whole batch, so refs after it are not
            // processed.
            if (content == null) {
                LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_OBJECT_TO_VERSION, objectId);
                throw new ContentNotFoundException("Could not find object to version with id " + objectId);
            }

            // Content the service does not report as generated is skipped without any log entry,
            // unlike the non-versionable case below.
            if (!repositoryService.isGeneratedContent(content)) {
                continue;
            }

            if (content.isVersionable()) {
                // The state is read before checking out so the code knows afterwards whether the
                // check-out must be restored.
                boolean wasCheckedOut = CmisMapper.isDocumentCheckedOut(content);
                if (!wasCheckedOut) {
                    // A check-in needs a checked-out document, so it is checked out here only if
                    // it was not already.
                    repositoryService.checkOut(content, Boolean.FALSE);
                }
                String checkedIn = repositoryService.checkIn(content, true,
                        new PropertiesImpl(), null, "createVersion");

                // For example, repository "r1", object "42" and a check-in returning "43" give the
                // entry "r1:42" to "r1:43".
                resultMap.put(repositoryId + ":" + objectId, repositoryId + ":" + checkedIn);

                // restore the checked-out state the document had before
                if (wasCheckedOut) {
                    // The check-out uses the original object id, not the id of the new version.
                    repositoryService.checkOut(objectId, Boolean.FALSE);
                }
            } else {
                LOGGER.debug("Content for path {} is not versionable, skipping", contentRef);
            }
        }

        return resultMap;
    }

    @Override
    @Transactional
    public void revertVersions(ContentRefs contentRefs, String version, boolean pageRevert) {
        for (ContentRefsImpl.ContentRef contentRef : contentRefs.getAllRefs()) {
            String repositoryId = contentRef.getRepoId();
            RepositoryService repositoryService = repositoryFactory
                    .getRepositoryService(repositoryId,
                            LogEvents.ERROR.REPOSITORY_NOT_FOUND_DURING_REVERT_VERSION);
            // Every ref is reverted on its own repository, with the same version and page flag.
            repositoryService.revertVersion(contentRef.getObjectId(), version, pageRevert);
        }
    }

    @Override
    public void revertVersions(ContentRefs contentRefs, boolean pageRevert) {
        // A null version leaves the choice of target version to each repository service.
        revertVersions(contentRefs, null, pageRevert);
    }
}
