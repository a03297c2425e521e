package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * <p/>
 * This class acts as a static holder for some Spring Beans, available while the application context is active.
 *
 */
@Component
public final class NexusSpringBeanProvider implements ApplicationListener<ApplicationContextEvent> {

    /**
     * Static holder filled only between context refresh and close, so reads outside that window
     * see null.
     */
    private static NexusSpringBeanProvider instance;

    @Autowired
    @Qualifier("linkedItemBusinessProcess")
    private transient LinkedItemBusinessProcess linkedItemBusinessProcess;

    /**
     * Default constructor. Declared as private because the beans are accessed through the static getters.
     */
    private NexusSpringBeanProvider() {
        // do nothing
    }

    /**
     * A later refresh replaces the instance; a close of any context clears it, even if that was
     * not the context that set it.
     */
    @Override
    public void onApplicationEvent(final ApplicationContextEvent pEvent) {
        if (pEvent instanceof ContextRefreshedEvent) {
            NexusSpringBeanProvider.instance = this;
        } else if (pEvent instanceof ContextClosedEvent) {
            NexusSpringBeanProvider.instance = null;
        }
    }

    /**
     * Returns the LinkedItemBusinessProcess instance configured in the Spring Application context.
     *
     * @return the LinkedItemBusinessProcess instance configured in the Spring Application context
     */
    public static LinkedItemBusinessProcess getLinkedItemBusinessProcess() {
        // Throws NullPointerException when called before the context is refreshed or after it is
        // closed.
        return instance.linkedItemBusinessProcess;
    }
}
