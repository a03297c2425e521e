/*
 * Logs at info level how many Spring profiles are active, and their names, when the container
 * hands this bean its application context.
 */
package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

/**
 * Logs the active profiles on the startup of the Spring container.
 */
public class ActiveProfileLister implements ApplicationContextAware {

    /**
     * Defaults to empty, so the message reads "in context ''" unless a name is set.
     */
    private String contextName = "";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ActiveProfileLister.class);

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        final Environment environment = applicationContext.getEnvironment();
        String [] profileNames = environment.getActiveProfiles();

        // Skips building the message when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            logProfiles(profileNames);
        }
    }

    private void logProfiles(String [] profileNames) {
        StringBuilder message = new StringBuilder("There are ").append(profileNames.length).append(" active profiles ");
        message.append("in context '").append(contextName).append("': [");
        for (String profile : profileNames) {
            message.append(profile).append(",");
        }
        // Drops the comma after the last name; with no profiles there is no comma to drop.
        // Profiles a and b give: There are 2 active profiles in context 'web': [a,b].
        if (profileNames.length > 0) {
            message.deleteCharAt(message.length()-1);
        }
        LOGGER.info(message.append("]").toString());
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String pContextName) {
        this.contextName = pContextName;
    }
}
