/*
 * Lets an operator choose the master node. suggest records a node id; a later assignMaster loads
 * that node, clears the master flag on the current master and sets it on the suggested node, all
 * inside one transaction. Calling assignMaster before any suggestion fails.
 */
package com.galdalor.portal.orchestrator.business.service.highavaliability.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.highavaliability.MasterAssigningService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorHighAvailabilityException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.integration.persistence.NodeDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manual master assigning implementation.
 *
 * If no master has been suggested, then a OrchestratorHighAvailabilityException is thrown,
 * else the suggested node is assigned as master.
 */
@Service("manualMasterAssigningService")
public class ManualMasterAssigningService implements MasterAssigningService {
    private static final StrictLogger LOGGER = LoggerFactory
            .OT.logger(ManualMasterAssigningService.class);

    private final NodeDao nodeDao;
    /**
     * Set only by suggest and never cleared, so repeated assignMaster calls keep picking the same
     * node until a new suggestion arrives.
     */
    private Long suggestedMasterId;

    @Autowired
    public ManualMasterAssigningService(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    @Override
    public void suggest(Long masterId) {
        // Rejecting null here lets assignMaster treat a null field as meaning nothing has been
        // suggested yet.
        if (masterId == null) {
            LOGGER.error(LogEvents.ERROR.EMPTY_NODE_ID);
            throw new OrchestratorIllegalArgumentException("Node with null id cannot be suggested as master");
        }
        this.suggestedMasterId = masterId;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Node assignMaster() {
        if (suggestedMasterId == null) {
            LOGGER.error(LogEvents.ERROR.NO_SUGGESTED_MASTER);
            throw new OrchestratorHighAvailabilityException(LogEvents.ERROR.NO_SUGGESTED_MASTER.getMessage());
        }
        // An id with no stored node is reported as an illegal argument rather than returned as
        // null.
        Node suggestedMaster = nodeDao.getById(suggestedMasterId);
        if (suggestedMaster == null) {
            LOGGER.error(LogEvents.ERROR.NODE_NOT_EXISTS, suggestedMasterId);
            throw new OrchestratorIllegalArgumentException("Invalid node id: " + suggestedMasterId);
        }
        // The old flag is cleared before the new one is set, in a transaction that rolls back on
        // any exception, so a failure leaves neither change applied.
        Node previousMaster = nodeDao.getMaster();
        if (previousMaster != null) {
            previousMaster.setMaster(false);
        }
        suggestedMaster.setMaster(true);
        return suggestedMaster;
    }
}
