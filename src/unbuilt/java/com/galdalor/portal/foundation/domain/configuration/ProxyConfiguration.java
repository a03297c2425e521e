/*
 * Base class for a named proxy whose destination, username and password are read from the backbase
 * configuration. A subclass passes the proxy name, from which the constructor builds the three
 * keys. The getters look values up on each call rather than caching them. At initialisation one
 * warning is logged for each key with no value, and isEnabled reports whether all three are
 * usable.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public abstract class ProxyConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ProxyConfiguration.class);

    @Autowired
    @Qualifier("backbaseConfiguration")
    protected BackbaseConfiguration backbaseConfiguration;
    private final String proxyName;
    private final String destinationProperty;
    private final String usernameProperty;
    private final String passwordProperty;

    protected ProxyConfiguration(String proxyName) {
        this.proxyName = proxyName;
        // The name "cms", for example, gives keys "foundation.cms.proxy.destination",
        // "foundation.cms.proxy.username" and "foundation.cms.proxy.password".
        String propertyPrefix = "foundation." + proxyName + ".proxy";
        this.destinationProperty = propertyPrefix + ".destination";
        this.usernameProperty = propertyPrefix + ".username";
        this.passwordProperty = propertyPrefix + ".password";
    }

    public String getDestination() {
        return backbaseConfiguration.getString(destinationProperty);
    }

    public String getUsername() {
        return backbaseConfiguration.getString(usernameProperty);
    }

    public String getPassword() {
        return backbaseConfiguration.getString(passwordProperty);
    }

    private void verifyAndLogProperties() {

        // Only a null value warns; a blank one passes silently here, yet still makes isEnabled
        // return false.
        if (getDestination() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_DESTINATION_PROPERTY_NOT_SET, proxyName, destinationProperty, proxyName);
        }

        if (getUsername() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_USERNAME_PROPERTY_NOT_SET, proxyName, usernameProperty, proxyName);
        }

        if (getPassword() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_PASSWORD_PROPERTY_NOT_SET, proxyName, passwordProperty, proxyName);
        }
    }

    /**
     * Only logs warnings and never fails, so the bean still starts with missing settings.
     */
    @Override
    public void afterPropertiesSet() {
        verifyAndLogProperties();
    }

    public boolean isEnabled() {
        // hasText rejects null, empty and whitespace-only strings, so the proxy counts as enabled
        // only when all three values contain text.
        return StringUtils.hasText(getDestination()) && StringUtils.hasText(getPassword())
                && StringUtils.hasText(getUsername());
    }

}
