/*
 * Listens to Spring context events to hold the PublishingValidator beans of the context in one
 * field. A refresh event makes registerElementsFromContext look up every bean of that type and
 * keep the collection when it is not empty, and a close event makes deregisterValidators clear it.
 * Callers read the held collection through getPublishingValidators, which returns null before a
 * refresh has found any validator.
 */
package com.galdalor.portal.foundation.business.validation.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.validation.PublishingValidator;

import java.util.Collection;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * Detects the presence of {@link PublishingValidator} instances on application context initialisation.
 */
@Service("publishingValidatorRegistry")
public class PublishingValidatorRegistry implements ApplicationListener<ApplicationContextEvent> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingValidatorRegistry.class);

    /**
     * Collection of {@link PublishingValidator} instances placed in application context.
     */
    private Collection<PublishingValidator> publishingValidators;

    /**
     * When the lookup finds no beans, only a log line is written: the field keeps whatever it
     * held, null on a first refresh or the earlier collection after a previous successful one.
     */
    private void registerElementsFromContext(ApplicationContext applicationContext) {
        final Collection<PublishingValidator> validators = applicationContext.getBeansOfType(PublishingValidator.class)
                .values();
        if (validators != null && !validators.isEmpty()) {
            this.publishingValidators = validators;
        } else {
            LOGGER.info("No beans of type {} found in the application context: {}",
                    PublishingValidator.class.getSimpleName(), applicationContext.getDisplayName());
        }
    }

    /**
     * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Refresh registers and close clears; any other context event falls through and leaves the
        // field unchanged.
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext applicationContext = event.getApplicationContext();
            registerElementsFromContext(applicationContext);
        } else if (event instanceof ContextClosedEvent) {
            // Clearing on close empties the collection that callers of getPublishingValidators may
            // still hold, as it is the same object.
            deregisterValidators();
        }
    }

    /**
     * Helper method to disable registered {@link PublishingValidator}s
     */
    public void deregisterValidators() {
        // Guards against a close that comes before any refresh has stored validators, when the
        // field is still null.
        if (this.publishingValidators != null) {
            this.publishingValidators.clear();
        }
    }

    /**
     * Getter.
     * 
     * @return collection of {@link PublishingValidator}'s
     */
    public Collection<PublishingValidator> getPublishingValidators() {
        // Gives out the live collection rather than a copy; it may be null and may later be
        // emptied by deregisterValidators.
        return publishingValidators;
    }
}
