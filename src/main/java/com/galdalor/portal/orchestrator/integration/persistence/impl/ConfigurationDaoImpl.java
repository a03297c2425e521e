/*
 * Builds the orchestrator's Configuration once, when the Spring container creates this repository
 * bean, and then hands out copies of it. The constructor keeps the unmarshaller and the
 * orchestrator subset of the Backbase settings. It then runs the loaders, which each read a few
 * keys into the one Configuration field, and passes the result to the ConfigurationVerifier. If a
 * loader or the verifier throws, the bean is never created. Publish chains come from a separate
 * XML file that the unmarshaller reads, and only when the configuration is editorial.
 * getConfiguration returns a serialized deep copy, so callers never share or change the loaded
 * instance.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.CacheFlushConfiguration;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChains;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.ConfigurationDao;
import com.galdalor.portal.orchestrator.integration.persistence.ConfigurationVerifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Repository;

/**
 * Implementation of the ConfigurationDao. Upon construction it will load the Configuration file
 * specified and verify it's contents, if either fails an exception will be thrown. the
 * Configuration will then be available whilst the application is in context.
 */
@Repository("configurationDao")
public class ConfigurationDaoImpl implements ConfigurationDao {
    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(ConfigurationDaoImpl.class);

    /**
     * Key read from the orchestrator subset; the error messages spell the same setting as
     * orchestrator.configuration.location.
     */
    private static final String CONFIGURATION_LOCATION_PROPERTY = "configuration.location";

    // dependencies
    private final Unmarshaller configurationUnmarshaller;

    /**
     * Constructs the DAO, then loads and verifies the configuration.
     * 
     * @param pUnmarshaller
     *            the unmarshaller which can be used to unmarshall configuration XML into domain
     *            object.
     * @param backbaseConfiguration
     *            the {@link BackbaseConfiguration}
     * 
     * @param pConfigurationVerifier
     *            the object used to verify the loaded configuration.
     * @throws BackbaseConfigurationException the {@link BackbaseConfigurationException}
     */
    @Autowired
    public ConfigurationDaoImpl(@Qualifier("jaxb2Marshaller") Unmarshaller pUnmarshaller,
            @Qualifier("backbaseConfiguration")
            BackbaseConfiguration backbaseConfiguration,
            ConfigurationVerifier pConfigurationVerifier) throws BackbaseConfigurationException {
        LOGGER.trace("Initial Configuration started");

        // Both fields must be set before initializeConfiguration, because every loader reads
        // orchestratorConfiguration and loadPublishChains uses the unmarshaller.
        configurationUnmarshaller = pUnmarshaller;
        orchestratorConfiguration = backbaseConfiguration.subset("orchestrator");

        // Loading and verifying are separate steps: loading only copies settings, and any missing
        // or invalid value is rejected by the verifier that follows.
        initializeConfiguration();
        pConfigurationVerifier.verifyConfiguration(configuration);

        LOGGER.trace("Initial Configuration completed");
    }

    /**
     * Assigned only in initializeConfiguration during construction, and never handed out directly.
     */
    private Configuration configuration;
    private final BackbaseConfiguration orchestratorConfiguration;

    @Override
    public Configuration getConfiguration() {
        // SerializationUtils.clone serializes and deserializes the whole object graph, so
        // Configuration and everything it holds must be Serializable. A caller that changes its
        // copy leaves the stored configuration unchanged.
        return (Configuration) SerializationUtils.clone((this.configuration));
    }

