/*
 * Implements publish-request lookup over PublishRequestDao and reduces a publication set to the
 * items that need locking. get validates the UUID before reaching the DAO. findItemsToLock has no
 * transaction annotation and touches no persistence.
 */
package com.galdalor.portal.orchestrator.business.service.publishing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishRequestBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.integration.persistence.PublishRequestDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("publishBusinessService")
public class PublishRequestBusinessServiceImpl implements PublishRequestBusinessService {

    // Static members.
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishRequestBusinessServiceImpl.class);

    // Transient members.
    private final transient PublishRequestDao publishRequestDao;

    @Autowired
    public PublishRequestBusinessServiceImpl(PublishRequestDao pPublishRequestDao) {
        this.publishRequestDao = pPublishRequestDao;
    }

    /**
     * A null, empty or whitespace-only UUID is logged and rejected with
     * OrchestratorIllegalArgumentException, so the DAO only ever receives strings containing text.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PublishRequest get(String pUuid) throws ItemNotFoundException {
        if (!StringUtils.hasText(pUuid)) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_REQUEST_WAS_NOT_FOUND, new Object[]{pUuid});
            throw new OrchestratorIllegalArgumentException("The UUID string parameter cannot be null or invalid");
        }
        return publishRequestDao.getByUUID(pUuid);
    }

    /**
     * Declared read-write with rollback on any exception, unlike get, although it only delegates
     * to the DAO.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Exception.class)
    public List<PublishRequest> getPublishRequestsByContentItemRef(PublishRequest publishRequest) {
        return publishRequestDao.getPublishRequestsByContentItemRef(publishRequest);
    }

    @Override
    public ItemRefs findItemsToLock(PublicationSet pPublicationSet) {
        ItemRefs itemsToLock = new ItemRefs();

        // Each item type must be non-null, since it is upper-cased before comparing, so "content"
        // and "Content" are skipped just like "CONTENT". Example: refs typed PAGE, content, SCHEMA
        // yield PAGE and SCHEMA, in the set's iteration order.
        for (ItemRef itemRef : pPublicationSet.getItemRefs()) {
            // We do not need to lock any content
            if ("CONTENT".equals(itemRef.getItemType().toUpperCase())) {
                continue;
            }
            itemsToLock.add(itemRef);
        }

        return itemsToLock;
    }

}
