/*
 * Forwards create, delete and list calls for deleted-page records to DeletedPageItemDao, with
 * Spring transaction rules set per method. Writes join an existing transaction or start one, and
 * roll back on any Exception. Reads run read-only.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.DeletedPageItemBusinessService;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("deletedPageItemBusinessService")
public class DeletedPageItemBusinessServiceImpl implements
        DeletedPageItemBusinessService {

    @Autowired
    private DeletedPageItemDao deletedPageItemDao;

    /**
     * rollbackFor = Exception.class widens Spring's default, which covers only unchecked
     * exceptions, so a checked exception from the DAO also undoes the insert.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED,
            rollbackFor = Exception.class)
    public DeletedPageItem create(DeletedPageItem pDeletedPageItem) {
        return deletedPageItemDao.create(pDeletedPageItem);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED,
            rollbackFor = Exception.class)
    public void delete(DeletedPageItem pDeletedPageItem) {
        deletedPageItemDao.delete(pDeletedPageItem);
    }

    /**
     * noRollbackFor = Exception.class means an exception thrown by this read does not mark an
     * enclosing transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<DeletedPageItem> getList(Page pPage) {
        return deletedPageItemDao.getList(pPage);
    }

    /**
     * The field is filled by field autowiring; the accessor pair also lets the DAO be read or
     * replaced directly.
     */
    public DeletedPageItemDao getDeletedPageItemDao() {
        return deletedPageItemDao;
    }

    public void setDeletedPageItemDao(DeletedPageItemDao deletedPageItemDao) {
        this.deletedPageItemDao = deletedPageItemDao;
    }

}
