package com.galdalor.portal.contentservices.repository.protocol.cmis;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.chemistry.opencmis.commons.server.CmisServiceFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

/**
 * This is the lifecycle bean needed to initialize and destroy the CMIS server
 */
public class CmisLifecycleBean implements ServletContextAware,
        InitializingBean, DisposableBean {

    // //////////
    // BEAN PROPERTIES
    // //////////

    private ServletContext servletContext;
    private CmisServiceFactory cmisServiceFactory;
    private Map<String, String> params = new HashMap<String, String>();

    // //////////
    // SETTERS AND GETTERS
    // //////////

    public void setParams(final Map<String, String> params) {
        // Replaces the default empty map; a null map here is passed as-is to the factory's init.
        this.params = params;
    }

    public void setServletContext(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void setCmisServiceFactory(final CmisServiceFactory cmisServiceFactory) {
        this.cmisServiceFactory = cmisServiceFactory;
    }

    // //////////
    // BUSINESS METHODS
    // //////////

    public void afterPropertiesSet() {
        // init the CMIS service factory

        if (this.cmisServiceFactory != null) {
            // The factory gets the configured params before it is published, so servlets never see
            // an uninitialised factory.
            this.cmisServiceFactory.init(this.params);

            // put into servlet context for Atom Pub and Web Services

            this.servletContext.setAttribute(
                    "org.apache.chemistry.opencmis.servicesfactory", this.cmisServiceFactory);
        }
    }

    public void destroy() {
        // tear down the CMIS service factory
        if (this.cmisServiceFactory != null) {
            // Skipped when no factory was set, matching afterPropertiesSet which then published
            // nothing.
            this.cmisServiceFactory.destroy();
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

}
