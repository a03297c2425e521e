/*
 * A Spring bean post-processor that, after each bean is initialized, registers any bean
 * implementing RequestAnalyzer with the shared RequestMapBuilder. That builder then merges the
 * analyzer's output into every targeting request map. Both callbacks return the bean unchanged.
 */
package com.galdalor.portal.commons.utils;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class RequestAnalyzerPostProcessor implements BeanPostProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(RequestAnalyzerPostProcessor.class);

    private final RequestMapBuilder requestMapBuilder;


    public RequestAnalyzerPostProcessor(RequestMapBuilder requestMapBuilder) {
        this.requestMapBuilder = requestMapBuilder;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        // The check uses the bean's runtime class, so any implementation is caught whatever type
        // it was declared under. Registration order follows the container's initialization order.
        if (RequestAnalyzer.class.isAssignableFrom(bean.getClass())) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Registering targeting request analyzer: {}", beanName);
            }
            RequestAnalyzer analyzer = (RequestAnalyzer) bean;
            requestMapBuilder.registerAnalyzer(analyzer);
        }

        // The original bean is returned, not a wrapper, so the container keeps using the same
        // instance.
        return bean;
    }
}
