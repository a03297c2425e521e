package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;

import java.util.Collection;

/**
 * Dao methods for publishing jobs.
 * 
 */
public interface PublishRequestPublishingJobDao {
	
	/**
	 * Gets the next job waiting to be processed by the host specified. If this is an 'ordered job' then we will ensure
	 * none of the same job (or another job beneath) it is already being executed. If so we will wait with the execution 
	 * of this job until it finalizes - even if the resources are available now.
	 */
	PublishRequestPublishingJob getNextForPublishing(String pHostName);

	/**
	 * The next job waiting for publication to the given orchestrator within the given work package, or null.
	 */
	PublishRequestPublishingJob getNextForPublishingByWorkPackageId(String pHostName, Long pWorkPackageId);
	
	/**
	 * Gets all publishingJobs for the uuids passed.
	 */
	Collection<PublishRequestPublishingJob> get(Collection<String> pUuids);
	
	/**
	 * Gets all publishingJobs currently being processed by the host. 
	 */
	Collection<PublishRequestPublishingJob> getProcessingForHost(String pHostname);
	
}
