package com.galdalor.portal.foundation.domain.configuration;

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
 * Application configuration. Gives access to combined configuration of system
 * node and foundation.properties.
 *
 * <p>
 * More arguments can be obtained through getString and similar helper methods.
 * </p>
 *
 */
@Component
public class ApplicationConfiguration extends BackbaseCompositeConfiguration implements InitializingBean {

    /**
     * Static so all instances share one logger; the class is a singleton Spring component anyway.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ApplicationConfiguration.class);

    /**
     * Prefix preceding property names.
     */
    private static final String PROPERTY_PREFIX = "foundation.";

    /**
     * Key used to retrieve import directory from the application configuration.
     */
    private static final String IMPORT_DIRECTORY = PROPERTY_PREFIX + "import.directory";

    /**
     * Key used to retrieve import file config from the application
     * configuration.
     */
    private static final String IMPORT_FILE = PROPERTY_PREFIX + "import.file";

    private static final String IMPORT_PORTAL_FILE = PROPERTY_PREFIX + "import.files.portal";

    private static final String IS_EDITORIAL = PROPERTY_PREFIX + "environment.editorial";

    private static final String IMPORT_GET_LOGIN_SPECIALPAGE = PROPERTY_PREFIX + "import.getLoginSpecialpage";

    private static final String DYNAMIC_STATE_LINK_IDENTIFIER = PROPERTY_PREFIX + "dynamic.url.identifier";

    private static final String ALLOW_ANONYMOUS_SESSION = PROPERTY_PREFIX + "session.anonymous.allowed";

    private static final String IS_DEBUG = PROPERTY_PREFIX + "debug";

    private static final String SPECIAL_REDIRECT_PARAMS = PROPERTY_PREFIX + "special.redirect.params";

    private static final String SPECIAL_REDIRECT_PARAMS_ALLOWED = SPECIAL_REDIRECT_PARAMS + ".allowed";

    private static final String SPECIAL_REDIRECT_PARAMS_EXCLUDE = SPECIAL_REDIRECT_PARAMS + ".exclude";

    /**
     * Only merged into this composite in afterPropertiesSet, so getString and similar calls before
     * that see no values from it.
     */
    private BackbaseConfiguration backbaseConfiguration;

    private boolean allowAnonymousSession;

    private boolean isEditorial;

    private boolean isDebug;

    /**
     * Instantiates a new {@link ApplicationConfiguration}.
     *
     * @param backbaseConfiguration configuration provided externally by the Backbase common classes
     */
    @Autowired
    public ApplicationConfiguration(
            @Qualifier("backbaseConfiguration") BackbaseConfiguration backbaseConfiguration) {
        // Starts an empty composite; the Backbase configuration is added later so the constructor
        // stays free of lookups.
        super();
        this.backbaseConfiguration = backbaseConfiguration;
    }

    /**
     * Create service configuration put together from the Backbase configuration
     * and foundation specific properties.
     *
     * @throws BackbaseConfigurationException iff configuration could not be
     * constructed
     */
    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {

        // Must run before the three read steps below, because containsKey and getBoolean only see
        // keys once this configuration is added.
        addConfiguration(backbaseConfiguration);
        LOGGER.info("import directory: {}", getString(IMPORT_DIRECTORY));
        LOGGER.info("import file: {}", getString(IMPORT_FILE));

        // 1. check if anonymous sessions are allowed
        readAllowAnonymousSessionFromConfiguration();
        // 2. get editorial status
        readIsEditorialFromConfiguration();
        // 3. check if debug is enabled
        readIsDebugFromConfiguration();

        // Runs last so the debug dump shows the fully merged configuration.
        logAllInApplicationConfiguration();
    }

    /**
     * Get import directory name from the configuration.
     *
     * @return name of the directory on a file system with import resources
     */
    public String getImportDirectory() {
        return this.getString(IMPORT_DIRECTORY);
    }

    /**
     * Get import file name from the configuration.
     *
     * @return name of the import resource
     */
    public String getImportFile() {
        return this.getString(IMPORT_FILE);
    }

    /**
     * Get portal configuration import file.
     *
     * @return the portal import file
     */
    public String getImportPortalFile() {
        return this.getString(IMPORT_PORTAL_FILE);
    }

    /**
     * Gets special page to be imported.
     *
     * @return special page to be imported.
     */
    public String getLoginSpecialPageForImport() {
        return this.getString(IMPORT_GET_LOGIN_SPECIALPAGE);
    }

