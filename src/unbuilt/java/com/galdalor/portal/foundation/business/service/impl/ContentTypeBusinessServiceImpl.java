/*
 * Business service for ContentType items that gives the generic base service its item type and
 * type-specific DAO. Spring injects the shared DAOs and helpers, which go to the base constructor,
 * and the ContentTypeDao, which getDaoInstance returns to the base class.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.integration.persistence.api.ContentTypeDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation makes public methods called through the Spring proxy run inside a
 * transaction.
 */
@Service(value = "contentTypeBusinessService")
@Transactional
public class ContentTypeBusinessServiceImpl extends
AbstractGenericBusinessService<ContentType> {
    /** Class wide logger. */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentTypeBusinessServiceImpl.class);

    /** The content Type DAO. */
    private final ContentTypeDao contentTypeDao;
    /**
     * The same ItemDao instance handed to the base constructor, also kept here for this class's
     * own use.
     */
    private final ItemDao<Item> itemDao;

    /**
     * Constructor for dependency injection.
     * @param pItemDao
     *     - the itemDao for interaction with foundationdb
     * @param pContentTypeDao
     *     - the contentTypeDao for interaction with foundationdb
     */
    @Autowired
    public ContentTypeBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> pItemDao,
            @Qualifier("portalDao") PortalDao pPortalDao,
            PortalFoundationDao pPortalFoundationDao,
            ContentTypeDao pContentTypeDao, @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            @Qualifier("itemHelper") ItemHelper pItemHelper) {
        // Must come first; the base takes its arguments in a different order from this
        // constructor's parameters (portal DAO, item DAO, portal foundation DAO, security helper,
        // item helper).
        super(pPortalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, pItemHelper);
        itemDao = pItemDao;
        contentTypeDao = pContentTypeDao;
    }

    @Override
    protected Class getGenericClass() {
        // Must match the type argument ContentType in the extends clause.
        return ContentType.class;
    }

    @Override
    protected ItemDao<ContentType> getDaoInstance() {
        // ContentTypeDao has to be usable as ItemDao<ContentType> for this return to compile.
        return contentTypeDao;
    }
}
