package com.galdalor.portal.orchestrator.business.service.common;

import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElements;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChains;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Service-layer component responsible for configuration operations.
 */
public interface ConfigurationBusinessService extends UserDetailsService {

	/**
	 * Loads the configuration.
	 * 
	 * @return the Configuration.
	 */
	Configuration getConfiguration();

	/**
	 * Returns the name of the developer instance.
	 * 
	 * @return The name of the developer instance.
	 */
	String getName();

	/**
	 * Returns a flag indicating if this is an editorial instance.
	 * 
	 * @return A flag indicating if this is an editorial instance.
	 */
	boolean isEditorial();
	
	/**
	 * Returns the name of the editorial instance.
	 * 
	 * @return The the name of the editorial instance.
	 */
	String getEditorialInstanceName();
	
	/**
	 * Returns the a new {@link CMSRepository} Object. 
	 * 
	 * @param repoURItoReplicate The repository Uri (repositoryType/repositoryName)
	 * @return The {@link CMSRepository} for the given repository Uri.
	 */
	CMSRepository getCmsRepository(String repoURItoReplicate);

	/**
	 * Returns the boolean flag querying if the Content and Templating features are enabled
	 * @return Whether or not Content is enabled
	 */
	boolean isContentEnabled();

	/**
	 * Check whether a Content dependency validation should be performed during the 
	 * exporting of an item for deployment within the Content and Templating processes
	 * @return Whether or not export validation is allowed.
	 */
	boolean isExportValidationAllowed();

	/**
	 * Return the root file store location
	 * @return The root file store location
	 */
	String getFileStoreLocation();

	/**
	 * Looks up an orchestrator by name. Unlike getOrchestrator, this declares no
	 * ConfigurationException, so it cannot signal a missing orchestrator through that checked
	 * exception.
	 */
	Host findOrchestrator(String targetOrchestrator);

	/**
	 * Gets an orchestrator based on the name given.
	 * 
	 * @param name
	 * @return an Host object representing an orchestrator
	 * @throws ConfigurationException
	 *             when an orchestrator with the given name can not be found.
	 */
	public Host getOrchestrator(String name) throws ConfigurationException;

	/**
	 * Gets all the possible orchestrator targets configured.
	 * 
	 * @return A re-usable {@link Hosts} object representing the target
	 *         orchestrators
	 */
	public Hosts getTargetOrchestrators();

	/**
	 * Gets all the configured approval groups.
	 * 
	 * @return A re-usable {@link ApprovalGroups} object representing the approval groups
	 */
	public ApprovalGroups getApprovalGroups();

	/**
	 * Gets all the configured publishing groups.
	 * 
	 * @return A re-usable {link PublishGroups} object representing the Publishing Groups.
	 */
	public PublishGroups getPublishGroups();
	
	/**
	 * Returns the host of the portal server this instance talks to.
	 */
	public Host getPortalServerHost();
		
	/**
	 * Returns the configured user name. The configuration does not say which service it is meant
	 * for.
	 */
	public String getUsername();
	
	/**
	 * Returns the configured password, paired with getUsername.
	 */
	public String getPassword();
	
	/**
	 * Gets a publishing chain by the given name.
	 * @param name The name of the publish chain
	 * @return The publish chain elements
	 * @throws ConfigurationException 
	 */
	public PublishChainElements getPublishChainByName(String name) throws ConfigurationException;

	/**
	 * Get chains for the instance
	 * @return {@link PublishChains}
	 */
	public PublishChains getPublishChains();
}
