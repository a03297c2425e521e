/*
 * Adds a log entry to a stored work package, found by its UUID string, on a separate thread and in
 * its own transaction. addLog checks its arguments first, then loads the package through the
 * injected business service and appends the entry to it. A package that cannot be found is
 * reported through the static logger rather than thrown. Because the method is asynchronous and
 * returns nothing, its validation exceptions are raised on the worker thread and do not reach the
 * caller once the call has returned.
 */
package com.galdalor.portal.orchestrator.business.logging.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.logging.WorkPackageLogger;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WorkPackageLoggerImpl implements WorkPackageLogger {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(WorkPackageLoggerImpl.class);
    
    private final WorkPackageBusinessService workPackageBusinessService;
    
    @Autowired
    public WorkPackageLoggerImpl(WorkPackageBusinessService pWorkPackageBusinessService) {
        workPackageBusinessService = pWorkPackageBusinessService;
    }
    
    @Override
    @Async
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void addLog(String pWorkPackageUUID, WorkPackageLog pWorkPackageLog) {
        validateForNotNull(pWorkPackageUUID, "Work package UUID must not be 'null'");
        validateForNotNull(pWorkPackageLog, "Work package log must not be 'null'");
        // The null checks must come first, because UUID.fromString would throw
        // NullPointerException on null without the descriptive message.
        validateForValidUUID(pWorkPackageUUID, "Not valid work package UUID: '" + pWorkPackageUUID + "'");

        // Only ItemNotFoundException is caught, so a failure inside addLog on the package still
        // propagates and rolls back the new transaction.
        try {
            WorkPackage workPackage = workPackageBusinessService.getByUUID(pWorkPackageUUID);
            workPackage.addLog(pWorkPackageLog);
        } catch (ItemNotFoundException ex) {
            // The error records the UUID with the log's code and message, so the dropped entry can
            // still be traced.
            LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_WORKPACKAGE_TO_ADD_LOG,
                         pWorkPackageUUID,
                         pWorkPackageLog.getCode(),
                         pWorkPackageLog.getMessage());
        }
    }

    
    private void validateForNotNull(Object object, String errorMessage) {
        if (object == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    private void validateForValidUUID(String uuid, String errorMessage) {
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException ex) {
            // The caught exception is kept as the cause while the new message names the rejected
            // value.
            throw new IllegalArgumentException(errorMessage, ex); // NOPMD - Preserve stack trace
        }
    }
}
