/*
 * Builds a list of RepositoryValidator instances from comma-separated class names and runs each of
 * them before create, content stream update, property update, delete and move operations on
 * repositories whose id matches the handler pattern. init must run after setApplicationContext and
 * both setters, because it uses the context's bean factory to create the validators. Validators
 * run in list order: configured ones first, then each mandatory one not already named. The first
 * exception a validator throws propagates out of the handler, and the validators after it do not
 * run.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.validator;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ContentStreamParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectPropertiesParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Engine for validating changes in the repository.
 *
 */
@ContentServicesListener
public class ValidatorEngine implements ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorEngine.class);
    /**
     * Used as the repositoryId of every handler annotation below.
     */
    private static final String MATCH_ALL = "^[a-zA-Z0-9-]+";

    private ApplicationContext ctx;

    /**
     * Filled only by init and handed out as is by getValidators.
     */
    private final List<RepositoryValidator> validators = new LinkedList<RepositoryValidator>();
    private String configuredValidators;
    private String mandatoryValidators;

    public void init() {
        // Clearing first makes a repeated init replace the list rather than append to it.
        validators.clear();

        if (configuredValidators == null) {
            LOGGER.debug("validators are not set, initializing empty list");
            // A null setting is treated as an empty one so that the split below can run.
            configuredValidators = "";
        }

        // The split does not trim, so in "a.B, c.D" the second name keeps its leading space when
        // it is passed to Class.forName. A name listed twice is created twice.
        List<String> validatorClassNames = Arrays.asList(configuredValidators.split(","));
        LOGGER.info("found {} configured validators", validatorClassNames.size());
        AutowireCapableBeanFactory beanFactory = ctx.getAutowireCapableBeanFactory();
        for (String validatorClassName : validatorClassNames) {
            addValidator(beanFactory, validatorClassName);
        }

        // mandatoryValidators gets no null default here, so it must be set before init runs.
        List<String> mandatoryClassNames = Arrays.asList(mandatoryValidators.split(","));
        LOGGER.info("found {} mandatory validators", mandatoryClassNames.size());
        // add mandatory validators
        for (String mandatoryClassName : mandatoryClassNames) {
            // don't add again if already added
            if (!validatorClassNames.contains(mandatoryClassName)) {
                addValidator(beanFactory, mandatoryClassName);
            }
        }
    }

    private void addValidator(final AutowireCapableBeanFactory beanFactory, final String validatorClassName) {
        try {
            // createBean makes and autowires a new instance on each call. An object that is not a
            // RepositoryValidator is dropped with no log. Only ClassNotFoundException is caught,
            // so any other creation failure propagates out of init.
            Class<?> validatorClass = Class.forName(validatorClassName);
            Object obj = beanFactory.createBean(validatorClass);
            if (obj instanceof RepositoryValidator) {
                validators.add((RepositoryValidator) obj);
                LOGGER.debug("Added validator {}", validatorClassName);
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error creating validator: [{}]", validatorClassName, e);
        }
    }

    @BeforeCreateObjectHandler(repositoryId = MATCH_ALL)
    public void notifyCreateValidators(@TypeDefinitionParam final TypeDefinition typeDefinition,
        @ObjectPropertiesParam final Properties properties, @ContentStreamParam final ContentStream contentStream) {
        // No catch: the first validator that throws stops the loop and the exception leaves this
        // handler.
        for (RepositoryValidator repositoryValidator : validators) {
            repositoryValidator.validateCreate(typeDefinition, properties, contentStream);
        }
    }

    @BeforeUpdateContentStreamObjectHandler(repositoryId = MATCH_ALL)
    public void notifyUpdateContentStreamValidators(@TypeDefinitionParam final TypeDefinition typeDefinition,
        @ContentStreamParam final ContentStream contentStream) {
        for (RepositoryValidator repositoryValidator : validators) {
            // Same fail-fast order as create, applying only the stream rule.
            repositoryValidator.validateUpdateContentStream(typeDefinition, contentStream);
        }
    }

    @BeforeUpdatePropertiesObjectHandler(repositoryId = MATCH_ALL)
    public void notifyUpdatePropertiesValidators(@TypeDefinitionParam final TypeDefinition typeDefinition,
        @ObjectPropertiesParam final Properties properties) {
        for (RepositoryValidator repositoryValidator : validators) {
            // Each validator sees the full set of supplied properties.
            repositoryValidator.validateUpdateProperties(typeDefinition, properties);
        }
    }

    @BeforeDeleteObjectHandler(repositoryId = MATCH_ALL)
    public void notifyDeleteValidators(@TypeDefinitionParam final TypeDefinition typeDefinition) {
        for (RepositoryValidator repositoryValidator : validators) {
            // Base validators accept every type; only overriding validators can reject here.
            repositoryValidator.validateDelete(typeDefinition);
        }
    }

    @BeforeMoveObjectHandler(repositoryId = MATCH_ALL)
    public void notifyMoveValidators(@TypeDefinitionParam final TypeDefinition typeDefinition) {
        for (RepositoryValidator repositoryValidator : validators) {
            repositoryValidator.validateMove(typeDefinition);
        }
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        // Stored for init, which needs the bean factory from this context.
        this.ctx = applicationContext;
    }

    public void setConfiguredValidators(final String configuredValidators) {
        this.configuredValidators = configuredValidators;
    }

    public void setMandatoryValidators(final String mandatoryValidators) {
        this.mandatoryValidators = mandatoryValidators;
    }

    /**
     * Returns the field itself, so a caller's changes alter which validators the handlers run.
     */
    public List<RepositoryValidator> getValidators() {
        return validators;
    }

}
