package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Cache manager configuration. This configuration is used to configure duplicating cache across the
 * cluster.
 * <p/>
 * Configuration properties: foundation.distributed.cache.enabled
 * foundation.distributed.cache.interval.in.seconds
 * foundation.distributed.cache.autowarm.local.url
 * foundation.distributed.cache.delay.before.flush.in.seconds
 * foundation.distributed.cache.cachesToExclude
 */
@Component("distributedCacheManagerConfiguration")
public class DistributedCacheManagerConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(DistributedCacheManagerConfiguration.class);
    private static final String PROPERTY_PREFIX = "foundation.distributed.cache.";
    //This flag indicates whether distributed caching is enabled or not.
    public static final String IS_ENABLED = PROPERTY_PREFIX + "enabled";
    //The interval in seconds, after which cache state should be distributed remotely and/or locally.
    public static final String INTERVAL = PROPERTY_PREFIX + "interval.in.seconds";
    //The location of local server. This address is used to pre-fill local cache via http.
    public static final String AUTO_WARM_LOCAL_URL = PROPERTY_PREFIX + "autowarm.local.url";
    //The time to wait, in seconds, before flushing cache.
    public static final String DELAY = PROPERTY_PREFIX + "delay.before.flush.in.seconds";

    /*The caches to exclude, as a comma separated list of cache names.
      By default, an empty array of names is used.
    */
    public static final String CACHES_TO_EXCLUDE = PROPERTY_PREFIX + "cachesToExclude";
    //Local server warm url
    public static final String DEFAULT_AUTO_WARM_URL = "http://localhost:8080/portalserver";

    //Number of seconds, after which cache state should be distributed remotely and/or locally.
    private int intervalInSeconds = 5;
    //This flag indicates whether distributed caching is enabled or not.
    private boolean enabled = true;
    //Number of seconds to wait before flushing.
    private long delayBeforeFlush = 0L;

    //The caches to exclude; empty when none are configured.
    private String[] cachesToExclude = null;
    //The location of local server. This address is used to pre-fill local cache via http.
    private URL autoWarmLocalUrl = null;

    //internal foundation config
    @Autowired
    @Qualifier("backbaseConfiguration")
    protected BackbaseConfiguration backbaseConfiguration;

    public DistributedCacheManagerConfiguration() {
    }

    public DistributedCacheManagerConfiguration(BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
    }

    /**
     * Reads the distributed cache settings, falling back to the defaults, including the local
     * server URL used to prefill the cache.
     *
     * @throws MalformedURLException if the URL is malformed
     */
    @Override
    public void afterPropertiesSet() throws MalformedURLException {
        // Each setting keeps its field default when unset: 5 seconds interval, enabled, 0 delay.
        intervalInSeconds = backbaseConfiguration
                .getInt(INTERVAL, intervalInSeconds);
        enabled = backbaseConfiguration.getBoolean(IS_ENABLED, enabled);
        delayBeforeFlush = backbaseConfiguration.getLong(DELAY, delayBeforeFlush);
        String[] tCachesTopExclude = null;
        try {
            // A failure here leaves tCachesTopExclude null, which becomes an empty array below.
            tCachesTopExclude = backbaseConfiguration.getStringArray(CACHES_TO_EXCLUDE);
        } catch (Exception ex) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SET_CONFIGURATION, CACHES_TO_EXCLUDE, ex.getMessage(), ex);
            // This value is always replaced by the URL assignment that follows.
            autoWarmLocalUrl = new URL(DEFAULT_AUTO_WARM_URL);
        }
        // Never null after initialization, so callers can iterate without checking.
        cachesToExclude = (tCachesTopExclude == null) ? new String[0] : tCachesTopExclude;

        try {
            // Falls back to the default URL when the property is unset.
            autoWarmLocalUrl = new URL(
                    backbaseConfiguration.getString(AUTO_WARM_LOCAL_URL, DEFAULT_AUTO_WARM_URL));
        } catch (Exception ex) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SET_CONFIGURATION, AUTO_WARM_LOCAL_URL, ex.getMessage(), ex);
            // An invalid configured URL falls back to the default URL instead of failing startup.
            autoWarmLocalUrl = new URL(DEFAULT_AUTO_WARM_URL);
        }
    }

    public int getIntervalInSeconds() {
        return intervalInSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDelayBeforeFlush() {
        return delayBeforeFlush;
    }

    public URL getAutoWarmLocalUrl() {
        return autoWarmLocalUrl;
    }

    /**
     * Returns the internal array; changes by callers affect this configuration.
     */
    public String[] getCachesToExclude() {
        return cachesToExclude;
    }
}
