/*
 * Serves static resources by resolving each request path, URL-decoded as UTF-8, through the
 * injected root ResourceReader rather than configured locations, which setLocations refuses. Cache
 * settings are read once in the constructor from the "foundation.cache.static" keys, falling back
 * to a 60-second max age with both Expires and Cache-Control headers on, and are then passed to
 * Spring's own cache setters.
 */
package com.galdalor.portal.foundation.presentation.override;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class FoundationResourceHttpRequestHandler extends ResourceHttpRequestHandler {

    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationResourceHttpRequestHandler.class);

    private final transient ResourceReader resourceReader;

    private final static String CONFIGURATION_PREFIX = "foundation";

    /** Prefix for static resources cache configuration. */
    private final static String STATIC_RESOURCES_CACHE_PREFIX = CONFIGURATION_PREFIX + ".cache.static";

    /** Maxage cache configuration property. */
    private final static String MAX_AGE_IN_SECONDS = STATIC_RESOURCES_CACHE_PREFIX + ".maxage";

    /** Use Expires header configuration property. */
    private final static String USE_EXPIRES_HEADER = STATIC_RESOURCES_CACHE_PREFIX + ".useexpires";

    /** Use Cache-Control header configuration property. */
    private final static String USE_CACHE_CONTROL = STATIC_RESOURCES_CACHE_PREFIX + ".usecachecontrol";

    /**
     * Holds the resolved setting only until the constructor hands it to setCacheSeconds.
     */
    private int maxAgeInSeconds;

    private boolean useExpiresHeader;

    private boolean useCacheControlHeader;

    @Autowired
    public FoundationResourceHttpRequestHandler(@Qualifier("rootResourceReader") final ResourceReader pResourceReader,
                                                @Qualifier("backbaseConfiguration") final BackbaseConfiguration pBackbaseConfiguration) {
        resourceReader = pResourceReader;

        // Must run before the three setters below, which read the fields it fills; otherwise they
        // would get 0 and false.
        setupConfiguration(pBackbaseConfiguration);

        setCacheSeconds(maxAgeInSeconds);
        setUseExpiresHeader(useExpiresHeader);
        setUseCacheControlHeader(useCacheControlHeader);
    }

    /**
     * Overridden to always throw UnsupportedOperationException, as the locations property is not supported.
     */
    @Override
    public void setLocations(final List<Resource> locations) {
        // Rejecting locations keeps the ResourceReader as the only way resources are found.
        throw new UnsupportedOperationException("locations property not supported");
    }

    @Override
    protected Resource getResource(HttpServletRequest request) {
        final String path = UrlResolverUtil.extractRequestPath(request);
        String decodedPath = path;
        try {
            // "my%20file.css" becomes "my file.css"; URLDecoder also turns '+' into a space.
            decodedPath = URLDecoder.decode(path, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LOGGER.warn(LogEvents.WARN.UTF8_PATH_NOT_SUPPORTED, path, e);
            // On failure the undecoded path is used, so the request is still resolved.
            decodedPath = path;
        }
        // Logs the raw path, not the decoded one.
        LOGGER.debug("Request for resource: {}", path);
        return resourceReader.resolve(new CanonicalPath(decodedPath));
    }

    private void setupConfiguration(final BackbaseConfiguration pConfiguration) {
        // Configure cache for static resources served by Spring.
        if (pConfiguration.containsKey(MAX_AGE_IN_SECONDS)) {
            maxAgeInSeconds = pConfiguration.getInt(MAX_AGE_IN_SECONDS);
        } else {
            // Missing key defaults to 60 seconds; a configured value is used even if it is 0.
            maxAgeInSeconds = 60;
        }

        if (pConfiguration.containsKey(USE_EXPIRES_HEADER)) {
            useExpiresHeader = pConfiguration.getBoolean(USE_EXPIRES_HEADER);
        } else {
            // Expires header is on unless configured otherwise.
            useExpiresHeader = true;
        }

        if (pConfiguration.containsKey(USE_CACHE_CONTROL)) {
            useCacheControlHeader = pConfiguration.getBoolean(USE_CACHE_CONTROL);
        } else {
            // Cache-Control header is on unless configured otherwise.
            useCacheControlHeader = true;
        }
    }
}
