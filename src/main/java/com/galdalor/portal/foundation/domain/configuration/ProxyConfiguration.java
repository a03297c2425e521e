/*
 * Reads the settings of one named outbound proxy from the shared BackbaseConfiguration, building
 * every key from the name a subclass passes: for example, orchestrator gives
 * foundation.orchestrator.proxy.destination, .username, .password, .timeout and
 * .connectionpool.poolSize. Destination, username, password and timeout are read from the
 * configuration again on every getter call. Only the pool size is read once, in
 * afterPropertiesSet, which Spring calls after injecting backbaseConfiguration. isEnabled requires
 * all three of destination, username and password to hold text.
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

/**
 * Proxy configuration, used to configure security settings like username and password.
 * <p/>
 * Example: destination: http://proxy.example:85 username: foo password: bar
 */
public abstract class ProxyConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(ProxyConfiguration.class);

    @Autowired
    @Qualifier("backbaseConfiguration")
    protected BackbaseConfiguration backbaseConfiguration;
    private static final String CONNECTION_POOL = ".connectionpool";
    private final String proxyName;

    private final String destinationProperty;
    private final String usernameProperty;
    private final String passwordProperty;
    private final String poolSizeProperty;

    /**
     * Stays null until afterPropertiesSet runs, so both pool size getters return null before then.
     */
    private Integer poolSizeValue;
    private final String timeOutProperty;

    /**
     * Builds every key once from proxyName, so the key names stay fixed for the life of the
     * object.
     */
    protected ProxyConfiguration(String proxyName) {
        this.proxyName = proxyName;

        final String propertyPrefix = "foundation." + proxyName + ".proxy";

        this.destinationProperty = propertyPrefix + ".destination";
        this.usernameProperty = propertyPrefix + ".username";
        this.passwordProperty = propertyPrefix + ".password";
        this.timeOutProperty = propertyPrefix + ".timeout";
        this.poolSizeProperty = propertyPrefix + CONNECTION_POOL + ".poolSize";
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

    public int getTimeOut() {
        return backbaseConfiguration.getInt(timeOutProperty);
    }

    /**
     * Only logs warnings, so startup goes on; a null destination, username or password leaves
     * isEnabled false.
     */
    private void verifyAndLogProperties() {

        if (this.getDestination() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_DESTINATION_PROPERTY_NOT_SET, proxyName,
                    destinationProperty, proxyName);
        }
        if (this.getUsername() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_USERNAME_PROPERTY_NOT_SET, proxyName, usernameProperty,
                    proxyName);
        }
        if (this.getPassword() == null) {
            LOGGER.warn(LogEvents.WARN.PROXY_PASSWORD_PROPERTY_NOT_SET, proxyName, passwordProperty,
                    proxyName);
        }
    }

    @Override
    public void afterPropertiesSet() {
        poolSizeValue = backbaseConfiguration.getInt(poolSizeProperty);
        verifyAndLogProperties();
    }

    /**
     * Checks whether the proxy is enabled or not. In order for the proxy to be enabled the url,
     * username and password should be set.
     *
     * @return <code>true</code> if the proxy is enabled, <code>false</code> otherwise
     */
    public boolean isEnabled() {
        // hasText also rejects empty and whitespace-only values, so a username of spaces disables
        // the proxy even though no warning was logged for it.
        return StringUtils.hasText(getDestination()) && StringUtils.hasText(getPassword()) && StringUtils
                .hasText(getUsername());
    }

    /**
     * Returns the same poolSize value as getPoolSize, because no separate per-route property is
     * read.
     */
    public Integer getDefaultMaxConnectionsPerRoute() {
        return poolSizeValue;
    }

    public Integer getPoolSize() {
        return poolSizeValue;
    }

}
