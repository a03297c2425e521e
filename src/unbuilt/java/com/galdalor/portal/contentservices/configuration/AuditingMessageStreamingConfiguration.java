/*
 * Registers an auditing event handler on the AuditingEventBindings stream bindings, but only when
 * contentservices.auditing.enabled equals "true"; with any other value, or none, this
 * configuration is skipped, so neither the bindings nor the handler are set up.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.portal.contentservices.repository.stream.bindings.AuditingEventBindings;
import com.galdalor.portal.contentservices.repository.stream.handlers.AuditingEventHandler;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix="contentservices", value="auditing.enabled", havingValue="true")
@EnableBinding(AuditingEventBindings.class)
public class AuditingMessageStreamingConfiguration {

    @Bean
    public AuditingEventHandler auditingEventHandler(AuditingEventBindings auditingEventBindings) {
        return new AuditingEventHandler(auditingEventBindings);
    }

}
