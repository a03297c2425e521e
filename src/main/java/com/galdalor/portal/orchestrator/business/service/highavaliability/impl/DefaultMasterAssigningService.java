package com.galdalor.portal.orchestrator.business.service.highavaliability.impl;

import com.galdalor.portal.orchestrator.business.service.highavaliability.MasterAssigningService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorHighAvailabilityException;
import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.integration.persistence.NodeDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default master assigning implementation.
 *
 * If no node with role master is found, then the first node from a sequence of nodes is selected.
 * Suggestions (from outside) are not supported.
 */
@Service("defaultMasterAssigningService")
public class DefaultMasterAssigningService implements MasterAssigningService {
    private final NodeDao nodeDao;

    @Autowired
    public DefaultMasterAssigningService(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    @Override
    public void suggest(Long masterId) {
        throw new OrchestratorHighAvailabilityException("Suggestions not supported in the default master assigning strategy");
    }

    /**
     * An existing master is kept, so repeated calls are stable; only when none exists is the first
     * node promoted. Returns null when no nodes are registered.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Node assignMaster() {
        Node node = nodeDao.getMaster();
        if (node == null) {
            node = nodeDao.getFirst();
        }
        if (node != null) {
            // The flag is set on the node inside the transaction and is not saved explicitly here.
            node.setMaster(true);
        }
        return node;
    }
}
