/*
 * Deletes a batch of CMIS objects inside one Spring transaction, refusing to delete an item that
 * is the target of a relationship whose source lies outside the batch. For each reference it
 * fetches target-direction relationships from the CmisService, checks every source id against the
 * whole batch, then deletes the object with all its versions. Objects that no longer exist are
 * logged and skipped. A source outside the batch stops the loop with
 * ContentServicesRuntimeException.
 */
package com.galdalor.portal.contentservices.business.contentbundle.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.contentbundle.ContentItemDeletionService;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContentItemDeletionServiceImpl implements ContentItemDeletionService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ContentItemDeletionServiceImpl.class);

    @Autowired
    private CmisService cmisService;

    @Override
    @Transactional
    public void deleteContentItems(final String repositoryId, final ContentRefs contentRefs) {
        List<ContentRefsImpl.ContentRef> allRefs = contentRefs.getAllRefs();
        LOGGER.debug("deleteContentItems({}, {} items)", repositoryId, allRefs.size());
        for (final ContentRefsImpl.ContentRef contentRef : allRefs) {
            // The check runs per item just before that item is deleted, so items earlier in the
            // list have already been deleted inside the transaction when a later item fails the
            // check.
            try {
                // Retrieve all relations targeting this object
                ObjectList relationships = cmisService.getObjectRelationships(
                        repositoryId,
                        contentRef.getObjectId(),
                        null,
                        RelationshipDirection.TARGET,
                        RelationshipType.ALL.value(),
                        null,
                        false,
                        null,
                        null,
                        null
                );
                // Only relationships that point at this item matter; no maxItems or skipCount is
                // passed to the lookup.
                if (relationships != null) {
                    for (final ObjectData relationship : relationships.getObjects()) {
                        // Example: for batch {A, B}, a relationship B→A passes A's check, while a
                        // relationship C→A throws before A is deleted.
                        String sourceId = CmisMapper.getStringProperty(relationship, "cmis:sourceId");
                        // The source item of each relationship must be part of the same set of items.
                        if (!relatedItemInPackage(sourceId, allRefs)) {
                            throw new ContentServicesRuntimeException(
                                "Related content item with id " + sourceId + " is not unpublished");
                        }
                    }
                }
                // Some items are expected to be 'not found' because they were deleted earlier
                // and should not yield an error.
                cmisService.deleteObject(repositoryId, contentRef.getObjectId(), Boolean.TRUE, null);
            } catch (final CmisObjectNotFoundException e) {
                LOGGER.info("Object with id {} was marked for deletion, but not found", contentRef.getObjectId());
            }
        }
    }

    /**
     * Linear scan of the whole batch by object id, so each source check costs time in proportion
     * to the batch size.
     */
    private boolean relatedItemInPackage(final String relatedItemId, final List<ContentRefsImpl.ContentRef> contentRefs) {
        for (final ContentRefsImpl.ContentRef contentRef : contentRefs) {
            if (relatedItemId.equals(contentRef.getObjectId())) {
                return true;
            }
        }
        return false;
    }
}
