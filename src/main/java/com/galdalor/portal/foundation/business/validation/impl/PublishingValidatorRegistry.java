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
 * Publishing validator registry.
 */
@Service("publishingValidatorRegistry")
public class PublishingValidatorRegistry implements ApplicationListener<ApplicationContextEvent> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingValidatorRegistry.class);
    private Collection<PublishingValidator> publishingValidators;

    /**
     * Registers the beans that will eventually be used to validate
     * in the event of a publish.
     * <p/>
     * It does this by looking for beans of type {@link com.galdalor.portal.foundation.business.validation.PublishingValidator} in
     * the application context.
     * <p/>
     * A log is written if no beans are found.
     *
     * @param pApplicationContext application context
     */
    private void registerElementsFromContext(ApplicationContext pApplicationContext) {
        // Collects every PublishingValidator bean, including ones from any parent context.
        Collection<PublishingValidator> validators = pApplicationContext.getBeansOfType(
                PublishingValidator.class).values();
        // An empty result leaves any earlier set of validators in place and only logs.
        if (validators != null && !validators.isEmpty()) {
            publishingValidators = validators;
        } else {
            LOGGER.info("No beans of type {} found in the application context: {}",
                    PublishingValidator.class.getSimpleName(),
                    pApplicationContext.getDisplayName());
        }
    }

    /**
     * Handle an application event.
     *
     * @param event the event to respond to
     */
    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Refresh reloads validators; close clears them. Other context events are ignored.
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext applicationContext = event.getApplicationContext();
            registerElementsFromContext(applicationContext);
        } else if (event instanceof ContextClosedEvent) {
            deregisterValidators();
        }
    }

    /**
     * De-registers the validators when the context is closed.
     */
    public void deregisterValidators() {
        if (publishingValidators != null) {
            // Clears the held collection in place; nothing is cleared if no refresh ever happened.
            publishingValidators.clear();
        }
    }

    /**
     * Returns the registered validators.
     *
     * @return validators
     */
    public Collection<PublishingValidator> getPublishingValidators() {
        // Returns null until a refresh finds at least one validator; callers must handle that.
        return publishingValidators;
    }
}
