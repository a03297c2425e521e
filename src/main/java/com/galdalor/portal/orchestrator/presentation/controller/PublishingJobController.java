/*
 * Serves two read views for publishing jobs: the target portal server URL of one job, and a batch
 * state lookup for jobs under monitoring. Both delegate to business beans given in the
 * constructor. The batch lookup trims each returned job before wrapping the collection for the
 * response.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.process.ConfigurationBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.PublishRequestPublishingJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller operations for frontend publishing details. Full publication service is under WorkPackageController and PublishRequestController.
 */
@Controller
public class PublishingJobController {

	private final ConfigurationBusinessProcess configurationBusinessProcess;

	private final PublishRequestPublishingJobBusinessService requestJobService;
	
	@Autowired
	public PublishingJobController(final ConfigurationBusinessProcess pConfigurationBusinessProcess,
			final PublishRequestPublishingJobBusinessService pPublishRequestPublishingJobBusinessService) {
		configurationBusinessProcess = pConfigurationBusinessProcess;
		requestJobService = pPublishRequestPublishingJobBusinessService;
	}

	/**
	 * The mapping sets no method, so any HTTP method reaches this handler. The URL comes back as a
	 * plain string body, and an unknown job raises ItemNotFoundException.
	 */
	@RequestMapping("publishingjobs/{publishingjobuuid}/targetportalserverurl")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public String getTargetPortalServerUrl(@PathVariable("publishingjobuuid") final String pPublishingJobId) throws ItemNotFoundException, OrchestratorCommunicationException {
		return configurationBusinessProcess.getTargetPortalServerForPublishingJob(pPublishingJobId);
	}
	
	@RequestMapping(value = "/publishrequestpublishingjobs/states", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public PublishRequestPublishingJobs getPublishingJobsForMonitoring(@RequestBody final PublishRequestPublishingJobs pPublishingJobs) {
		// The posted container names the jobs to look up. It goes to the service whole, and the
		// service returns the jobs to report.
		Collection<PublishRequestPublishingJob> jobs = requestJobService.getPublishingJobsForMonitoring(pPublishingJobs);
		
		// Clearing the publish request on each job keeps it out of the serialized response, so
		// only job data is sent. The change is made on the very objects the service returned.
		for (PublishRequestPublishingJob job : jobs) {
			job.setPublishRequest(null);
		}

		// Re-wrapping in PublishRequestPublishingJobs answers with the same container type that
		// the request body used.
		return new PublishRequestPublishingJobs(jobs);
	}

}
