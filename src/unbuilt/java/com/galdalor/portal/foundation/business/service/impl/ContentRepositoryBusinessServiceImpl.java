package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Typed on ContentRepository, and the generic class reported below is ContentRepository, so the base
 * class works with the ContentRepository type.
 */
@Service(value = "contentRepositoryBusinessService")
public class ContentRepositoryBusinessServiceImpl extends
AbstractGenericBusinessService<ContentRepository> {

    /** The content repository DAO. */
    private final ContentRepositoryDao contentRepositoryDao;

    /**
     * Constructor for dependency injection.
     * @param portalDao - the portalDao for interaction with foundationdb
     * @param pContentRepositoryDao - the persistence component
     */
    @Autowired
    public ContentRepositoryBusinessServiceImpl(
            @Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao<Item> itemDao,
            PortalFoundationDao portalFoundationDao,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            ContentRepositoryDao pContentRepositoryDao,
            @Qualifier("itemHelper") ItemHelper itemHelper) {
        // The base class needs these shared DAOs and helpers; only the repository DAO is kept
        // here.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        this.contentRepositoryDao = pContentRepositoryDao;
    }

    @Override
    protected Class getGenericClass() {
        // Returns ContentRepository; changing it changes which type the base class works with.
        return ContentRepository.class;
    }

    @Override
    public ContentRepositoryDao getDaoInstance() {
        // Public, unlike the protected overrides in the sibling services, so callers outside the
        // hierarchy can reach the repository DAO.
        return this.contentRepositoryDao;
    }
}
