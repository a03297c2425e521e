/*
 * Stamps outgoing messages on the output channels it is bound to with the id of the current
 * tenant, taken from TenantContext. The id goes in the bbTenantId header, which
 * TenantContextPropagationChannelInterceptor reads back on the inbound side.
 */
package com.galdalor.portal.contentservices.repository.configuration.multitenancy;

import com.galdalor.buildingblocks.multitenancy.Tenant;
import com.galdalor.buildingblocks.multitenancy.TenantContext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.MessageValues;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * An interceptor which can propagate the tenantContext extracted from the inbound web request, to a brokered channel.
 */
public class TenantIdPropagationChannelInterceptor implements ChannelInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TenantIdPropagationChannelInterceptor.class);
    private static final String TID_HEADER_NAME = "bbTenantId";

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        if (message == null) {
            return message;
        }
        Optional<Tenant> tenant = TenantContext.getTenant();
        log.debug("prepareEventMessage {}", tenant);
        if (tenant.isPresent()) {
            // Message headers can't be changed in place, so MessageValues copies the headers and
            // payload into a mutable map. toMessage then builds a new message that carries the
            // added header.
            MessageValues messageValues = new MessageValues(message);
            messageValues.put(TID_HEADER_NAME, tenant.get().getId());
            return messageValues.toMessage();
        }
        // Unlike the inbound interceptor, a missing tenant does not drop the message; it is sent
        // on without the header.
        log.warn("A Tenant is not present in the TenantContext. Perhaps this request was started in a different thread.");
        return message;
    }

}
