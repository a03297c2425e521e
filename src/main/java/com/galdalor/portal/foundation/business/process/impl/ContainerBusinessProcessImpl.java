/*
 * Binds the container-typed business service into the generic business process, so that container
 * operations run through the logic of the superclass. The class adds no behaviour of its own, and
 * all its collaborators go straight to the superclass constructor.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ContainerBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates, updates and deletes containers through the container business service, with the parent checks of
 * {@link AbstractGenericBusinessProcess}.
 */
@Service("containerBusinessProcess")
public class ContainerBusinessProcessImpl extends AbstractGenericBusinessProcess<Container>
        implements ContainerBusinessProcess {

    /**
     * Each Qualifier picks a bean by name. Two ItemBusinessService beans are injected, one typed
     * for Container and one for Item, so the names fix which one lands in which parameter.
     */
    @Autowired
    public ContainerBusinessProcessImpl(
            @Qualifier("containerBusinessService") ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemBusinessService,
            @Qualifier("itemDao") ItemDao pItemDao,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            ApplicationConfiguration pApplicationConfiguration) {
        // The superclass receives the arguments in this order, with the container service first.
        super(pContainerBusinessService, pItemBusinessService, pItemDao, pSecurityHelper, pApplicationConfiguration);
    }
}
