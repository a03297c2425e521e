package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.ApprovalJobsOverview;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.security.User;

/**
 * Lookup and existence checks for approval jobs.
 */
public interface ApprovalJobDao {
	
	/**
	 * Gets an approval job by the UUID
	 * @param pUUID
	 * @return
	 */
	public ApprovalJob getByUUID(String pUUID) throws OrchestratorIllegalArgumentException,ItemNotFoundException;
	/**
	 * Checks if an approval job already exists for a publish request given the state and host
	 * @param pHostName
	 * @param pPublishRequest
	 * @param pState
	 * @return
	 */
	public boolean existsForHostPublishRequestState(String pHostName, PublishRequest pPublishRequest, ApprovalJobState pState) throws OrchestratorIllegalArgumentException;
	/**
	 * Builds an approval job overview for a user, limited to one host and portal.
	 */
	public ApprovalJobsOverview getOverview(User user, String hostName, String portalName);
}
