/*
 * Keeps the PublishingValidator beans of the Spring context in one field, filled when the context
 * is refreshed and emptied when it is closed. onApplicationEvent picks the refresh or close path,
 * registerElementsFromContext stores the beans' collection only when at least one exists, and
 * deregisterValidators clears it in place. getPublishingValidators hands out that same collection,
 * so it returns null until a refresh has found at least one validator.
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
@Service("publishingValidatorRegistory")
public class PublishingValidatorRegistory implements ApplicationListener<ApplicationContextEvent> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingValidatorRegistory.class);

    /**
     * Collection of {@link PublishingValidator} instances placed in application context.
     */
    private Collection<PublishingValidator> publishingValidators;

    /**
     * Takes the values of the bean map for the type; when none are found it only logs, so a first
     * empty refresh leaves the field null and a later empty refresh keeps the collection stored
     * earlier.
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

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Only refresh and close events change state; other context events, such as start or stop,
        // pass through with no effect.
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext applicationContext = event.getApplicationContext();
            registerElementsFromContext(applicationContext);
        } else if (event instanceof ContextClosedEvent) {
            deregisterValidators();
        }
    }

    /**
     * Helper method to disable registered {@link PublishingValidator}s
     */
    public void deregisterValidators() {
        // The null check covers a close that arrives before any refresh has stored validators;
        // clearing in place also empties any reference a caller already got from the getter.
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
        // Returns the stored collection itself, not a copy, or null when no refresh has stored
        // one.
        return publishingValidators;
    }
}
