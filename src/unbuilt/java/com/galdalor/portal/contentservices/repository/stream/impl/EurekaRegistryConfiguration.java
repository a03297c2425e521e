/*
 * Resolves service base URIs and the outgoing channels for a message queue from two injected
 * configuration sources. The URI methods wrap strings taken from the registry service.
 * findTargetChannels looks up the comma-separated dispatcher value for a queue and splits it into
 * a set of channel names.
 */
package com.galdalor.portal.contentservices.repository.stream.impl;

import com.galdalor.portal.contentservices.configuration.MessageDispatcherConfiguration;
import com.galdalor.portal.contentservices.configuration.RegistryService;
import com.galdalor.portal.contentservices.repository.stream.RegistryConfiguration;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EurekaRegistryConfiguration implements RegistryConfiguration {

    private final MessageDispatcherConfiguration messageDispatcherConfiguration;
    private final RegistryService registryService;

    @Autowired
    public EurekaRegistryConfiguration(MessageDispatcherConfiguration messageDispatcherConfiguration,
            RegistryService registryService) {
        this.messageDispatcherConfiguration = messageDispatcherConfiguration;
        this.registryService = registryService;
    }

    @Override
    public URI renditionServicesBaseUri() {
        // URI.create throws IllegalArgumentException when the string is not valid URI syntax, and
        // NullPointerException when the registry returns null.
        return URI.create(registryService.renditionServicesBaseUri());
    }

    @Override
    public URI provisioningServicesBaseUri() {
        return URI.create(registryService.provisioningServicesBaseUri());
    }

    @Override
    public Set<String> findTargetChannels(String originQueue) {

        // A null or blank queue name returns an immutable empty set without consulting the
        // dispatcher configuration, while the normal path returns a mutable HashSet.
        if (StringUtils.isBlank(originQueue)) {
            return Collections.emptySet();
        }
        String dispatcherQueue = messageDispatcherConfiguration.getDispatcherChannel(originQueue);
        if (StringUtils.isBlank(dispatcherQueue)) {
            return Collections.emptySet();
        }
        // StringUtils.split drops empty tokens and does not trim, so "a,b,,a" yields {"a","b"}
        // while "a, b" keeps " b" with its leading space.
        final String[] commands = StringUtils.split(dispatcherQueue, ",");
        return new HashSet<>(Arrays.asList(commands));
    }
}
