package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;

import org.apache.commons.configuration.Configuration;

/**
 * Contract between the Backbase Configuration initialiser and any other services that require initialisation with the Backbase Configuration
 *
 * @deprecated please avoid to use this class unless it was created by yourself.
 */
@Deprecated
public interface BackbaseInitialisingConfiguration {

    /**
     * Initialise the service passed with the various parts of the Backbase Configuration that are needed in order to operate
     *
     */
    public void init(Configuration configuration) throws BackbaseConfigurationException;
}
