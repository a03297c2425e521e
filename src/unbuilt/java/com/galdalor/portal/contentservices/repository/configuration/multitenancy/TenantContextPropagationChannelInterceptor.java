/*
 * Restores the tenant context for inbound messages on the input channels it is bound to. Before a
 * message is sent, preSend reads the tenant id from the bbTenantId header, looks the tenant up
 * through the TenantProvider and joins its context. Once delivery ends, afterSendCompletion leaves
 * that context again.
 */
package com.galdalor.portal.contentservices.repository.configuration.multitenancy;

import com.galdalor.buildingblocks.multitenancy.AbstractTenantContextProcessor;
import com.galdalor.buildingblocks.multitenancy.Tenant;
import com.galdalor.buildingblocks.multitenancy.TenantContext;
import com.galdalor.buildingblocks.multitenancy.TenantProvider;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * An interceptor that can extract tenantId from the inbound message and
 * populate an internal tenantContext from this tenantId in cases where an inbound message arrives via a brokered channel.
 */
public class TenantContextPropagationChannelInterceptor extends AbstractTenantContextProcessor
    implements ChannelInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TenantContextPropagationChannelInterceptor.class);
    /**
     * Must match the header name that TenantIdPropagationChannelInterceptor writes on outbound
     * messages.
     */
    private static final String TID_HEADER_NAME = "bbTenantId";

    private final TenantProvider tenantProvider;

    public TenantContextPropagationChannelInterceptor(TenantProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        if (message == null) {
            return message;
        }

        String tenantId = message.getHeaders().get(TID_HEADER_NAME, String.class);
        Optional<Tenant> tenant = tenantProvider.findTenantById(tenantId);
        if (tenant.isPresent()) {
            doJoinContext(tenant.get());
        } else {
            log.warn("Could not identify Tenant using available strategies {} and {}. " +
                "Supply a tenant identifier for the available strategies. " +
                "Configure the available tenants.", this, tenantProvider);
            // Returning null from preSend stops the send, so a message whose tenant cannot be
            // found is dropped after the warning.
            return null;
        }
        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        log.debug("leaveContext {}", TenantContext.getTenant());
        doLeaveContext();
        log.trace("TenantContext cleared");
    }

}
