/*
 * Wraps a commons-configuration Configuration and hands each typed read straight to it, so
 * conversion and missing-key behaviour are that library's; the overloads with a default return it
 * for an absent key. subset gives a new wrapper over the keys under a prefix, and
 * getPropertyAsSecuredString gives a value fit for logs.
 */
package com.galdalor.portal.commons.configuration;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;

/**
 * The master configuration of the portal's applications, over a commons-configuration {@link Configuration}.
 */
public class BackbaseConfiguration {

    /**
     * Returned for every masked key whatever the real value, so its length reveals nothing either.
     */
    private static final String SECURED_VALUE = "********";

    protected final Configuration configuration;

    public BackbaseConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean containsKey(String key) {
        return configuration.containsKey(key);
    }

    public Object getProperty(String key) {
        return configuration.getProperty(key);
    }

    public String getString(String key) {
        return configuration.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return configuration.getString(key, defaultValue);
    }

    public String[] getStringArray(String key) {
        return configuration.getStringArray(key);
    }

    public boolean getBoolean(String key) {
        return configuration.getBoolean(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return configuration.getBoolean(key, defaultValue);
    }

    public int getInt(String key) {
        return configuration.getInt(key);
    }

    public int getInt(String key, int defaultValue) {
        return configuration.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return configuration.getLong(key, defaultValue);
    }

    /**
     * getKeys of commons-configuration returns a raw Iterator, hence the unchecked conversion to
     * Iterator of String.
     */
    @SuppressWarnings("unchecked")
    public Iterator<String> getKeys() {
        return configuration.getKeys();
    }

    /**
     * @return the keys under {@code prefix}, without the prefix and its dot.
     */
    public BackbaseConfiguration subset(String prefix) {
        // Masking looks only at the shortened keys of a subset: after subset("db.password"), a key
        // "db.password.main" is read as "main" and is not masked.
        return new BackbaseConfiguration(configuration.subset(prefix));
    }

    public Properties getAsProperties() {
        return ConfigurationConverter.getProperties(configuration);
    }

    /**
     * @return the value for logging: masked where the key names a password or a secret.
     */
    public String getPropertyAsSecuredString(String key) {
        // Matching is by substring of the lowercased key, so "DB_Password" and "clientSecretKey"
        // are both masked; a null key throws here before any lookup.
        String lowerKey = key.toLowerCase();
        if (lowerKey.contains("password") || lowerKey.contains("secret")) {
            return SECURED_VALUE;
        }
        return configuration.getString(key);
    }
}
