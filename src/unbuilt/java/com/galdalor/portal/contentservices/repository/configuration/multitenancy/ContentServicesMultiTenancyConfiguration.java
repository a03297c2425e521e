package com.galdalor.portal.contentservices.repository.configuration.multitenancy;

import com.galdalor.buildingblocks.multitenancy.InterServiceRestTemplatePostProcessor;
import com.galdalor.buildingblocks.multitenancy.MultiTenancyConfigurationProperties;
import com.galdalor.buildingblocks.multitenancy.TenantProvider;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.binding.Bindable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.interceptor.GlobalChannelInterceptorWrapper;

/**
 * These beans exist only when backbase.multi-tenancy.enabled is exactly "true"; otherwise nothing
 * here is registered.
 */
@Configuration
@ConditionalOnProperty(name = "backbase.multi-tenancy.enabled", havingValue = "true")
public class ContentServicesMultiTenancyConfiguration {

    @Bean
    public MultiTenancyBeanFactoryPostProcessor multiTenancyBeanFactoryPostProcessor() {
        return new MultiTenancyBeanFactoryPostProcessor();
    }

    /**
     * An interceptor that propagates the tenant context from the inbound message.
     * @param tenantProvider the tenant provider
     * @return an interceptor
     */
    @Bean
    public TenantContextPropagationChannelInterceptor tenantContextPropagationChannelInterceptor(ObjectProvider<TenantProvider> tenantProvider) {
        // getObject fails at creation if no TenantProvider bean is available.
        return new TenantContextPropagationChannelInterceptor(tenantProvider.getObject());
    }

    /**
     * Configures the {@link TenantContextPropagationChannelInterceptor} to process all inbound messages.
     * @param adapters a list of {@link Bindable} adapters
     * @param tenantContextPropagationChannelInterceptor the interceptor that propagates the tenant context
     * @return a configuration
     */
    @Bean
    public GlobalChannelInterceptorWrapper tenantContextPropagationChannelInterceptorWrapper(List<Bindable> adapters,
        TenantContextPropagationChannelInterceptor tenantContextPropagationChannelInterceptor) {

        // Attaching the interceptor to the input channel names of every Bindable means each
        // inbound message gets a tenant context before any handler runs.
        var wrapper = new GlobalChannelInterceptorWrapper(tenantContextPropagationChannelInterceptor);
        var patterns = adapters.stream()
            .map(Bindable::getInputs)
            .flatMap(Collection::stream)
            .toArray(String[]::new);
        // If no adapters declare inputs, the pattern array is empty and the interceptor matches no
        // channel.
        wrapper.setPatterns(patterns);
        return wrapper;
    }

    @Bean
    public TenantIdPropagationChannelInterceptor tenantIdPropagationChannelInterceptor() {
        return new TenantIdPropagationChannelInterceptor();
    }

    /**
     * Configures the {@link TenantIdPropagationChannelInterceptor} to process all outbound messages.
     * @param adapters a list of {@link Bindable} adapters
     * @param tenantIdPropagationChannelInterceptor the interceptor that propagates the tenant id
     * @return a configuration
     */
    @Bean
    public GlobalChannelInterceptorWrapper tenantIdPropagationChannelInterceptorWrapper(List<Bindable> adapters,
        TenantIdPropagationChannelInterceptor tenantIdPropagationChannelInterceptor) {

        // Attaching the interceptor to output channels only adds the tenant header to outgoing
        // messages and leaves inbound ones alone.
        var wrapper = new GlobalChannelInterceptorWrapper(tenantIdPropagationChannelInterceptor);
        var patterns = adapters.stream()
            .map(Bindable::getOutputs)
            .flatMap(Collection::stream)
            .toArray(String[]::new);
        wrapper.setPatterns(patterns);
        return wrapper;
    }

    /**
     * Enables {@link MultiTenancyConfigurationProperties#getTenantIdHttpHeader()} header propagation in inter-service
     * communication.
     * @param multiTenancyConfigurationProperties see {@link MultiTenancyConfigurationProperties#getTenantIdHttpHeader()}
     * @return a {@link BeanPostProcessor}
     */
    @Bean
    public BeanPostProcessor restTemplateBeanPostProcessor(ObjectProvider<MultiTenancyConfigurationProperties> multiTenancyConfigurationProperties) {
        // Only the bean named "restTemplate" gets the tenant id header, so other RestTemplate
        // beans send no tenant.
        return new InterServiceRestTemplatePostProcessor(multiTenancyConfigurationProperties.getObject().getTenantIdHttpHeader(), "restTemplate");
    }

}
