package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs data provider calls on its own thread pool with a timeout, and can merge parallel calls for
 * the same cache key.
 */
public class AsyncUtils {

    private static final StrictLogger log = LoggerFactory.MP.logger(AsyncUtils.class);

    private final ExecutorService executorService;
    private final long dataProviderTimeout;

    /**
     * Constructor.
     *
     * @param maxThreads          The size of the thread pool.
     * @param dataProviderTimeout The time in milliseconds to wait for the Data Provider response.
     */
    public AsyncUtils(final String maxThreads, final String dataProviderTimeout) {

        // Both values are strings from the configuration. A non-numeric value throws
        // NumberFormatException in the constructor.
        this.dataProviderTimeout = Long.parseLong(dataProviderTimeout);
        this.executorService = Executors.newFixedThreadPool(Integer.parseInt(maxThreads));

        // Cleaning executorService
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                executorService.shutdown();

                try {
                    if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                        log.warn(LogEvents.WARN.EXECUTOR_DIDNT_SHUTDOWN);
                        final List<Runnable> droppedTasks = executorService.shutdownNow();
                        log.warn(LogEvents.WARN.DROPPED_TASKS, droppedTasks.size());
                    }
                } catch (InterruptedException e) {
                    log.error(LogEvents.ERROR.SHUTDOWN_INTERRUPTED, e);
                }
            }
        });
    }

    /**
     * Method used to start a thread and allocate it inside of the Maps used.
     *
     * @param activeRequest     The active request HashMap.
     * @param cacheKey          The cacheKey.
     * @param task              The task, basically a Callable implementation.
     * @param optimizeRequests  When set to true, requests with the same cacheKey will wait for the response of the initial one.
     * @return                  A future for the response.
     */
    public Future<MutableProxyResponse> scheduleExecution(final ConcurrentHashMap<String, Future<MutableProxyResponse>> activeRequest, final String cacheKey, final Callable<MutableProxyResponse> task, final Boolean optimizeRequests) {
        Future<MutableProxyResponse> future = null;

        // Fast path without the lock: if a future already exists for the key, it is shared.
        if (optimizeRequests) {
            future = activeRequest.get(cacheKey);
        }
        if (future == null) {
            // Check and submit happen under one lock, so two threads with the same key cannot both
            // start a task.
            synchronized (executorService) {
                if (optimizeRequests) {
                    final Future<MutableProxyResponse> alreadyActive = activeRequest.get(cacheKey);
                    if (alreadyActive != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("cache key already being served, waiting for response: " + cacheKey);
                        }
                        return alreadyActive;
                    }
                }
                final Future<MutableProxyResponse> futureTask = executorService.submit(task);
                // store future under the cache key
                future = activeRequest.putIfAbsent(cacheKey, futureTask);
                if (future != null && optimizeRequests) {
                    log.debug("cache key already being served, waiting for response: " + cacheKey);
                    futureTask.cancel(true);
                } else {
                    // Without optimizing, each caller gets its own task, even if the key is
                    // already stored for another caller.
                    future = futureTask;
                }
            }
        }
        return future;
    }

    /**
     * Method that locks all threads with the same cacheKey then loads their queries with
     * the single HTTP Request made by the first thread on the map
     *
     * @param activeRequest         The active request HashMap
     * @param mutableProxyContext   The context to help serving up other configured data.
     * @param task                  The task, basically a Callable implementation.
     * @param optimizeRequests      When set to true, requests with the same cacheKey will wait for the response of the initial one.
     * @return ProxyResponse object.
     */
    public MutableProxyResponse lockAndLoadResponseInternal(final ConcurrentHashMap<String, Future<MutableProxyResponse>> activeRequest, final MutableProxyContext mutableProxyContext, final Callable<MutableProxyResponse> task, final boolean optimizeRequests) {
        final String cacheKey = mutableProxyContext.getCacheKey().toString();

        if (log.isDebugEnabled()) {
            log.debug("trigger mechanism to retrieve data from Data Provider for the cacheKey = [" + cacheKey + "]");
        }

        // Ensure no more than one request of the same type is processed in parallel (performance optimization)
        // The other request will only have to wait for the first request to copy the response

        final Future<MutableProxyResponse> future = scheduleExecution(activeRequest, cacheKey, task, optimizeRequests);
        try {
            // Waits at most dataProviderTimeout milliseconds.
            return future.get(dataProviderTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            log.warn(LogEvents.WARN.DATA_PROVIDER_TIMEOUT);
            final MutableProxyResponse response = new MutableProxyResponse();
            // A timeout becomes a 504 response with no body or headers, and no exception is
            // thrown.
            response.setStatusCode(504);
            return response;
        } catch (Exception e) {
            throw new ProxyException("The Data Provider couldn't properly fetch the data", e);
        } finally {
            // Runs for every caller. A shared task is left running for the other waiting callers,
            // and the key is removed only while it still maps to this future.
            if (!optimizeRequests) {
                future.cancel(true);
            }
            activeRequest.remove(cacheKey, future);
        }
    }

}
