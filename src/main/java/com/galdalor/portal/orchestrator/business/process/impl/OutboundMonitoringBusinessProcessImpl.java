/*
 * Follows up on publications sent to other orchestrators and hands the outstanding ones to the
 * finish-publication process. Work happens only on an editorial instance that is currently master.
 * It then walks the configured target orchestrators and, for each one other than itself, collects
 * the request-level jobs still processing for that host and finishes them, then does the same for
 * whole publishing jobs. The whole pass runs in one transaction that any exception rolls back.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.FinishPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.OutboundMonitoringBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.PublishRequestPublishingJobBusinessService;
import com.galdalor.portal.orchestrator.business.process.highavaliability.MasterTakeoverProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("outboundMonitoringBusinessProcess")
public class OutboundMonitoringBusinessProcessImpl implements
		OutboundMonitoringBusinessProcess {

	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(OutboundMonitoringBusinessProcessImpl.class);
	private final ConfigurationBusinessService configurationBusinessService;
	private final PublishingJobBusinessService publishJobBusinessService;
	private final PublishRequestPublishingJobBusinessService requestJobService;
	private final MasterTakeoverProcess masterTakeoverProcess;
	private final FinishPublicationBusinessProcess finishPublicationBusinessProcess;

	@Autowired
	public OutboundMonitoringBusinessProcessImpl(final ConfigurationBusinessService pConfigurationBusinessService,
            final PublishingJobBusinessService pPublishingJobBusinessService,
            final PublishRequestPublishingJobBusinessService publishRequestPublishingJobBusinessService,
			final MasterTakeoverProcess masterTakeoverProcess,
            final FinishPublicationBusinessProcess finishPublicationBusinessProcess) {
		configurationBusinessService = pConfigurationBusinessService;
		publishJobBusinessService = pPublishingJobBusinessService;
		requestJobService = publishRequestPublishingJobBusinessService;
		this.masterTakeoverProcess = masterTakeoverProcess;
		this.finishPublicationBusinessProcess = finishPublicationBusinessProcess;
	}

	/**
	 * Both guards must hold, so on a non-editorial or non-master instance the call does nothing. A
	 * PortalServerCommunicationException from any host ends the pass for the remaining hosts and
	 * rolls back the transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void monitoring() throws PortalServerCommunicationException {
		if (configurationBusinessService.isEditorial()) {
			if (masterTakeoverProcess.isMaster()) {
				monitorOutboundPublishingJobs();
			}
		}
	}

	private void monitorOutboundPublishingJobs() throws PortalServerCommunicationException {
		Hosts targetOrchestrators = configurationBusinessService.getTargetOrchestrators();
		for (Host targetOrchestrator : targetOrchestrators) {
			// The current orchestrator itself is skipped; only external target orchestrators are monitored
			if (!targetOrchestrator.getName().equals(configurationBusinessService.getName())) {
				monitorPublishRequestPublishingJobs(targetOrchestrator);
				monitorPublishingJobs(targetOrchestrator);
			}
		}
	}

	/**
	 * Fetches the request-level jobs still processing for this host and passes them, with the
	 * host, to be finished. This step declares no checked exception.
	 */
	private void monitorPublishRequestPublishingJobs(final Host targetOrchestrator) {
		Collection<PublishRequestPublishingJob> outstandingJobs = requestJobService.getProcessingOutboundPublishingJobsForHost(targetOrchestrator);
		finishPublicationBusinessProcess.finishPublishRequestPublishingJobs(outstandingJobs, targetOrchestrator);
	}

	/**
	 * Fetches the publishing jobs still processing for this host and passes them, with the host,
	 * to be finished. A PortalServerCommunicationException from that step propagates out of
	 * monitoring().
	 */
	private void monitorPublishingJobs(final Host targetOrchestrator) throws PortalServerCommunicationException {
		PublishingJobs publishingJobs = publishJobBusinessService.getProcessingOutboundPublishingJobsForHost(targetOrchestrator);
		finishPublicationBusinessProcess.finishPublishingJobs(publishingJobs, targetOrchestrator);
	}
}
