/*
 * Tracks whether this node holds the master role, and does so only on editorial instances. At
 * construction it asks the assigning service to pick a master. Each later takeover call re-reads
 * the master from the database in a read-only transaction. Both paths compare the master's node id
 * with the id that HeartbeatProcess registered for this node and store the result in the flag that
 * isMaster returns. On non-editorial instances the flag stays false.
 */
package com.galdalor.portal.orchestrator.business.process.highavaliability.impl;

import com.galdalor.portal.orchestrator.business.process.highavaliability.HeartbeatProcess;
import com.galdalor.portal.orchestrator.business.process.highavaliability.MasterTakeoverProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.highavaliability.MasterAssigningService;
import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.integration.persistence.NodeDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class for the MasterTakeoverProcess.
 */
@Service
public class MasterTakeoverProcessImpl implements MasterTakeoverProcess {

    private final NodeDao nodeDao;
    private final ConfigurationBusinessService configurationBusinessService;
    private final MasterAssigningService masterAssigningService;
    private final HeartbeatProcess heartbeatProcess;
    private boolean isMaster = false;

    @Autowired
    public MasterTakeoverProcessImpl(
            final NodeDao nodeDao,
            final ConfigurationBusinessService configurationBusinessService,
            final @Qualifier("defaultMasterAssigningService") MasterAssigningService masterAssigningService,
            final HeartbeatProcess heartbeatProcess) {
        this.nodeDao = nodeDao;
        this.configurationBusinessService = configurationBusinessService;
        this.masterAssigningService = masterAssigningService;
        this.heartbeatProcess = heartbeatProcess;
        // Runs inside the constructor, so this node must already be registered; the injected
        // HeartbeatProcess registers it in its own constructor, before it can be passed in here.
        init();
    }

    private void init() {
        if (configurationBusinessService.isEditorial()) {
            Node master = masterAssigningService.assignMaster();
            this.updateIsMaster(master);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public void takeover() {
        if (configurationBusinessService.isEditorial()) {
            Node master = nodeDao.getMaster();
            this.updateIsMaster(master);
        }
    }

    private void updateIsMaster(Node master) {
        // A null master, or a master whose id differs from this node's id, clears the flag; for
        // example, node 3 with master 5 gives false, and node 5 with master 5 gives true.
        if (master != null && heartbeatProcess.getCurrentNodeId().equals(master.getNodeId())) {
            isMaster = true;
        } else {
            isMaster = false;
        }
    }

    @Override
    public boolean isMaster() {
        return isMaster;
    }
}
