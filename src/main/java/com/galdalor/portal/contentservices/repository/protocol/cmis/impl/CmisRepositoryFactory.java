/*
 * OpenCMIS service factory that gives each request thread one wrapped repository service and
 * reuses it on later calls from that thread. On a thread's first call, the service bean is fetched
 * by name from the Spring context. It is wrapped for logging with default listing limits and
 * stored in a thread-local. Every call then updates the call context of the wrapped service.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.repository.protocol.cmis.ContextCallAware;

import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.support.CmisServiceWrapper;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class CmisRepositoryFactory extends AbstractServiceFactory implements ApplicationContextAware {

    /**
     * Static, so one wrapper per thread is shared by all instances of this factory.
     */
    private static ThreadLocal<CmisServiceWrapper<CmisService>> threadLocalService =
            new ThreadLocal<CmisServiceWrapper<CmisService>>();

    private ApplicationContext applicationContext = null;

    @Override
    public CmisService getService(final CallContext context) {
        // Try to see if there is a service object in thread local storage

        CmisServiceWrapper<CmisService> wrapperService = threadLocalService.get();
        // A thread's first call fetches the bean named cmisRepositoryService and wraps it. The
        // four constants are passed as the wrapper's max-items and depth defaults for types and
        // for objects. Later calls on this thread skip this block.
        if (wrapperService == null) {

            // get the repo service instance
            CmisService cmisService = (CmisService) applicationContext.getBean("cmisRepositoryService");
            if (cmisService instanceof CmisRepositoryService) {
                CmisRepositoryService cmisRepositoryService = (CmisRepositoryService)cmisService;
                cmisRepositoryService.setCallContext(context);
            }
                        
            // wrap service for logging and error handling
            wrapperService =
                    new LoggingCmisServiceWrapper(cmisService, RepositoryConstants.DEFAULT_MAX_ITEMS_TYPES,
                        RepositoryConstants.DEFAULT_DEPTH_TYPES, RepositoryConstants.DEFAULT_MAX_ITEMS_OBJECTS,
                        RepositoryConstants.DEFAULT_DEPTH_OBJECTS);

            threadLocalService.set(wrapperService);
        }

        // set the call context
        ((ContextCallAware) wrapperService.getWrappedService()).setCallContext(context);

        return wrapperService;
    }

    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void destroy() {
        // ThreadLocal.remove clears the wrapper held by the thread that calls destroy.
        threadLocalService.remove();
    }

}
