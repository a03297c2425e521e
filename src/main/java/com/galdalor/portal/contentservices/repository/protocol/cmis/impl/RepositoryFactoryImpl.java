package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.contentservices.repository.service.BaseRepositoryService;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

/**
 * Repository factory that provides {@link BaseRepositoryService} as the repository class.
 */
public class RepositoryFactoryImpl extends AbstractRepositoryFactory<RepositoryService> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends RepositoryService> getRepositoryClass() {
        // The abstract factory instantiates whatever class this returns, so changing it swaps the
        // service implementation for every repository.
        return BaseRepositoryService.class;
    }

}
