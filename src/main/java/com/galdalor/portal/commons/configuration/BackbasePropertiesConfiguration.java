/*
 * Wraps one Apache Commons PropertiesConfiguration loaded from a file name, File or URL, and
 * exposes the location it was loaded from. The public constructors load the file at once and fail
 * with ConfigurationException if it cannot be read.
 */
package com.galdalor.portal.commons.configuration;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * BackbaseConfiguration backed by a properties file, exposing the URL of that file.
 */
public class BackbasePropertiesConfiguration extends BackbaseConfiguration {

    public BackbasePropertiesConfiguration (String fileName) throws ConfigurationException {
        super(new PropertiesConfiguration(fileName));
    }
    public BackbasePropertiesConfiguration (File file) throws ConfigurationException {
        super(new PropertiesConfiguration(file));
    }
    public BackbasePropertiesConfiguration (URL url) throws ConfigurationException {
        super(new PropertiesConfiguration(url));
    }
    protected BackbasePropertiesConfiguration(Configuration configuration) {
        super(configuration);
    }

    /**
     * Because of this cast, a subclass that passes anything but a PropertiesConfiguration to the
     * protected constructor gets a ClassCastException here.
     */
    public URL getUrl() {
        return ((PropertiesConfiguration)this.configuration).getURL();
    }
}