    /**
     * Loads the configuration from the orchestrator properties. Initialises the
     * properties but does not verify them, see
     * <code>com.galdalor.portal.orchestrator.integration.persistence.ConfigurationVerifier</code> for
     * verification.
     *
     * @throws BackbaseConfigurationException the {@link BackbaseConfigurationException}
     */
    private void initializeConfiguration() throws BackbaseConfigurationException {
        // A fresh Configuration is created here; values for absent keys stay null or at the
        // loaders' defaults, and the verifier decides which of them are fatal.
        configuration = new Configuration();

        // loadName runs before loadEditorialInstanceName, because the instance name falls back to
        // the value set here.
        loadName();
        loadIsEditorial();
        loadEditorialInstanceName();
        loadCacheFlushConfiguration();
        loadExportBundleValidationAllowed();
        loadAsynchImport();

        loadUsername();
        loadPassword();
        loadFileStoreLocation();
        loadPortalServerHost();
        loadCMSRepository();

        // Approval groups, publish groups, target orchestrators and publish chains are loaded only
        // in editorial mode. The verifier checks them only when isEditorial is true.
        if (configuration.isEditorial()) {
            loadApprovalGroups();
            loadPublishGroups();
            loadTargetOrchestrators();
            loadPublishChains();
        }
    }

