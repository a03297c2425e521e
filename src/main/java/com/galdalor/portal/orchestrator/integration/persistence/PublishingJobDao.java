package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;

/**
 * Publishing job queries by UUID, host and status.
 */
public interface PublishingJobDao {

	
	/**
	 * Get a PublishingJob object by its UUID 
	 * @param pUUID
	 * @return the publishing job or null
	 */
	public PublishingJob getByUUID(String pUUID) throws ItemNotFoundException;
	
	/**
	 * Get the publishing jobs by hostName and status
	 * @param pHostName
	 * @param pStatus 
	 * @return
	 */
	public PublishingJobs getByHostnameStatus(String pHostName, PublishingJobStatus pStatus);
	/**
	 * Get the active outbound publishing jobs for a specific host
	 * @param pHostName
	 * @return the list of publishing jobs
	 */
	public PublishingJobs getActiveOutboundForHost(String pHostName);
}
