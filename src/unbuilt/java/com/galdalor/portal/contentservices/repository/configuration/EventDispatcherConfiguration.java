/*
 * Builds the thread pool used for dispatching events, sized from EventDispatcherPoolConfiguration.
 * Spring exposes the ExecutorService that the factory bean creates under the name
 * eventDispatcherExecutorService.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.contentservices.configuration.EventDispatcherPoolConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

@Configuration
public class EventDispatcherConfiguration {

    /**
     * The thread pool executor used for dispatching events.
     *
     * @param poolConfiguration a pool configuration
     * @return async task executor
     */
    @Bean("eventDispatcherExecutorService")
    public ThreadPoolExecutorFactoryBean eventDispatcherExecutorService(EventDispatcherPoolConfiguration poolConfiguration) {
        ThreadPoolExecutorFactoryBean eventDispatcher = new ThreadPoolExecutorFactoryBean();
        eventDispatcher.setCorePoolSize(poolConfiguration.getPoolSize());
        eventDispatcher.setMaxPoolSize(poolConfiguration.getMaxPoolSize());
        // With a positive queue capacity, threads beyond the core size start only once the queue
        // is full. For example, with core 2, max 4 and capacity 10, the pool runs 2 tasks, queues
        // 10, adds 2 threads and rejects the fifteenth task.
        eventDispatcher.setQueueCapacity(poolConfiguration.getQueueCapacity());
        return eventDispatcher;
    }

}