    private void loadPublishChains() throws BackbaseConfigurationException {
        // A missing location is fatal in editorial mode, because the publish chains have no other
        // source.
        String configLocation = orchestratorConfiguration.getString(CONFIGURATION_LOCATION_PROPERTY);
        if (configLocation == null) {
            LOGGER.error(LogEvents.ERROR.PUBLISH_CHAIN_CONF_FILE_NOT_DEFINED);
            throw new BackbaseConfigurationException("Orchestrator configuration location property: orchestrator.configuration.location was not found");
        }
        String escapedLocation = StringEscapeUtils.escapeJava(configLocation);

        try {
            LOGGER.info("Using configuration location: {}", escapedLocation);

            // The XML root is cast to PublishChains, so the file must unmarshal to that type.
            PublishChains publishChains = (PublishChains) configurationUnmarshaller
                    .unmarshal(new StreamSource(new FileInputStream(escapedLocation)));
            if (orchestratorConfiguration.getString("configuration.location") == null) {
                LOGGER.error(LogEvents.ERROR.CONFIGURATION_LOCATION_PROPERTY_MISSING, "orchestrator.configuration.location");
                throw new BackbaseConfigurationException("Configuration location property: orchestrator.configuration.location was not set");
            }
            configuration.setPublishChains(publishChains);
        } catch (FileNotFoundException fnfe) {
            LOGGER.error(LogEvents.ERROR.CONFIGURATION_FILE_ERROR, escapedLocation);
            throw new BackbaseConfigurationException(fnfe.getMessage(),
                    fnfe);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.CONFIGURATION_IO_ERROR, escapedLocation);
            throw new BackbaseConfigurationException(ioe.getMessage(), ioe);
        }
    }

    private void loadName() {
        configuration.setName(orchestratorConfiguration.getString("name"));
    }

    private void loadIsEditorial() {
        // Defaults to false when the key is absent, which skips the whole editorial branch in both
        // loading and verification.
        configuration.setEditorial(orchestratorConfiguration.getBoolean("editorial", false));
    }

    private void loadEditorialInstanceName() {
        // Each node of an editorial cluster registers under its own instance name; a single node
        // may go without one and uses the orchestrator name.
        configuration.setEditorialInstanceName(orchestratorConfiguration.getString("editorial.instancename",
                configuration.getName()));
    }

    private void loadCacheFlushConfiguration() {
        // Cache flushing is off unless cacheflush.enabled is set to true.
        configuration.setCacheFlushConfiguration(
                new CacheFlushConfiguration(orchestratorConfiguration.getBoolean("cacheflush.enabled", false)));
    }

    private void loadExportBundleValidationAllowed() {
        // The same setting that the import/export configuration reads: content services validate
        // the exported bundles unless it is switched off.
        configuration.setExportBundleValidationAllowed(
                orchestratorConfiguration.getBoolean("export.validation.allowed", true));
    }

    private void loadAsynchImport() {
        // The same setting that lets the import/export configuration take archives in the background.
        configuration.setAsynchImport(orchestratorConfiguration.getBoolean("import.asynch.allowed", false));
    }

    private void loadFileStoreLocation() {
        configuration.setFileStoreLocation(orchestratorConfiguration.getString("filestorelocation"));
    }

    /**
     * A content host is optional: without contenthost.name no repository is set, and the verifier
     * only warns. When a name is given, the port defaults to -1 if contenthost.port is absent, and
     * verifyHost rejects that value.
     */
    private void loadCMSRepository() {
        String cmsRepositoryName = orchestratorConfiguration.getString("contenthost.name");
        if (cmsRepositoryName != null) {
            CMSRepository cmsRepository = new CMSRepository(orchestratorConfiguration.getString("contenthost.name"));
            cmsRepository.setAddress(orchestratorConfiguration.getString("contenthost.address"));
            cmsRepository.setPort(orchestratorConfiguration.getInt("contenthost.port", -1));
            cmsRepository.setContextPath(orchestratorConfiguration.getString("contenthost.contextpath"));
            cmsRepository.setUser(orchestratorConfiguration.getString("contenthost.username"));
            cmsRepository.setPassword(orchestratorConfiguration.getString("contenthost.password"));
            configuration.setCmsRepository(cmsRepository);
        }
    }

    /**
     * Without portalhost.name the hosts stay as Configuration created them, and the verifier's
     * portal host check then fails. A missing portalhost.port becomes -1, which verifyHost
     * rejects.
     */
    private void loadPortalServerHost() {
        String portalHostName = orchestratorConfiguration.getString("portalhost.name");
        if (portalHostName != null) {
            Host portalHost = new Host(portalHostName, HostType.PORTAL_SERVER);
            portalHost.setAddress(orchestratorConfiguration.getString("portalhost.address"));
            portalHost.setPort(orchestratorConfiguration.getInt("portalhost.port", -1));
            portalHost.setContextPath(orchestratorConfiguration.getString("portalhost.contextpath"));
            portalHost.setUser(orchestratorConfiguration.getString("portalhost.username"));
            portalHost.setPassword(orchestratorConfiguration.getString("portalhost.password"));
            configuration.setHosts(new Hosts(
                    portalHost));
        }
    }

    /**
     * Each listed name gets its own key prefix. For example, names "live,preview" give keys
     * orchestrators.live.address, orchestrators.live.port and so on for each name, and a missing
     * port becomes -1, which verifyHost rejects.
     */
    private void loadTargetOrchestrators() {
        String[] orchestratorNames = orchestratorConfiguration.getStringArray("orchestrators.names");
        if (orchestratorNames != null) {
            Hosts orchestrators = new Hosts();
            for (String orchestratorName : orchestratorNames) {
                Host orchestrator = new Host(orchestratorName, HostType.ORCHESTRATOR);
                String prefix = "orchestrators." + orchestratorName + '.';
                orchestrator.setAddress(orchestratorConfiguration.getString(prefix
                        + "address"));
                orchestrator.setPort(orchestratorConfiguration.getInt(prefix
                        + "port", -1));
                orchestrator.setContextPath(orchestratorConfiguration.getString(prefix + "contextpath"));
                orchestrator.setUser(orchestratorConfiguration.getString(prefix + "username"));
                orchestrator.setPassword(orchestratorConfiguration.getString(prefix + "password"));
                // The hosts are added in the order the names are listed; publish chain elements
                // later refer to these hosts by name.
                orchestrators.add(orchestrator);
            }
            configuration.setTargetOrchestrators(orchestrators);
        }
    }

    private void loadApprovalGroups() {
        // The verifier requires these groups to be non-empty in editorial mode.
        configuration.setApprovalGroups(new ApprovalGroups(orchestratorConfiguration.getStringArray("approvalgroups")));
    }

    private void loadPublishGroups() {
        configuration.setPublishGroups(new PublishGroups(orchestratorConfiguration.getStringArray("publishgroups")));
    }

    /**
     * Loads the username.
     */
    public void loadUsername() {
        // The verifier later rejects this value, and the password below, if it is null or only
        // whitespace.
        configuration.setUsername(orchestratorConfiguration.getString("username"));
    }

    private void loadPassword() {
        configuration.setPassword(orchestratorConfiguration.getString("password"));
    }
}
