/*
 * Manages the tags attached to a context item, checking before every operation that the context
 * item exists under the fixed "[BBHOST]" context. Listing goes straight to the TagDao once that
 * check passes. Creation strips whitespace, validates the tag and attaches the context name before
 * storing. Deletion looks the tag up by name and type and fails with a logged warning if none is
 * found. Reads run in read-only transactions that any exception leaves
 * uncommitted-for-rollback-free, while writes roll back on any exception.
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

@Service("tagBusinessService")
public class TagBusinessServiceImpl implements TagBusinessService {

    /**
     * Tag persistence: every read, store and delete of tags goes through this DAO.
     */
    private final TagDao tagDao;
    /**
     * Used only to check that the context item exists.
     */
    private final ItemDao<Item> itemDao;
    /**
     * Validates tag data on creation.
     */
    private final ItemHelper<Item> itemHelper;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagBusinessServiceImpl.class);

    /**
     * The qualifiers select the beans named "itemDao" and "itemHelper" when several
     * implementations exist.
     */
    @Autowired
    public TagBusinessServiceImpl(final TagDao pTagDao, @Qualifier("itemDao") final ItemDao<Item> pItemDao,
            @Qualifier("itemHelper") final ItemHelper<Item> pItemHelper) {
        this.tagDao = pTagDao;
        this.itemDao = pItemDao;
        this.itemHelper = pItemHelper;
    }

    /**
     * noRollbackFor means an exception thrown here does not mark the surrounding transaction for
     * rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = { Exception.class })
    public Tags get(final String pContextItemName, final Sorter pSorter, final Filter pFilter)
            throws ItemNotFoundException {
        // Runs first, so a missing context raises ItemNotFoundException instead of returning
        // whatever the DAO would give for an unknown name.
        assertContextExists(pContextItemName);
        return this.tagDao.get(pContextItemName, pSorter, pFilter);
    }

    /**
     * rollbackFor Exception makes checked exceptions such as TagAlreadyExistsException roll back
     * too, not only runtime ones.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    public Tag createTag(final String pContextItemName, final Tag pTag) throws ItemNotFoundException,
            TagAlreadyExistsException, FoundationDataException {

        assertContextExists(pContextItemName);

        // strip white spaces
        pTag.stripWhitespaces();
        // Validation runs after stripping, so it sees the trimmed values that will be stored.
        itemHelper.validateTagData(pTag);

        // The service sets the context name itself, replacing any value the caller put on the tag.
        pTag.setContextItemName(pContextItemName);

        return this.tagDao.store(pTag);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    public void deleteTag(final String pContextItemName, final String pTagName, final String pTagType)
            throws TagNotFoundException, ItemNotFoundException, FoundationStructureException {
        assertContextExists(pContextItemName);

        // A tag is identified by context, name and type together; null means no such combination
        // exists.
        Tag tagToDelete = this.tagDao.getByName(pContextItemName, pTagName, pTagType);
        if (tagToDelete == null) {
            LOGGER.warn(LogEvents.WARN.TAG_NOT_FOUND, pContextItemName, pTagName, pTagType);
            throw new TagNotFoundException("Tag not found (" + pContextItemName + ", " + pTagName + ", " + pTagType
                    + ")");
        }

        this.tagDao.delete(tagToDelete);
    }

    /**
     * The context depends on [BBHOST]: A context is an Item in a [BBHOST] context.
     * 
     * This method validates that the context exists.
     * 
     * @param pContextItemName
     *            the [BBHOST] context: this is an Item in [BBHOST] context.
     * @throws ItemNotFoundException
     *             when the context doesn't exists.
     */
    private void assertContextExists(final String pContextItemName) throws ItemNotFoundException {

        // The context item is looked up by name inside the fixed "[BBHOST]" context, not inside a
        // caller-supplied one.
        if (!this.itemDao.exists("[BBHOST]", pContextItemName)) {
            throw new ItemNotFoundException("No context with name: " + pContextItemName + " was found on the server");
        }
    }

}
