/*
 * Binds the generic repository factory to BaseRepositoryService, so each repository service that
 * the factory builds is an autowired instance of that class.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.contentservices.repository.service.BaseRepositoryService;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

/**
 * The Class RepositoryFactory.
 */
public class RepositoryFactory extends AbstractRepositoryFactory<RepositoryService> {

    @Override
    public Class<? extends RepositoryService> getRepositoryClass() {
        return BaseRepositoryService.class;
    }
}
