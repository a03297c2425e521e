/*
 * Turns on the Spring profile "auditing" when the boolean configuration key named by
 * auditingPropertyName is true. The check runs once, in afterPropertiesSet; a missing key only
 * logs a warning and leaves the profile off.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.util.NoSuchElementException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

public class AuditingConfiguration implements InitializingBean {
   private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditingConfiguration.class);
   private String auditingPropertyName;
   private ConfigurableEnvironment environment;
   @Autowired
   @Qualifier("backbaseConfiguration")
   BackbaseConfiguration backbaseConfiguration;

   public AuditingConfiguration() {}

   /**
    * auditingPropertyName and environment are only set through this constructor.
    */
   public AuditingConfiguration(String auditingPropertyName,
                                ConfigurableEnvironment environment,
                                BackbaseConfiguration aBackbaseConfiguration) {
      this.auditingPropertyName = auditingPropertyName;
      this.environment = environment;
      this.backbaseConfiguration = aBackbaseConfiguration;
   }


   @Override
   public void afterPropertiesSet() throws BackbaseConfigurationException {
      try {
         // A missing key surfaces as NoSuchElementException and is handled below; a value that is
         // present but false is logged and changes nothing.
         boolean enabled = backbaseConfiguration.getBoolean(auditingPropertyName);
         LOGGER.info("Configuration has auditing enabled: {}.", enabled);

         if (enabled) {
            // Adds to the profiles that are already active rather than replacing them.
            environment.addActiveProfile("auditing");
         }
      } catch (NoSuchElementException configException) {
         // Auditing stays disabled in this case.
         LOGGER.warn(LogEvents.WARN.AUDITING_CONFIGURATION_MISSING);
      }
   }

}
