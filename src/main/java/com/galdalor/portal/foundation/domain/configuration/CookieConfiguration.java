package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.commons.utils.CookieConfigHolder;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cookie configuration.
 */
@Component("cookieConfiguration")
public class CookieConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CookieConfiguration.class);

    private static final String FOUNDATION_SECURITY_COOKIE = "foundation.security.cookie";

    /**
     * Key used to retrieve secure config from the application configuration.
     */
    public static final String SECURE = FOUNDATION_SECURITY_COOKIE + ".secure";

    /**
     * Key used to retrieve httpOnly config from the application configuration.
     */
    public static final String HTTP_ONLY = FOUNDATION_SECURITY_COOKIE + ".httpOnly";

    /**
     * Key used to retrieve exclude from httpOnly config from the application configuration.
     */
    public static final String EXCLUDE_FROM_HTTP_ONLY = FOUNDATION_SECURITY_COOKIE + ".httpOnly.exclude";

    private final BackbaseConfiguration backbaseConfiguration;
    private CookieConfigHolder cookieConfig;

    /**
     * Instantiates a new {@link CookieConfiguration}.
     *
     * @param backbaseConfiguration configuration provided externally by the Backbase common classes
     */
    @Autowired
    public CookieConfiguration(BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        // Secure and httpOnly both default to false when unset; exclusions are filtered before the
        // holder is built.
        cookieConfig = new CookieConfigHolder(
                backbaseConfiguration.getBoolean(SECURE, false),
                backbaseConfiguration.getBoolean(HTTP_ONLY, false),
                validateExclusions(backbaseConfiguration.getStringArray(EXCLUDE_FROM_HTTP_ONLY)));

        // Logged after construction so the message shows the values actually used.
        LOGGER.debug("Cookie configuration: " + cookieConfig);
    }

    /**
     * Returns cookie holder that describes configured cookie properties.
     *
     * @return cookie holder that describes configured cookie properties.
     */
    public CookieConfigHolder getCookieConfig() {
        return cookieConfig;
    }

    /**
     * Validates exclusion list that it contains no empty elements and log warning is necessary
     *
     * @param cookieNames that should be validated
     * @return set with valid exclusions. Never null
     */
    private Set<String> validateExclusions(String[] cookieNames) {
        // A missing property gives an immutable empty set, not null.
        if (cookieNames == null) {
            LOGGER.info("Property {} is null, empty list will be used", EXCLUDE_FROM_HTTP_ONLY);
            return Collections.emptySet();
        }

        Set<String> validatedExclusions = new HashSet<>(cookieNames.length);
        for (String cookieName : cookieNames) {
            // Blank names are dropped with a warning instead of failing startup, for example {"a",
            // " "} becomes {"a"}. Duplicates collapse in the set.
            if (StringUtils.isBlank(cookieName)) {
                LOGGER.warn(LogEvents.WARN.PROPERTY_CONTAINS_EMPTY_VALUES, EXCLUDE_FROM_HTTP_ONLY);
            } else {
                validatedExclusions.add(cookieName);
            }
        }
        return validatedExclusions;
    }
}
