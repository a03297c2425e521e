package com.galdalor.portal.foundation.presentation.listener;

import ch.qos.logback.classic.LoggerContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A ServletContextListener that stops the logback context when the servlet context is destroyed.
 * 
 */
@Component("portalFoundationContextListener")
public class PortalFoundationContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }

    /**
     * This is called after the context has been destroyed and shuts down the logback context manually.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The cast assumes logback is the SLF4J binding; it fails with a ClassCastException under
        // any other binding.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stops logback so that its appenders and threads are released when the application is
        // undeployed.
        context.stop();
    }
}
