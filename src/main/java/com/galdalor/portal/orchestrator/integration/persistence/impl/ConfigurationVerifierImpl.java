/*
 * Checks a freshly loaded Configuration and stops at the first problem. Each problem is logged as
 * an error event and thrown as a ConfigurationException, which must be unchecked because
 * verifyConfiguration declares no checked exception. The checks run in a fixed order: the portal
 * host, then the optional content host, then the target orchestrators. Editorial settings and
 * publish chains come next, and last the orchestrator's own username, password, file store
 * location and name. All host-like entries go through verifyHost. Publish chains are walked as
 * trees, and every element must name a configured target orchestrator.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChain;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElement;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElements;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChains;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.ConfigurationVerifier;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Verifies the configuration following initialization. Throws a RuntimeException if the
 * configuration is invalid.
 */
@Component
public class ConfigurationVerifierImpl implements ConfigurationVerifier {
    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(ConfigurationVerifierImpl.class);

    /**
     * Verifies the configuration loaded, if it is invalid then a RuntimeException will be thrown.
     * 
     * @param configuration the configuration to verify.
     */
    @Override
    public void verifyConfiguration(Configuration configuration) {
        // Host checks run before the editorial and credential checks, so a configuration with
        // several problems reports the first host error it finds.
        verifyPortalHost(configuration);
        verifyCMSRepository(configuration);
        verifyOrchestratorHosts(configuration);

        if (configuration.isEditorial()) {
            verifyEditorial(configuration);
        }

        // StringUtils.hasText rejects null, "" and strings made only of whitespace.
        if (!StringUtils.hasText(configuration.getUsername())) {
            LOGGER.error(LogEvents.ERROR.NO_USERNAME_SPECIFIED);
            throw new ConfigurationException(LogEvents.ERROR.NO_USERNAME_SPECIFIED.getMessage());
        }

        if (!StringUtils.hasText(configuration.getPassword())) {
            LOGGER.error(LogEvents.ERROR.NO_PASSWORD_SPECIFIED);
            throw new ConfigurationException(LogEvents.ERROR.NO_PASSWORD_SPECIFIED.getMessage());
        }

        if (!StringUtils.hasText(configuration.getFileStoreLocation())) {
            LOGGER.error(LogEvents.ERROR.NO_FILE_STORE_LOCATION_CONFIGURED);
            throw new ConfigurationException(LogEvents.ERROR.NO_FILE_STORE_LOCATION_CONFIGURED.getMessage());
        }

        if (!StringUtils.hasText(configuration.getName())) {
            LOGGER.error(LogEvents.ERROR.NO_NAME_CONFIGURED);
            throw new ConfigurationException(LogEvents.ERROR.NO_NAME_CONFIGURED.getMessage());
        }
    }

    private void verifyPortalHost(Configuration configuration) {
        Hosts portalHosts = configuration.getHosts();
        if (portalHosts.isEmpty()) {
            LOGGER.error(LogEvents.ERROR.NO_PORTAL_SERVER_HOST_SPECIFIED);
            throw new ConfigurationException(LogEvents.ERROR.NO_PORTAL_SERVER_HOST_SPECIFIED.getMessage());
        }
        // Only the first portal host is verified; ConfigurationDaoImpl builds the Hosts with
        // exactly one portal host.
        verifyHost(portalHosts.iterator().next(), "Portal");
    }

    private void verifyCMSRepository(Configuration configuration) {
        CMSRepository cmsRepository = configuration.getCmsRepository();
        // A missing content host is the one gap that only logs a warning and does not stop
        // startup.
        if (cmsRepository == null) {
            LOGGER.warn(LogEvents.WARN.CONTENT_SERVICES_HOST_NOT_SPECIFIED);
        } else {
            // This label is the text that appears in the log event and in the exception message
            // when verifyHost fails.
            String name = "orchestrator.contenthost";
            verifyHost(cmsRepository, name);
        }
    }

    private void verifyOrchestratorHosts(Configuration configuration) {
        Hosts orchestrators = configuration.getTargetOrchestrators();
        // Every configured target orchestrator is verified, with a label such as "Orchestrator
        // live" in the messages.
        for (Host orchestrator : orchestrators) {
            verifyHost(orchestrator, "Orchestrator " + orchestrator.getName());
        }
    }

