/*
 * Carries events between cluster members over the JGroups connector. To dispatch, it wraps the
 * event with the current thread's Spring Security Authentication, serializes the wrapper with Java
 * serialization and broadcasts the bytes. The constructor registers this gateway with the
 * connector, so messages the connector receives reach receive(). There, messages from the local
 * address are skipped. Other payloads are deserialized with every class name checked against a
 * prefix allow-list, and the sender's Authentication is set for the duration of the handler calls.
 * On each context refresh the handler set is emptied and refilled from the RemoteEventHandler
 * beans in the application context.
 */
package com.galdalor.portal.foundation.integration.remoting.jgroups.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.foundation.integration.remoting.EventWrapper;
import com.galdalor.portal.foundation.integration.remoting.RemoteEventGateway;
import com.galdalor.portal.foundation.integration.remoting.RemoteEventHandler;
import com.galdalor.portal.foundation.integration.remoting.jgroups.JGroupsConnector;
import com.galdalor.portal.foundation.integration.remoting.logging.LogEvents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * RemoteEventGateway that uses JGroups to dispatch and receive event through the internal JChannel.
 * The gateway serializes the event to a byte[] in order to send it to the cluster. When this gateway
 * receives JGroups messages from the cluster, it will deserialize them an forward them to eligible
 * handlers. Obviously, events dispatched must be serializable in order to use this gateway
 * implementation.
 */