    /**
     * Gets dynamicStateLinkIdentifier.
     *
     * @return dynamicStateLinkIdentifier
     */
    public String getDynamicStateLinkIdentifier() {
        return this.getString(DYNAMIC_STATE_LINK_IDENTIFIER);
    }

    /**
     * Get the directory containing generated content for export and import.
     *
     * @return directory
     */
    public String getGeneratedContentDir() {
        return getString("backbase.generatedContent.dir");
    }

    /**
     * Returns editorial status
     * <p/>
     * True means that current service instance is editorial.
     * False means - live (e.g, normal mode without edit-in-place)
     *
     * @return editorial status
     */
    public boolean isEditorial() {
        return isEditorial;
    }

    /**
     * Set editorial status.
     *
     * @param editorial the editorial status.
     */
    public void setEditorial(boolean editorial) {
        // Overrides the value read at startup; a later call to afterPropertiesSet would reset it
        // from configuration.
        isEditorial = editorial;
    }

    /**
     * Returns debugging status.
     *
     * @return true if debugging mode is on.
     */
    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Defaults to true when the key is absent, see readAllowAnonymousSessionFromConfiguration.
     */
    public boolean allowAnonymousSession() {
        return allowAnonymousSession;
    }

    /**
     * Checks if the user is allowed to send redirect params
     *
     * @return {@code true} if the user is allowed to send these params
     */
    public boolean isSpecialRedirectParamsAllowed() {
        // Has no default here, so the lookup behaves as the inherited getBoolean does for a
        // missing key.
        return getBoolean(SPECIAL_REDIRECT_PARAMS_ALLOWED);
    }

    /**
     * Returns exclude list as comma separated string
     *
     * @return exclude list as comma separated string
     */
    public String getSpecialRedirectParamsExclude() {
        return this.getString(SPECIAL_REDIRECT_PARAMS_EXCLUDE);
    }

    /**
     * Read from configuration whether anonymous sessions are allowed.
     */
    private void readAllowAnonymousSessionFromConfiguration() {
        // Checked with containsKey first so a missing key gives the permissive default instead of
        // a lookup failure.
        if (containsKey(ALLOW_ANONYMOUS_SESSION)) {
            allowAnonymousSession = getBoolean(ALLOW_ANONYMOUS_SESSION);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Key {} found in configuration, anonymous sessions is {}", ALLOW_ANONYMOUS_SESSION,
                        allowAnonymousSession ? "allowed" : "not allowed");
            }
        } else {
            // anonymous session is allowed by default!
            allowAnonymousSession = true;
            LOGGER.info("Key {} not found in configuration, anonymous sessions is allowed", ALLOW_ANONYMOUS_SESSION);
        }
    }

    /**
     * Read environment settings from configuration
     */
    private void readIsEditorialFromConfiguration() {

        // assume live mode by default
        isEditorial = false;

        if (containsKey(IS_EDITORIAL)) {
            isEditorial = getBoolean(IS_EDITORIAL);
            LOGGER.debug("Key {} found, editorial mode = {}", IS_EDITORIAL, isEditorial);
        } else {
            LOGGER.debug("Key {} not found, defaulting to live mode", IS_EDITORIAL);
        }
    }

    /**
     * Read debug settings from configuration.
     */
    private void readIsDebugFromConfiguration() {

        // Reset before reading so a missing key always leaves release mode, even if this runs
        // twice.
        isDebug = false;

        if (containsKey(IS_DEBUG)) {
            isDebug = getBoolean(IS_DEBUG);
            LOGGER.debug("Key {} found, debug mode = {}", IS_DEBUG, isDebug);
        } else {
            LOGGER.debug("Key {} not found, defaulting to release build", IS_DEBUG);
        }
    }

    /**
     * Debugging which logs all keys/values in ApplicationConfiguration
     */
    private void logAllInApplicationConfiguration() {
        LOGGER.debug("Application Configuration entries");
        // The guard avoids walking every key when debug logging is off; values go through
        // getPropertyAsSecuredString rather than being printed raw.
        if (LOGGER.isDebugEnabled()) {
            Iterator<String> keyIterator = getKeys();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                LOGGER.debug("key: {}, value: {} ", key, getPropertyAsSecuredString((key)));
            }
        }
    }

}
