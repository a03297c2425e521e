/*
 * Wraps the publish request process so that additions for the same user run one at a time. Each
 * add takes a per-user ReentrantLock and releases it only after the surrounding Spring transaction
 * completes, or at once when no transaction synchronization is active. Deletion goes straight to
 * the delegate without locking.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.RequestPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class SynchronizedRequestPublicationBusinessProcess implements RequestPublicationBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(SynchronizedRequestPublicationBusinessProcess.class);

    private final RequestPublicationBusinessProcess delegateBusinessProcess;

    /**
     * One lock per User, keyed by User's equals and hashCode and added on first use.
     */
    private final ConcurrentHashMap<User, Lock> locks = new ConcurrentHashMap<>();

    @Autowired
    public SynchronizedRequestPublicationBusinessProcess(@Qualifier("requestPublicationBusinessProcess") RequestPublicationBusinessProcess delegateBusinessProcess) {
        this.delegateBusinessProcess = delegateBusinessProcess;
    }

    @Override
    public PublishRequest addPublishRequest(String pHostName, String pPortalName, PublishRequest publishRequest, User user) throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException {
        LOGGER.debug("addPublishRequests()");
        // putIfAbsent keeps whichever lock was stored first and get reads it back, so concurrent
        // callers for one user end up on the same lock even if each created its own.
        Lock lock = new ReentrantLock();
        locks.putIfAbsent(user, lock);
        lock = locks.get(user);
        // The lock is taken outside the delegate call and held until a caller's transaction, such
        // as remark's, ends, so the delegate's work commits before the next request from the same
        // user starts.
        lock.lock();
        try {
            return delegateBusinessProcess.addPublishRequest(pHostName, pPortalName, publishRequest, user);
        } finally {
            unlockAfterTransaction(lock);
        }
    }

    @Override
    public WorkPackage addPublishRequestsForDependentContent(String pHostName, String pPortalName, User user) throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException {
        Lock lock = new ReentrantLock();
        locks.putIfAbsent(user, lock);
        lock = locks.get(user);
        lock.lock();
        try {
            return delegateBusinessProcess.addPublishRequestsForDependentContent(pHostName, pPortalName, user);
        } finally {
            unlockAfterTransaction(lock);
        }
    }

    /**
     * With synchronization active, each call registers its own callback, so N nested adds in one
     * transaction lock N times and unlock N times in afterCompletion, which runs whether the
     * transaction commits or rolls back.
     */
    private static void unlockAfterTransaction(final Lock lock) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            lock.unlock();
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(final int status) {
                lock.unlock();
            }
        });
    }

    @Override
    public void deletePublishRequest(String pPublishRequestUUID, User user) throws ItemNotFoundException, InvalidWorkPackageActionException, PortalServerCommunicationException {
        // No lock is taken, so a delete can run alongside an add for the same user.
        delegateBusinessProcess.deletePublishRequest(pPublishRequestUUID, user);
    }
}
