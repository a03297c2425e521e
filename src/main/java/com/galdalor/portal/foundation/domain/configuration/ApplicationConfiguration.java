/*
 * Spring bean that exposes foundation settings by adding the injected Backbase configuration to
 * itself as a composite member once the bean is initialized. afterPropertiesSet must run before
 * any getter is used: until then the wrapped configuration has not been added, and the three flag
 * fields keep their default of false. String settings are looked up on every call, while the
 * anonymous-session, editorial and debug flags are read once at startup and then served from
 * fields. Startup also passes the secure-cookie setting to CookieUtils.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.commons.utils.CookieUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseCompositeConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;

import java.util.Iterator;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The application configuration wraps a backbase configuration and adds a few foundation specific configuration parameters.
 *
 */
@Component
public class ApplicationConfiguration extends BackbaseCompositeConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ApplicationConfiguration.class);
    /**
     * Every foundation key below is built as this prefix plus a suffix, e.g. "foundation.debug".
     */
    private static final String PROPERTY_PREFIX = "foundation.";

    //keys
    private static final String IMPORT_DIRECTORY = PROPERTY_PREFIX + "import.directory";
    private static final String IMPORT_FILE = PROPERTY_PREFIX + "import.file";
    private static final String IMPORT_PORTAL_FILE = PROPERTY_PREFIX + "import.files.portal";
    private static final String IS_EDITORIAL = PROPERTY_PREFIX + "environment.editorial";
    private static final String IMPORT_GET_LOGIN_SPECIALPAGE = PROPERTY_PREFIX + "import.getLoginSpecialpage";
    private static final String DYNAMIC_STATE_LINK_IDENTIFIER = PROPERTY_PREFIX + "dynamic.url.identifier";
    private static final String ALLOW_ANONYMOUS_SESSION = PROPERTY_PREFIX + "session.anonymous.allowed";
    private static final String IS_DEBUG = PROPERTY_PREFIX + "debug";

    private BackbaseConfiguration backbaseConfiguration;
    private boolean allowAnonymousSession;
    private boolean isEditorial;
    private boolean isDebug;

    /**
     * Constructor.
     *
     * @param pBackbaseConfiguration The Backbase configuration to wrap.
     */
    @Autowired
    public ApplicationConfiguration(
            @Qualifier("backbaseConfiguration") BackbaseConfiguration pBackbaseConfiguration) {
        // Only stored here; its values become visible to the getters once afterPropertiesSet adds
        // it.
        this.backbaseConfiguration = pBackbaseConfiguration;
    }

    /**
     * Initializes the application configuration, e.g. eager reading of cachable configuration values.
     */
    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        // Must come first: every read below goes through this composite, which only sees the
        // Backbase values after they are added.
        addConfiguration(this.backbaseConfiguration);

        LOGGER.info("import directory: {}", getString(IMPORT_DIRECTORY));
        LOGGER.info("import file: {}", getString(IMPORT_FILE));
        readAllowAnonymousSessionFromConfiguration();
        readIsEditorialFromConfiguration();
        readIsDebugFromConfiguration();
        logAllInApplicationConfiguration();

        // A missing key means false, so cookies are marked secure only when the property is set to
        // true. The value goes to a static CookieUtils method rather than to this bean.
        CookieUtils.setSecureCookie(getBoolean("foundation.security.cookie.secure", false));

    }

    /**
     * @return The directory of the uploaded content.
     */
    public String getImportDirectory() {
        // Not cached like the boolean flags; each call looks the key up again.
        return getString(IMPORT_DIRECTORY);
    }

    /**
     * @return The initial foundation configuration file.
     */
    public String getImportFile() {
        return getString(IMPORT_FILE);
    }

    /**
     * @return The portal import file.
     */
    public String getImportPortalFile() {
        return getString(IMPORT_PORTAL_FILE);
    }

    /**
     * @return The login special page used for import.
     */
    public String getLoginSpecialPageForImport() {
        return getString(IMPORT_GET_LOGIN_SPECIALPAGE);
    }


    /**
     * Returns the identifier to append to links to indicate
     * that it is a dynamic url (aka relative path) as opposed to static.
     * the indentifier indicates that a link contains state.
     *
     * @return The identifier for links with state
     */
    public String getDynamicStateLinkIdentifier() {
        return getString(DYNAMIC_STATE_LINK_IDENTIFIER);
    }

    /**
     * Uses a key outside the foundation prefix.
     */
    public String getGeneratedContentDir()
    {
        return getString("backbase.generatedContent.dir");
    }

    public boolean isEditorial() {
        return isEditorial;
    }

    /**
     * Overrides the value read at startup; a later afterPropertiesSet call would reset it from
     * configuration.
     */
    public void setEditorial(boolean pIsEditorial) {
        this.isEditorial = pIsEditorial;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Fixed at startup; true unless configuration says otherwise.
     */
    public boolean allowAnonymousSession() {
        return allowAnonymousSession;
    }

    /**
     * Helper method to do the logging only once, at startup, the value is cached in
     * allowAnonymousSession.
     */
    private void readAllowAnonymousSessionFromConfiguration() {

        // An absent key defaults to true, and a present key is taken as its boolean value. Only
        // the absent case logs at info level.
        if (containsKey(ALLOW_ANONYMOUS_SESSION)) {
            allowAnonymousSession = getBoolean(ALLOW_ANONYMOUS_SESSION);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Key {} found in configuration, anonymous sessions is {}",
                        ALLOW_ANONYMOUS_SESSION, (allowAnonymousSession ? "allowed" : "not allowed"));
            }
        } else {
            allowAnonymousSession = true;
            LOGGER.info("Key {} not found in configuration, anonymous sessions is allowed",
                    ALLOW_ANONYMOUS_SESSION);
        }
    }

    private void readIsEditorialFromConfiguration() {

        // Reset first so that a missing key always means live mode, even on a repeated run.
        isEditorial = false;
        if (containsKey(IS_EDITORIAL)) {
            isEditorial = getBoolean(IS_EDITORIAL);
            LOGGER.debug("Key {} found, editorial mode = {}", IS_EDITORIAL, isEditorial);
        } else {
            LOGGER.debug("Key {} not found, defaulting to live mode", IS_EDITORIAL);
        }
    }

    private void readIsDebugFromConfiguration() {

        // Same pattern as the editorial flag: a missing key means false.
        isDebug = false;
        if (containsKey(IS_DEBUG)) {
            isDebug = getBoolean(IS_DEBUG);
            LOGGER.debug("Key {} found, debug mode = {}", IS_DEBUG, isDebug);
        } else {
            LOGGER.debug("Key {} not found, defaulting to release build", IS_DEBUG);
        }
    }

    private void logAllInApplicationConfiguration() {

        LOGGER.debug("Application Configuration entries");
        // Guarded so the key walk and value formatting are skipped entirely when debug logging is
        // off; values are fetched through getPropertyAsSecuredString rather than read raw.
        if (LOGGER.isDebugEnabled()) {
            for (Iterator<String> keyIterator = getKeys(); keyIterator.hasNext(); ) {
                String key = keyIterator.next();
                LOGGER.debug("key: {}, value: {} ", key,getPropertyAsSecuredString(key));
            }
        }
    }
}
