/*
 * A thin service that resolves an already-resolved URL string to a Spring Resource by delegating
 * to ResourceDao. The class has no state other than the injected DAO.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ResourceLoaderBusinessService;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service("resourceLoaderBusinessService")
public class ResourceLoaderBusinessServiceImpl implements ResourceLoaderBusinessService {

    private ResourceDao resourceDao;

    @Autowired
    public ResourceLoaderBusinessServiceImpl(ResourceDao resourceDao) {
        this.resourceDao = resourceDao;
    }

    @Override
    public Resource loadResource(String pResolvedUrl) {
        // The result, including what happens for an unknown URL, is whatever ResourceDao returns.
        return resourceDao.loadResource(pResolvedUrl);
    }
}
