/*
 * Forwards messages from four stream channels to client channels listed in the registry
 * configuration. Each listener passes a fixed origin name to forwardMessage, which copies the
 * message, adds header tags, looks up the targets for that origin and sends the copy to each one.
 * If a transaction with synchronization is active, each send waits until after commit; otherwise
 * it happens at once. A failed send is logged, and no error reaches the caller.
 */
package com.galdalor.portal.contentservices.repository.stream.handlers;

import com.galdalor.portal.contentservices.repository.stream.RegistryConfiguration;
import com.galdalor.portal.contentservices.repository.util.CorrelationUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Handles incoming messages on Standard Content Services queues.
 * And forwards them to custom client queues.
 */
public class MessageDispatchingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageDispatchingHandler.class);
    /**
     * Turns each target channel name from the registry into a destination channel at send time.
     */
    private final BinderAwareChannelResolver resolver;
    private final RegistryConfiguration registryConfiguration;

    /**
     * MessageDispatchingHandler constructor.
     *
     * @param resolver               the channel resolver.
     * @param registryConfiguration  the key value store for queue mappings.
     */
    public MessageDispatchingHandler(BinderAwareChannelResolver resolver,
                                     RegistryConfiguration registryConfiguration)  {

        this.resolver = resolver;
        this.registryConfiguration = registryConfiguration;
    }

    /**
     * The origin name is both the "originQueueName" header value and the registry lookup key, so
     * it must match the registry's keys.
     */
    @StreamListener("documentCreatedEvent")
    public void documentCreatedEventHandler(GenericMessage<String> message) {
        forwardMessage("Backbase.cxp.cs.DocumentCreatedEvent", message);
    }

    @StreamListener("documentUpdatedEvent")
    public void documentUpdatedEventHandler(GenericMessage<String> message) {
        forwardMessage("Backbase.cxp.cs.DocumentUpdatedEvent", message);
    }

    @StreamListener("documentDeletedEvent")
    public void documentDeletedEventHandler(GenericMessage<String> message) {
        forwardMessage("Backbase.cxp.cs.DocumentDeletedEvent", message);
    }

    @StreamListener("renditionsDeletedForUpdateEvent")
    public void renditionsDeletedForUpdateEvent(GenericMessage<String> message) {
        forwardMessage("Backbase.cxp.cs.RenditionsDeletedForUpdateEvent", message);
    }

    /**
     * Forwards messages to their targets in client/consumer queues.
     *
     * @param originChannel The origin channel name sending the message.
     * @param message Internally defined type representing a Message.
     *
     */
    private void forwardMessage(String originChannel, GenericMessage<String> message) {

        LOGGER.debug("Received message: {}", message.getPayload());
        CorrelationUtils.updateLoggingCorrelationId(message);

        // The builder starts from the incoming payload and headers; the received message itself
        // stays unchanged.
        MessageBuilder<String> builder = MessageBuilder.fromMessage(message);
        builder.setHeader("originQueueName", originChannel);
        // Only deleted-document messages get the extra command header.
        if (originChannel.equals("Backbase.cxp.cs.DocumentDeletedEvent")) {
            builder.setHeader("commandName", "Backbase.cxp.cs.DeleteRenditionCommand");
        }
        // Copy the immutable message with the updated headers.
        final Message<String> messageCopy = builder.build();

        // Find targets from registry configuration
        Set<String> targetQueues = registryConfiguration.findTargetChannels(originChannel);

        // With an empty set the loop below does nothing, so the message is dropped after this info
        // log.
        if (targetQueues.isEmpty()) {
            LOGGER.info("Could not find any queue mapping for messages coming into queue {}", originChannel);
        }

        // Invoke the actual forwarding one by one, or defer them till commit
        for (final String targetQueue : targetQueues) {
            LOGGER.debug("Forwarding message to: {}", targetQueue);

            // Both checks are needed because registering a synchronization while synchronization
            // is inactive throws IllegalStateException in Spring; in that case the send happens
            // right away.
            if (!(TransactionSynchronizationManager.isActualTransactionActive()
                    && TransactionSynchronizationManager.isSynchronizationActive())) {

                sendAndHandle(targetQueue, messageCopy);

            } else {

                // One synchronization is registered per target, and it captures the final target
                // name and message copy. afterCommit only runs if the transaction commits, so
                // nothing is forwarded on rollback.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    public void afterCommit() {
                        sendAndHandle(targetQueue, messageCopy);
                    }
                });
            }
        }
    }

    private void sendAndHandle(String targetChannel, Message<String> message) {
        // send returns false when delivery fails; this is only logged, and the remaining targets
        // are still sent.
        if (!resolver.resolveDestination(targetChannel).send(message)) {
            LOGGER.error("Failed to forward message to targetChannel {}", targetChannel);
        }
    }
}
