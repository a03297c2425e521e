/*
 * Plugs the ContentType entity into the generic business service. The class-level @Transactional
 * makes every public method run in a transaction. The constructor passes the shared DAOs and
 * helpers to the base class and keeps the content-type DAO. getDaoInstance then returns that DAO
 * as the type-specific store.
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

@Service("contentTypeBusinessService")
@Transactional
public class ContentTypeBusinessServiceImpl extends
        AbstractGenericBusinessService<ContentType> {

    private final static StrictLogger LOGGER = LoggerFactory.PS
            .logger(ContentTypeBusinessServiceImpl.class);

    private final ContentTypeDao contentTypeDao;
    /**
     * Holds the same item DAO that is also passed to the base class.
     */
    private final ItemDao<Item> itemDao;

    /**
     * The constructor's parameter order differs from the base constructor's, so the portal DAO and
     * item DAO are swapped when passed on to super.
     */
    @Autowired
    public ContentTypeBusinessServiceImpl(
            @Qualifier("itemDao") ItemDao<Item> pItemDao,
            @Qualifier("portalDao") PortalDao pPortalDao,
            PortalFoundationDao pPortalFoundationDao,
            ContentTypeDao pContentTypeDao,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            @Qualifier("itemHelper") ItemHelper pItemHelper) {
        super(pPortalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, pItemHelper);

        this.itemDao = pItemDao;
        this.contentTypeDao = pContentTypeDao;
    }

    @Override
    protected Class getGenericClass() {
        return ContentType.class;
    }

    /**
     * ContentTypeDao is returned through a raw ItemDao cast. An unchecked conversion then lets it
     * satisfy the ItemDao<ContentType> return type.
     */
    @Override
    protected ItemDao<ContentType> getDaoInstance() {
        return (ItemDao) contentTypeDao;
    }
}
