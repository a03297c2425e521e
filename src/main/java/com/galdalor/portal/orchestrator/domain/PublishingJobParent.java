package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElement;

/**
 *
 * Interface for recursively adding PublishingJobs to an indefinite number of PublishingJob levels
 */
public interface PublishingJobParent {

  /**
   * @param pPublishChainElement
   *          the publish chain element the new job is created for
   * @param pTargetOrchestrator
   *          host of the orchestrator of the target system
   * @return PublishingJob being recursively added
   */
  PublishingJob addPublishingJob(PublishChainElement pPublishChainElement,
                                 Host pTargetOrchestrator);

}