    /**
     * Checks the connection fields in a fixed order and throws at the first gap. The port must be
     * 0 or more, so the -1 the loaders use for a missing port fails here. The context path only
     * has to be non-null, so an empty path such as "" for a root context is accepted, unlike the
     * other text fields.
     */
    private void verifyHost(Host host, String name) {
        if (!StringUtils.hasText(host.getName())) {
            LOGGER.error(LogEvents.ERROR.HOST_NAME_NOT_CONFIGURED, name);
            throw new ConfigurationException(name
                    + " host name not configured.");
        }
        if (!StringUtils.hasText(host.getAddress())) {
            LOGGER.error(LogEvents.ERROR.HOST_ADDRESS_NOT_CONFIGURED, name);
            throw new ConfigurationException(name
                    + " host address not configured");
        }
        if (host.getPort() < 0) {
            LOGGER.error(LogEvents.ERROR.HOST_PORT_NOT_CONFIGURED, name);
            throw new ConfigurationException(name + " host port not configured");
        }
        if (host.getContextPath() == null) {
            LOGGER.error(LogEvents.ERROR.HOST_CONTEXT_NOT_CONFIGURED, name);
            throw new ConfigurationException(name
                    + " host context path not configured");
        }
        if (!StringUtils.hasText(host.getUser())) {
            LOGGER.error(LogEvents.ERROR.HOST_USERNAME_NOT_CONFIGURED, name);
            throw new ConfigurationException(name
                    + " host username not configured");
        }
        if (!StringUtils.hasText(host.getPassword())) {
            LOGGER.error(LogEvents.ERROR.HOST_PASSWORD_NOT_CONFIGURED, name);
            throw new ConfigurationException(name
                    + " host password not configured");
        }
    }

    private void verifyEditorial(Configuration configuration)
            throws ConfigurationException {
        LOGGER.trace("verifyEditorial");
        // Editorial mode needs at least one target orchestrator, one approval group and one
        // publish group before the chains are checked against those targets.
        if (configuration.getTargetOrchestrators().isEmpty()) {
            LOGGER.error(LogEvents.ERROR.CONFIG_EDITORIAL_NO_TARGETS);
            throw new ConfigurationException(
                    "Configuration has editorial=true, but no targetOrchestrators");
        }
        if (configuration.getApprovalGroups().isEmpty()) {
            LOGGER.error(LogEvents.ERROR.NO_APPROVAL_GROUPS_SPECIFIED);
            throw new ConfigurationException("No approvalGroups specified");
        }
        if (configuration.getPublishGroups().isEmpty()) {
            LOGGER.error(LogEvents.ERROR.NO_PUBLISH_GROUPS_SPECIFIED);
            throw new ConfigurationException("No publishGroups specified");
        }

        verifyPublishChains(configuration);
        LOGGER.trace("verifyEditorial: OK");
    }

    private void verifyPublishChains(Configuration configuration) {
        PublishChains publishChains = configuration.getPublishChains();
        // Chains are checked only after the targets are known to be non-empty, because every chain
        // element must resolve to one of them.
        if (publishChains.isEmpty()) {
            LOGGER.error(LogEvents.ERROR.CONFIG_EDITORIAL_NO_CHAINS);
            throw new ConfigurationException(
                    "Configuration has editorial=true, but no publish chains configured");
        }

        for (PublishChain publishChain : publishChains) {
            LOGGER.debug("Verifying publishChain: {}", publishChain.getPublishChainName());
            verifyPublishChainElements(configuration,
                    publishChain.getPublishChainName(),
                    publishChain.getPublishChainElements());
        }
    }

    /**
     * Walks one chain tree depth first. Each element must name a configured target orchestrator.
     * An element with updatePublishStates set must have no child elements, which keeps that flag
     * on the final step of its branch. The recursion then descends into the element's children.
     */
    private void verifyPublishChainElements(Configuration configuration,
            String publishChainName,
            PublishChainElements publishChainElements) {
        for (PublishChainElement publishChainElement: publishChainElements) {
            LOGGER.debug("Verifying publishChainElement: {}", publishChainElement.getTargetOrchestrator());
            if (!hasTargetOrchestrator(configuration, publishChainElement.getTargetOrchestrator())) {
                LOGGER.error(LogEvents.ERROR.INVALID_PUBLISH_CHAIN,
                        publishChainElement.getTargetOrchestrator(),
                        publishChainName);
                throw new ConfigurationException("The target Orchestrator: ["
                        + publishChainElement.getTargetOrchestrator()
                        + "] specified in the PublishChain: ["
                        + publishChainName
                        + "] is not specified in the set of targetOrchestrators");
            }


            if (publishChainElement.isUpdatePublishStates()
                    && publishChainElement.getPublishChainElements() != null
                    && publishChainElement.getPublishChainElements().size() > 0) {
                LOGGER.error(LogEvents.ERROR.UPDATE_STATE_NOT_ON_LAST, publishChainName);
                throw new ConfigurationException("The PublishChain: ["
                        + publishChainName
                        + "]"
                        + " is invalid. <updatePublishStates> can only be set to true on the last publish chain"
                        + " element");
            }
            LOGGER.debug("PublishChainElement: {} verified", publishChainElement.getTargetOrchestrator());
            // The chain name is passed down unchanged, so an error deep in the tree still reports
            // the top-level chain.
            verifyPublishChainElements(configuration, publishChainName, publishChainElement.getPublishChainElements());
        }
    }

    /**
     * Linear scan comparing host names with case-sensitive equals; for example "Live" does not
     * match a target configured as "live".
     */
    private boolean hasTargetOrchestrator(Configuration configuration, String targetOrchestratorName) {
        for (Host targetOrchestrator : configuration
                .getTargetOrchestrators()) {
            if (targetOrchestrator.getName().equals(targetOrchestratorName)) {
                return true;
            }
        }
        return false;
    }
}
