/*
 * Configuration parsing failure that can carry the configuration file name and the place of the
 * problem. Both are set after construction through setters, and getMessage puts them in front of
 * the base message.
 */
package com.galdalor.portal.ptc.exception;

import org.apache.commons.lang.StringUtils;

public class ProxyConfigurationParsingException extends ProxyException {

    private String configFileIdentifier;
    private String configFileProblemLocation;
    
    public ProxyConfigurationParsingException(String message) {
        super(message);
    }

    public ProxyConfigurationParsingException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        StringBuffer message = new StringBuffer();
        
        if (StringUtils.isNotEmpty(this.configFileIdentifier)) {
            message.append("Exception in configuration file [").append(this.configFileIdentifier).append("] ");
            if (StringUtils.isNotEmpty(this.configFileProblemLocation)) {
                message.append("at ").append(this.configFileProblemLocation);
            }
            message.append(".\n");
        } else {
            if (StringUtils.isNotEmpty(this.configFileProblemLocation)) {
                message.append("Exception in configuration file at ").append(this.configFileProblemLocation).append(".\n");
            }
        }
        
        message.append(super.getMessage());
        
        return message.toString();
    }    
    public ProxyConfigurationParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getConfigFileIdentifier() {
        return configFileIdentifier;
    }

    public void setConfigFileIdentifier(String configFileIdentifier) {
        this.configFileIdentifier = configFileIdentifier;
    }

    public String getConfigFileProblemLocation() {
        return configFileProblemLocation;
    }

    public void setConfigFileProblemLocation(String configFileProblemLocation) {
        this.configFileProblemLocation = configFileProblemLocation;
    }
}
