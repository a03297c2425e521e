package com.galdalor.portal.commons.configuration;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.io.File;

import org.slf4j.ILoggerFactory;

/**
 * Backbase Logging Manager for reloading the logging configuration
 */
public class BackbaseLoggingManager {
    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(BackbaseLoggingManager.class);

    private BackbaseLoggingManager() {
        // hide utility class constructor
    }

    /**
     *
     * change the Logging configuration file
     * @param logConfigurationFileName the configuration file name
     */
    public static void reloadLoggerContext(String logConfigurationFileName) {
        reloadLoggerContext(new File(logConfigurationFileName));
    }

    /**
     *
     * change the Logging configuration file
     * @param logConfigurationFile the configuration file
     */
    public static void reloadLoggerContext(File logConfigurationFile) {
        ILoggerFactory loggerFactory = org.slf4j.LoggerFactory.getILoggerFactory();
        if (loggerFactory instanceof LoggerContext) {
            LoggerContext context = (LoggerContext) loggerFactory;
            try {
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(context);
                // The first pass applies the file over the current state; then the context is
                // reset and the file applied again so that only its settings remain.
                configurator.doConfigure(logConfigurationFile);
                // reset the context and load the configuration a second time
                context.reset();
                configurator.doConfigure(logConfigurationFile);
                LOGGER.info("Logging configuration loaded from {}", logConfigurationFile);
            } catch (JoranException je) {
                LOGGER.error(LogEvents.ERROR.ERROR_LOADING_LOGGING_CONFIGURATION, logConfigurationFile, je.getMessage());
            }
        } else {
            LOGGER.info("Logging framework is not logback, BackbaseLoggingManager can not reload {}", loggerFactory);
        }
    }
}
