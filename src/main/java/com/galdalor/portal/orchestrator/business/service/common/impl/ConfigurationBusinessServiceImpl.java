/*
 * Serves the orchestrator's settings by reading a Configuration from ConfigurationDao on every
 * call and returning one of its parts, with a few methods adding lookups or checks on top. No
 * configuration is kept in this class, so each getter sees whatever the DAO returns at that
 * moment. Orchestrator and publish chain lookups walk their collections for the first exact name
 * match. When nothing matches, they return null or log and throw ConfigurationException. The class
 * also acts as a single-user login source, building a Spring Security user with ROLE_ADMIN from
 * the configured username and password.
 */
package com.galdalor.portal.orchestrator.business.service.common.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChain;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElements;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChains;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;
import com.galdalor.portal.orchestrator.integration.persistence.ConfigurationDao;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("configurationService")
public class ConfigurationBusinessServiceImpl implements ConfigurationBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ConfigurationBusinessServiceImpl.class);

    /**
     * Sole source of configuration data; every public method reaches it through getConfiguration.
     */
    private final ConfigurationDao configurationDao;

    @Autowired
    public ConfigurationBusinessServiceImpl(ConfigurationDao pConfigurationDao) {
        this.configurationDao = pConfigurationDao;
    }

    @Override
    public String getName() {
        return getConfiguration().getName();
    }

    @Override
    public boolean isEditorial() {
        return getConfiguration().isEditorial();
    }

    @Override
    public String getEditorialInstanceName() {
        return getConfiguration().getEditorialInstanceName();
    }

    @Override
    public String getFileStoreLocation() {
        return getConfiguration().getFileStoreLocation();
    }

    @Override
    public CMSRepository getCmsRepository(String repositoryId) {
        // Sets the caller's repository id on the object the configuration returns and hands that
        // same object back, so a repository must be configured; isContentEnabled reports whether
        // one is.
        CMSRepository cmsRepository = getConfiguration().getCmsRepository();
        cmsRepository.setRepositoryId(repositoryId);
        return cmsRepository;
    }

    @Override
    public boolean isContentEnabled() {
        // Content counts as enabled exactly when the configuration holds a CMS repository.
        return getConfiguration().getCmsRepository() != null;
    }

    @Override
    public boolean isExportValidationAllowed() {
        return getConfiguration().isExportBundleValidationAllowed();
    }

    @Override
    public Host getPortalServerHost() {
        // Takes whatever host the collection's iterator yields first; with no hosts configured,
        // the iterator's next call throws NoSuchElementException.
        return getConfiguration().getHosts().iterator().next();
    }

    @Override
    public Host findOrchestrator(String hostName) {
        Hosts orchestrators = getConfiguration().getTargetOrchestrators();
        // Linear scan returning the first orchestrator whose name equals hostName exactly
        // (case-sensitive); a null hostName fails on the equals call.
        for (Host orchestrator : orchestrators) {
            if (hostName.equals(orchestrator.getName())) {
                return orchestrator;
            }
        }
        return null;
    }

    @Override
    public Host getOrchestrator(String hostName) throws ConfigurationException {
        // Same lookup as findOrchestrator, but a missing host is logged and turned into
        // ConfigurationException instead of null.
        Host targetOrchestrator = findOrchestrator(hostName);

        if (targetOrchestrator == null) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_ORCHESTRATOR, hostName);
            throw new ConfigurationException("The orchestrator with name: " + hostName + " is not configured.");
        } else {
            return targetOrchestrator;
        }
    }

    @Override
    public Hosts getTargetOrchestrators() {
        return getConfiguration().getTargetOrchestrators();
    }

    @Override
    public ApprovalGroups getApprovalGroups() {
        return getConfiguration().getApprovalGroups();
    }

    @Override
    public PublishGroups getPublishGroups() {
        return getConfiguration().getPublishGroups();
    }

    /**
     * Checks the configured credentials before looking at the requested name, so a missing or
     * blank username or password raises ConfigurationException for every login attempt. Only the
     * configured username matches, compared case-sensitively: with "admin" configured, a request
     * for "Admin" gives UsernameNotFoundException.
     */
    public UserDetails loadUserByUsername(String pUsername) throws UsernameNotFoundException {
        String username = getUsername();
        String password = getPassword();
        if (!StringUtils.hasText(username)) {
            LOGGER.error(LogEvents.ERROR.NO_USERNAME_CONFIGURED);
            throw new ConfigurationException("No username specified in orchestrator configuration");
        } else if (!StringUtils.hasText(password)) {
            LOGGER.error(LogEvents.ERROR.NO_PASSWORD_CONFIGURED);
            throw new ConfigurationException("No password specified in orchestrator configuration");
        } else {
            if (pUsername.equals(username)) {
                Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                // The single configured user always gets just this one role.
                authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
                return new User(username, password, authorities);
            } else {
                LOGGER.error(LogEvents.ERROR.LOAD_USER_BY_NAME_NOT_FOUND, pUsername);
                throw new UsernameNotFoundException("No user with name: " + pUsername + " was found.");
            }
        }
    }

    @Override
    public String getUsername() {
        return getConfiguration().getUsername();
    }

    @Override
    public String getPassword() {
        return getConfiguration().getPassword();
    }

    @Override
    public PublishChainElements getPublishChainByName(String name) {
        PublishChains publishChains = getConfiguration().getPublishChains();
        // Returns the elements of the first chain whose name equals the argument. When none
        // matches, the loop ends, a warning is logged and ConfigurationException is thrown, so
        // this never returns null.
        for (PublishChain publishChain : publishChains) {
            if (publishChain.getPublishChainName().equals(name)) {
                return publishChain.getPublishChainElements();
            }
        }

        LOGGER.warn(LogEvents.WARN.CONFIGURATION_PUBLISHCHAINS_ERROR, name);
        throw new ConfigurationException("PublishChain with name [" + name + "] not found in configuration");
    }

    @Override
    public PublishChains getPublishChains() {
        return getConfiguration().getPublishChains();
    }

    @Override
    public Configuration getConfiguration() {
        // Every getter above goes through this one call to the DAO.
        return configurationDao.getConfiguration();
    }
}
