/*
 * Manages tags that are scoped to a context item. Each operation first checks through ItemDao that
 * the context exists as an item under "[BBHOST]", then delegates to TagDao. Creation normalises
 * whitespace, validates through ItemHelper and stamps the context name on the tag before storing
 * it. Deletion looks the tag up by name and type and fails with TagNotFoundException when it is
 * absent.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.TagBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.TagNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tag business service provides an abstraction layer for tags management. 
 */
@Service("tagBusinessService")
public class TagBusinessServiceImpl implements TagBusinessService {

    /**
     * The dependencies are final and injected through the constructor, so the service holds no
     * mutable state of its own.
     */
    private final TagDao tagDao;
    private final ItemDao<Item> itemDao;
    private final ItemHelper<Item> itemHelper;
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagBusinessServiceImpl.class);


    /**
     * Constructor
     * @param pTagDao
     * @param pItemDao
     * @param pItemHelper
     */
    @Autowired
    public TagBusinessServiceImpl(TagDao pTagDao,
                                  @Qualifier("itemDao") ItemDao<Item> pItemDao,
                                  @Qualifier("itemHelper") ItemHelper<Item> pItemHelper) {

        this.tagDao = pTagDao;
        this.itemDao = pItemDao;
        this.itemHelper = pItemHelper;
    }

    /**
     * Runs in a read-only transaction; noRollbackFor = Exception.class means a failed context
     * check does not mark the transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Tags get(String pContextItemName, Sorter pSorter, Filter pFilter) throws ItemNotFoundException {
        // A missing context raises ItemNotFoundException before the DAO is queried; the sorter and
        // filter are passed through unchanged.
        assertContextExists(pContextItemName);
        return this.tagDao.get(pContextItemName, pSorter,  pFilter);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Tag createTag(String pContextItemName, Tag pTag) throws ItemNotFoundException, TagAlreadyExistsException, FoundationDataException {
        assertContextExists(pContextItemName);
        // Whitespace is stripped before validation, so validateTagData judges the normalised
        // values.
        pTag.stripWhitespaces();
        this.itemHelper.validateTagData(pTag);

        // The context comes from the argument and overrides any context name the caller set on the
        // tag.
        pTag.setContextItemName(pContextItemName);
        // Returns the DAO's result rather than the argument.
        return this.tagDao.store(pTag);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteTag(String pContextItemName, String pTagName, String pTagType) throws TagNotFoundException,
            ItemNotFoundException, FoundationStructureException {
        assertContextExists(pContextItemName);
        // Looks the tag up by context, name and type together; a null result means there is no
        // match.
        Tag tagToDelete = this.tagDao.getByName(pContextItemName, pTagName, pTagType);
        if (tagToDelete == null) {
            LOGGER.warn(LogEvents.WARN.TAG_NOT_FOUND,pContextItemName, pTagName, pTagType);
            throw new TagNotFoundException("Tag not found ("+pContextItemName+", "+pTagName+", "+pTagType+")");
        }
        this.tagDao.delete(tagToDelete);
    }

    /**
     * Checks the existence of the context
     * @param pContextItemName
     * @throws ItemNotFoundException
     */
    private void assertContextExists(String pContextItemName) throws ItemNotFoundException {
        // Existence is checked under the fixed context "[BBHOST]", so the given name must be an
        // item name within that context.
        if (!this.itemDao.exists("[BBHOST]", pContextItemName)) {
            throw new  ItemNotFoundException("No context with name: "+pContextItemName+" was found on the server");
        }
    }
}
