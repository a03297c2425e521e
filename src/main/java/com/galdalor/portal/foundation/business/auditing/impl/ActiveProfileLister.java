package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

/**
 * Component which aim to log the profile names, if any, which are loaded for the context it's instantiated into.
 * 
 * 
 */
public class ActiveProfileLister implements ApplicationContextAware {

    // -- class constants ------------------------------------------------------------------------------------------

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ActiveProfileLister.class);

    // -- instance members -----------------------------------------------------------------------------------------

    private String contextName = "";

    // -- functional -----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) throws BeansException {
        final Environment environment = pApplicationContext.getEnvironment();

        final String[] profileNames = environment.getActiveProfiles();

        // The guard skips building the message when info logging is off; an empty profile array
        // still logs "There are 0 active profiles ... []".
        if (LOGGER.isInfoEnabled()) {
            logProfiles(profileNames);
        }
    }

    // -- helpers --------------------------------------------------------------------------------------------------

    /**
     * Generates a log message which sumarize profiles names loaded for an application context.
     * 
     * @param pProfileNames
     *            array of {@link String}'s which represent the name of each profile loaded
     */
    private void logProfiles(String[] pProfileNames) {
        final String endLine = ",";
        final StringBuilder message = new StringBuilder("There are ");
        message.append(pProfileNames.length).append(" active profiles ");
        message.append("in context '").append(this.contextName).append("': [");
        
        // Every name is followed by a comma, e.g. ["dev","jdbc"] gives "dev,jdbc," before
        // trimming.
        for (String elem : pProfileNames) {
            message.append(elem).append(endLine);
        }
        // Drops only the trailing comma left by the loop; without the length check the ": ["
        // bracket would be deleted for an empty array.
        if (pProfileNames.length > 0) {
            message.deleteCharAt(message.length() - 1);
        }
        message.append("]");
        LOGGER.info(message.toString());
    }

    // -- accessors ------------------------------------------------------------------------------------------------

    public String getContextName() {
        return contextName;
    }

    /**
     * A null name is accepted and shows up as "null" in the log message.
     */
    public void setContextName(String pContextName) {
        this.contextName = pContextName;
    }

}
