/*
 * Keeps the registry of orchestrator nodes through NodeDao: nodes register by instance name,
 * report liveness by id, and can be listed. Each method runs in its own Spring transaction.
 */
package com.galdalor.portal.orchestrator.business.service.highavaliability.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.highavaliability.NodeLifecycleService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.domain.Nodes;
import com.galdalor.portal.orchestrator.integration.persistence.NodeDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NodeLifecycleServiceImpl implements NodeLifecycleService {
    private static final StrictLogger LOGGER = LoggerFactory
            .OT.logger(NodeLifecycleServiceImpl.class);

    private final NodeDao nodeDao;

    @Autowired
    public NodeLifecycleServiceImpl(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }

    @Override
    @Transactional
    public Node createNode(String name) {
        // Looking up by name first makes registration idempotent: calling twice with the same name
        // returns the stored node rather than saving a second one.
        Node node = nodeDao.getByName(name);
        if (node == null) {
            node = new Node();
            node.setInstanceName(name);
            // New nodes always start as non-master.
            node.setMaster(false);
            nodeDao.save(node);
        }
        return node;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateHeartBeat(Long currentNodeId) {
        if (currentNodeId == null) {
            LOGGER.error(LogEvents.ERROR.EMPTY_NODE_ID);
            throw new OrchestratorIllegalArgumentException("Node id cannot be null");
        }
        // The DAO reports false when no node has this id, which becomes an illegal-argument error
        // and rolls back the transaction.
        if (!nodeDao.updateHeartbeat(currentNodeId)) {
            LOGGER.error(LogEvents.ERROR.NODE_NOT_EXISTS, currentNodeId);
            throw new OrchestratorIllegalArgumentException("Invalid node id: " + currentNodeId);
        }
    }

    /**
     * Read-only, and an exception here does not mark the transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Nodes getAll() {
        // Copies the DAO's results into a new Nodes collection; with no nodes registered the
        // result is empty.
        Nodes nodes = new Nodes();
        nodes.addAll(nodeDao.getAll());
        return nodes;
    }
}