@Component("remoteEventGateway")
public class JgroupsRemoteEventGatewayImpl extends ReceiverAdapter implements
        RemoteEventGateway, ApplicationContextAware,
        ApplicationListener<ContextRefreshedEvent> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(JgroupsRemoteEventGatewayImpl.class);

    /**
     * Items read from the database carry java.sql dates and Hibernate collections, and a Calendar
     * carries its sun.util.calendar time zone.
     */
    private static final String[] ALLOWED_CLASS_PREFIXES = {
        "java.lang.", "java.util.", "java.math.", "java.time.", "java.sql.", "sun.util.calendar.",
        "com.galdalor.", "org.springframework.security.", "org.hibernate."
    };

    private final JGroupsConnector jGroupsConnector;

    /**
     * Handlers that every accepted remote event is passed to; filled on context refresh or by
     * register.
     */
    private final Set<RemoteEventHandler> remoteEventHandlers;

    /**
     * Set by Spring through setApplicationContext before the refresh event;
     * registerRemoteEventHandlers reads it.
     */
    private transient ApplicationContext applicationContext = null;

    /**
     * Constructor.
     *
     * @param pJgroupsConnector the JGroups connector to use.
     */
    @Autowired
    public JgroupsRemoteEventGatewayImpl(@Qualifier("jgroupsConnector") final JGroupsConnector pJgroupsConnector) {
        remoteEventHandlers = new HashSet<RemoteEventHandler>();
        jGroupsConnector = pJgroupsConnector;
        // Without this registration the connector would not forward received messages here.
        jGroupsConnector.register(this);
    }

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        LOGGER.info("Detected context refresh");
        // Clearing first means handlers registered manually before a refresh are dropped, and
        // afterwards the set holds just the context beans.
        initializeRegistry();
        registerRemoteEventHandlers();
    }


    @Override
    public void dispatchEvent(final Event pEvent) {
        // When disabled nothing is serialized or sent; when enabled but the connector has no
        // channel, the connector drops the message.
        if (!jGroupsConnector.isJGroupsIntegrationEnabled()) {
            return;
        }
        // The wrapper is serialized as a whole, so both the event and the Authentication must be
        // serializable.
        final EventWrapper eventWrapper = new EventWrapper(pEvent, SecurityContextHolder.getContext().getAuthentication());

        // serialize event to byte[]
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(eventWrapper);
            final Message message =
                // null destination => send to everybody
                // null source => set by the connector when sending
                new Message(null, null, bos.toByteArray());

            // finally ... send
            jGroupsConnector.send(message);
        } catch (final IOException e) {
            // A serialization failure, such as a non-serializable event, is logged and rethrown as
            // a runtime exception, unlike send failures, which the connector only logs.
            LOGGER.error(LogEvents.ERROR.ERROR_DISPATCHING_REMOTE_EVENT, e.getMessage());
            throw new FoundationRuntimeException("Error dispatching remote event: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Called by the JGroups connector when a message is received.
     */
    @Override
    public void receive(final org.jgroups.Message pMessage) {
        // do not process messages sent from self
        if (pMessage.getSrc().equals(jGroupsConnector.getLocalAddress())) {
            // The connector stamps each outgoing message with its local address, so equality marks
            // our own broadcasts; when getLocalAddress returns null, no message matches and all
            // are processed.
            LOGGER.debug("Message received from self, discarding");
        } else {
            LOGGER.debug("Message received from other member, processing");

            final byte[] buffer = pMessage.getBuffer();
            try {
                final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                // resolveClass is overridden so that each class in the stream, including nested
                // field types, is checked by name before it is loaded.
                final ObjectInputStream ois = new ObjectInputStream(bis) {
                    @Override
                    protected Class<?> resolveClass(final ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (!isAllowedClass(desc.getName())) {
                            // InvalidClassException is an IOException, so a rejected class ends up
                            // in the outer catch and the message is discarded.
                            throw new InvalidClassException(desc.getName(), "Class not allowed in remote events");
                        }
                        return super.resolveClass(desc);
                    }
                };
                try {
                    final Object object = ois.readObject();
                    // A payload that deserializes to anything other than EventWrapper fails here
                    // and is discarded by the ClassCastException handler.
                    final EventWrapper eventWrapper = (EventWrapper) object;
                    final Event event = eventWrapper.getEvent();
                    // The sender's Authentication is set on this thread's security context so
                    // handlers run with it; the finally block clears the whole context, including
                    // anything set on this thread before, even when a handler throws.
                    SecurityContextHolder.getContext().setAuthentication(eventWrapper.getAuthentication());
                    try {
                        dispatchReceivedEvent(event);
                    } finally {
                        SecurityContextHolder.clearContext();
                    }
                } catch (final ClassNotFoundException cnfe) {
                    LOGGER.info("Received message of unknown format, discarding");
                } catch (final ClassCastException cce) {
                    LOGGER.info("Received message of wrong format, discarding");
                }
            } catch (final IOException e) {
                LOGGER.info("Error receiving message, discarding");
            }
        }
    }

    /**
     * Strips array brackets and the object-array L...; wrapper before matching prefixes. Example:
     * [[Ljava.lang.String; becomes Ljava.lang.String;, then java.lang.String, which matches
     * java.lang. and is allowed.
     */
    private static boolean isAllowedClass(final String pClassName) {
        String name = pClassName;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.length() == 1) {
            // primitive array
            return true;
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        for (final String prefix : ALLOWED_CLASS_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The try wraps the whole loop, so an EventHandlerException from one handler is logged and the
     * remaining handlers in the set do not receive this event.
     */
    private void dispatchReceivedEvent(final Event pEvent) {
        try {
            for(final RemoteEventHandler remoteEventHandler : remoteEventHandlers) {
                remoteEventHandler.handleRemoteEvent(pEvent);
            }
        } catch (final EventHandlerException ehe) {
            LOGGER.error(LogEvents.ERROR.ERROR_DISPATCHING_LOCAL_EVENT, ehe.getMessage());
        }
    }


    @Override
    public void register(final Collection<RemoteEventHandler> eventHandlers) {
        // Each handler goes through the single-handler register.
        for (final RemoteEventHandler eventHandler : eventHandlers) {
            register(eventHandler);
        }
    }

    @Override
    public void register(final RemoteEventHandler pRemoteEventHandler) {
        // HashSet semantics: adding a handler twice keeps one entry, so it is called once per
        // event.
        remoteEventHandlers.add(pRemoteEventHandler);
    }

    @Override
    public void unregister(final RemoteEventHandler pRemoteEventHandler) {
        remoteEventHandlers.remove(pRemoteEventHandler);
    }

    @Override
    public int numberOfRegisteredRemoteEventHandlers() {
        return remoteEventHandlers.size();
    }

    @Override
    public void setApplicationContext(final ApplicationContext pApplicationContext) {
        applicationContext = pApplicationContext;
    }

    /**
     * The local map shadows the field; the logged count is the number of beans found, which can
     * differ from the set size if handlers were already present.
     */
    private void registerRemoteEventHandlers() {
        final Map<String, RemoteEventHandler> remoteEventHandlers =
                getEventHandlersFromContext(applicationContext);
        register(remoteEventHandlers.values());
        LOGGER.info("Number of registered remote EventHandlers: " + remoteEventHandlers.size());
    }

    private Map<String, RemoteEventHandler> getEventHandlersFromContext(final ApplicationContext context) {
        // Includes every bean in the context whose type implements RemoteEventHandler, keyed by
        // bean name.
        return context.getBeansOfType(RemoteEventHandler.class);
    }
    
    private void initializeRegistry() {
        remoteEventHandlers.clear();
    }

}
