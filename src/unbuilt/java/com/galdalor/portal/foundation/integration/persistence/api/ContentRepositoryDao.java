package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.ContentRepository;

/**
 * Data access for content repositories; the unsecured variant that skips read checks is
 * UnsecuredContentRepositoryDao.
 */
public interface ContentRepositoryDao extends ItemDao<ContentRepository> {

}
