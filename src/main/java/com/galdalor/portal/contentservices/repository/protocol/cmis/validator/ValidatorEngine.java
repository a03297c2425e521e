/*
 * Builds a list of repository validators from two comma-separated class-name settings and runs
 * them before CMIS create, content-stream update, property update, delete and move operations.
 * Spring supplies the application context through setApplicationContext, and the two setters
 * supply the names. init then instantiates each configured class through the autowiring bean
 * factory and adds any mandatory class that is not already configured. Each handler loops over the
 * shared list in insertion order, so the handlers do nothing until init has run, and a rerun of
 * init rebuilds the list from scratch.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.validator;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ContentStreamParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectPropertiesParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.validator.RepositoryValidator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.CmisException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The engine takes care of validators, that a specific repository could be
 * configured with, and introduces global checks (e.g. if all mandatory
 * validators are registered, etc).
 * 
 */
@ContentServicesListener
public class ValidatorEngine implements ApplicationContextAware {

  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ValidatorEngine.class);

  // Matches all repositories.
  private static final String MATCH_ALL = "^[a-zA-Z0-9-]+";

  /**
   * Set by Spring through setApplicationContext; init dereferences it without a check, so calling
   * init before that throws a NullPointerException.
   */
  private ApplicationContext ctx;

  /**
   * Filled only by addValidator during init and read by every notify method; getValidators hands
   * out this same list object, so changes a caller makes to it change which validators run.
   */
  private final List<RepositoryValidator> validators = new LinkedList<RepositoryValidator>();

  /**
   * Comma-separated fully qualified class names; init replaces null with the empty string before
   * splitting.
   */
  private String configuredValidators;
  /**
   * Comma-separated class names that must be loadable; unlike configuredValidators it has no null
   * fallback, so it must be set before init splits it.
   */
  private String mandatoryValidators;

  public ValidatorEngine() {
    super();
  }

  /**
   * Clearing first lets init be called again without duplicating validators. Configured names are
   * processed before mandatory ones, which fixes the order in which the handlers call them.
   */
  public void init() {
    this.validators.clear();

    if (this.configuredValidators == null) {
      LOGGER.debug("validators are not set, initializing empty list");
      this.configuredValidators = "";
    }

    // Names are not trimmed, so "a.B, c.D" yields "a.B" and " c.D", and the leading space stays
    // part of the class name passed to Class.forName.
    List<String> validatorClassNames = Arrays.asList(this.configuredValidators.split(","));
    LOGGER.info("found " + validatorClassNames.size() + " configured validators");

    AutowireCapableBeanFactory beanFactory = ctx.getAutowireCapableBeanFactory();
    for (String validatorClassName : validatorClassNames) {
      addValidator(beanFactory, validatorClassName);
    }

    // check if all mandatory validators are initialized
    List<String> mandatoryClassNames = Arrays.asList(this.mandatoryValidators.split(","));
    LOGGER.info("found " + mandatoryClassNames.size() + " mandatory validators");
    for (String mandatoryClassName : mandatoryClassNames) {
      // Empty entries, such as the single one that splitting an empty setting produces, skip the
      // load check.
      if (!mandatoryClassName.isEmpty()) {
        try {
          // Loading only checks that the class is on the classpath; an unloadable mandatory class
          // aborts init with IllegalStateException, whereas an unloadable configured class is only
          // logged in addValidator.
          Class.forName(mandatoryClassName);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("mandatory validator class cannot be loaded: "
              + mandatoryClassName, e);
        }
      }
      // Exact string match against the configured names, so a class that is both configured and
      // mandatory is created once; with configured "a.B" and mandatory "a.B,c.D", only c.D is
      // added here.
      if (!validatorClassNames.contains(mandatoryClassName)) {
        addValidator(beanFactory, mandatoryClassName);
      }
    }
  }

  /**
   * Creates a new instance through the bean factory so its dependencies are autowired, and keeps
   * it only if it implements RepositoryValidator.
   */
  private void addValidator(AutowireCapableBeanFactory beanFactory, String validatorClassName) {
    try {
      Object obj = beanFactory.createBean(Class.forName(validatorClassName));
      if (obj instanceof RepositoryValidator) {
        this.validators.add((RepositoryValidator) obj);
        LOGGER.debug("Added validator " + validatorClassName);
      }
    } catch (ClassNotFoundException e) {
      // A missing class is logged and skipped rather than thrown, so init continues with the
      // remaining names; exceptions raised by createBean itself are not caught here.
      LOGGER.error(LogEvents.ERROR.VALIDATOR_CREATION_ERROR, new Object[] { validatorClassName });
    }
  }

  /**
   * Calls every validator in list order; the first CmisException stops the loop, so later
   * validators are not called, and the exception propagates out of the handler.
   */
  @BeforeCreateObjectHandler(repositoryId = MATCH_ALL)
  public void notifyCreateValidators(@TypeDefinitionParam TypeDefinition typeDefinition,
      @ObjectPropertiesParam Properties properties,
      @ContentStreamParam ContentStream contentStream) throws CmisException {
    for (RepositoryValidator v : validators) {
      v.validateCreate(typeDefinition, properties, contentStream);
    }

  }

  /**
   * Same loop as notifyCreateValidators, passing only the type definition and the new content
   * stream.
   */
  @BeforeUpdateContentStreamObjectHandler(repositoryId = MATCH_ALL)
  public void notifyUpdateContentStreamValidators(@TypeDefinitionParam TypeDefinition typeDefinition,
      @ContentStreamParam ContentStream contentStream) throws CmisException {
    for (RepositoryValidator v : validators) {
      v.validateUpdateContentStream(typeDefinition, contentStream);
    }
  }

  /**
   * Same loop, passing the type definition and the properties.
   */
  @BeforeUpdatePropertiesObjectHandler(repositoryId = MATCH_ALL)
  public void notifyUpdatePropertiesValidators(@TypeDefinitionParam TypeDefinition typeDefinition,
      @ObjectPropertiesParam Properties properties) throws CmisException {
    for (RepositoryValidator v : validators) {
      v.validateUpdateProperties(typeDefinition, properties);
    }
  }

  /**
   * Validators receive only the type definition here and in notifyMoveValidators.
   */
  @BeforeDeleteObjectHandler(repositoryId = MATCH_ALL)
  public void notifyDeleteValidators(@TypeDefinitionParam TypeDefinition typeDefinition)
      throws CmisException {
    for (RepositoryValidator v : validators) {
      v.validateDelete(typeDefinition);
    }
  }

  @BeforeMoveObjectHandler(repositoryId = MATCH_ALL)
  public void notifyMoveValidators(@TypeDefinitionParam TypeDefinition typeDefinition)
      throws CmisException {
    for (RepositoryValidator v : validators) {
      v.validateMove(typeDefinition);
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    ctx = applicationContext;
  }

  public void setConfiguredValidators(String configuredValidators) {
    this.configuredValidators = configuredValidators;
  }

  public void setMandatoryValidators(String mandatoryValidators) {
    this.mandatoryValidators = mandatoryValidators;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List<RepositoryValidator> getValidators() {
    return this.validators;
  }

}
