package com.galdalor.portal.orchestrator.integration.util;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Backbase Orchestrator executor provides the possibility to set capacity of the thread pool. The thread pool is auto
 * created and managed by the Backbase Orchestrator. The developer of Backbase Orchestrator only need to set the thread
 * pool capacity and optionally set rejection policy.
 *
 * A sample configuration.properties file:
 *
 * <pre>
 * orchestrator.threadpool.coresize = 5
 * orchestrator.threadpool.maxsize = 10
 * orchestrator.threadpool.queuesize = 1000
 * orchestrator.threadpool.rejection_policy = ABORT
 * </pre>
 *
 * In this example, the executor setup a thread pool with 5 core threads, 10 maximum threads and a queue of 1000
 * capacity. The example also set the rejection policy to ABORT.
 */
@Component("orchestratorTaskExecutor")
public class OrchestratorTaskExecutor extends ThreadPoolTaskExecutor implements ApplicationListener<ContextClosedEvent> {

    private static final int DEFAULT_THREAD_POOL_QUEUE_SIZE = 1000;
    private static final int DEFAULT_THREAD_POOL_MAX_SIZE = 10;
    private static final int DEFAULT_THREAD_POOL_CORE_SIZE = 5;

    private static final String CONFIGURATION_PREFIX = "orchestrator";
    private static final String THREADPOOL_PREFIX = CONFIGURATION_PREFIX + ".threadpool";
    private static final String THREAD_POOL_CORE_SIZE = THREADPOOL_PREFIX + ".coresize";
    private static final String THREAD_POOL_MAX_SIZE = THREADPOOL_PREFIX + ".maxsize";
    private static final String THREAD_POOL_QUEUE_SIZE = THREADPOOL_PREFIX + ".queuesize";
    private static final String THREAD_POOL_REJECTION_POLICY = THREADPOOL_PREFIX + ".rejection_policy";

    /**
     * The RejectionPolicy enumeration provides the rejection policy that the thread pool should use.
     * The enumeration class contains the following rejections policy:
     * <ul>
     *     <li>ABORT - the default policy. Throws a RejectedExecutionException exception</li>
     *     <li>CALLER_RUNS - run task in the caller's thread</li>
     *     <li>DISCARD - silently discard task</li>
     *     <li>DISCARD_OLDEST - discard oldest task and retry attempt to execute the rejected task</li>
     * </ul>
     */
    public enum RejectionPolicy {
        /**
         * Handler instances are created once per constant and shared by every executor that uses
         * that policy.
         */
        ABORT(new ThreadPoolExecutor.AbortPolicy()),
        CALLER_RUNS(new ThreadPoolExecutor.CallerRunsPolicy()),
        DISCARD(new ThreadPoolExecutor.DiscardPolicy()),
        DISCARD_OLDEST(new ThreadPoolExecutor.DiscardOldestPolicy());

        private final RejectedExecutionHandler rejectedExecutionHandler;

        RejectionPolicy(RejectedExecutionHandler pRejectedExecutionHandler) {
            rejectedExecutionHandler = pRejectedExecutionHandler;
        }

        RejectedExecutionHandler rejectedExecutionHandler() {
            return rejectedExecutionHandler;
        }
    }

    /**
     * Public constructor for the Backbase Orchestrator Task Executor.
     *
     * @param pConfiguration the configuration holding the thread pool settings
     */
    @Autowired
    public OrchestratorTaskExecutor(final BackbaseConfiguration pConfiguration) {
        // Each setting falls back to its default only when its key is absent; a present key with a
        // bad number is not caught here.
        setupCorePoolSize(pConfiguration);
        setupMaxPoolSize(pConfiguration);
        // With a bounded queue, threads above the core size are only started once the queue is
        // full, so max size only matters after 1000 queued tasks by default.
        setupQueueCapacity(pConfiguration);
        setupRejectedExecutionHandler(pConfiguration);
    }

    private void setupRejectedExecutionHandler(final BackbaseConfiguration pConfiguration) {
        if (pConfiguration.containsKey(THREAD_POOL_REJECTION_POLICY)) {
            // The name must match a constant exactly, e.g. "ABORT" or "CALLER_RUNS"; case is not
            // adjusted.
            setRejectedExecutionHandler(getRejectionPolicy(pConfiguration.getString(THREAD_POOL_REJECTION_POLICY)));
        } else {
            setRejectedExecutionHandler(RejectionPolicy.ABORT.rejectedExecutionHandler());
        }
    }

    private RejectedExecutionHandler getRejectionPolicy(final String policyName) {
        RejectedExecutionHandler rejectedExecutionHandler;
        try {
            rejectedExecutionHandler = RejectionPolicy.valueOf(policyName).rejectedExecutionHandler();
        } catch (IllegalArgumentException ex) {
            rejectedExecutionHandler = RejectionPolicy.ABORT.rejectedExecutionHandler();
        }
        return rejectedExecutionHandler;
    }

    private void setupQueueCapacity(final BackbaseConfiguration pConfiguration) {
        if (pConfiguration.containsKey(THREAD_POOL_QUEUE_SIZE)) {
            setQueueCapacity(pConfiguration.getInt(THREAD_POOL_QUEUE_SIZE));
        } else {
            setQueueCapacity(DEFAULT_THREAD_POOL_QUEUE_SIZE);
        }
    }

    private void setupMaxPoolSize(final BackbaseConfiguration pConfiguration) {
        if (pConfiguration.containsKey(THREAD_POOL_MAX_SIZE)) {
            setMaxPoolSize(pConfiguration.getInt(THREAD_POOL_MAX_SIZE));
        } else {
            setMaxPoolSize(DEFAULT_THREAD_POOL_MAX_SIZE);
        }
    }

    private void setupCorePoolSize(final BackbaseConfiguration pConfiguration) {
        if (pConfiguration.containsKey(THREAD_POOL_CORE_SIZE)) {
            setCorePoolSize(pConfiguration.getInt(THREAD_POOL_CORE_SIZE));
        } else {
            setCorePoolSize(DEFAULT_THREAD_POOL_CORE_SIZE);
        }
    }

    /**
     * Shuts the pool down when the Spring context closes; ThreadPoolTaskExecutor also shuts down
     * on bean destruction, so this may run before that.
     */
    @Override
    public void onApplicationEvent(final ContextClosedEvent event) {
        super.shutdown();
    }
}
