/*
 * Bridges local events and a JGroups cluster. dispatchEvent wraps an event with the caller's
 * current authentication, Java-serializes the wrapper and sends it to the cluster. receive turns
 * messages from other members back into events and passes them to the registered
 * RemoteEventHandlers under the sender's authentication. The handler set is shared state that is
 * rebuilt from the Spring context's RemoteEventHandler beans on every context refresh. Because the
 * instance registers with the connector in its constructor, messages arriving before the first
 * refresh reach only handlers added through register.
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
 * <p>Implementation of {@link com.galdalor.portal.foundation.integration.remoting.RemoteEventGateway} interface using JGroups.</p>
 */
@Component(value = "remoteEventGateway")
public class JgroupsRemoteEventGatewayImpl extends ReceiverAdapter implements RemoteEventGateway, ApplicationContextAware,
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

    /**
     * Carries both directions: outgoing messages go through send, and incoming ones arrive through
     * the receive callback registered in the constructor.
     */
    private final JGroupsConnector jGroupsConnector;

    /**
     * A set, so registering the same handler twice keeps one entry and each event reaches it once.
     */
    private final Set<RemoteEventHandler> remoteEventHandlers = new HashSet<RemoteEventHandler>();
    private transient ApplicationContext applicationContext = null;


    /**
     * Constructor.
     *
     * @param pJgroupsConnector jgroups connector
     * @throws Exception On exception thrown
     */
    @Autowired
    public JgroupsRemoteEventGatewayImpl(@Qualifier(value = "jgroupsConnector") JGroupsConnector pJgroupsConnector) throws Exception {
        jGroupsConnector = pJgroupsConnector;

        // register with connector
        jGroupsConnector.register(this);
    }


    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        // Clearing before registering means the set ends up holding exactly the context's handler
        // beans, dropping any registered earlier by hand or through an older context.
        LOGGER.info("Detected context refresh");
        initializeRegistry();
        registerRemoteEventHandlers();
    }

    @Override
    public void dispatchEvent(Event pEvent) {

        // The authentication is captured on the dispatching thread, so receivers can run handlers
        // as the same principal.
        EventWrapper eventWrapper = new EventWrapper(pEvent, SecurityContextHolder.getContext().getAuthentication());

        ByteArrayOutputStream bos;
        ObjectOutputStream oos;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(eventWrapper);
            // A null destination sends the message to every cluster member, including this node,
            // which receive then discards.
            Message message = new Message(null, null, bos.toByteArray());

            jGroupsConnector.send(message);

        } catch (IOException e) {
            // A serialization failure is both logged and rethrown, so the caller of dispatchEvent
            // sees it.
            LOGGER.error(LogEvents.ERROR.ERROR_DISPATCHING_REMOTE_EVENT, e.getMessage());
            throw new FoundationRuntimeException("Error dispatching remote event: " + e.getMessage(), e);
        }

    }

    @Override
    public void receive(Message pMessage) {
        // Skips this node's own broadcasts by comparing the sender with the connector's local
        // address.
        if (pMessage.getSrc().equals(jGroupsConnector.getLocalAddress()) ) {
            LOGGER.debug("Message received from self, discarding");
        }
        else {
            LOGGER.debug("Message received from other member, processing");

            byte[] buffer = pMessage.getBuffer();
            Object object;
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                // Every class named in the stream passes through resolveClass, so a class outside
                // the allowed prefixes stops the whole read with an InvalidClassException. That
                // exception is an IOException and ends up in the outer catch.
                ObjectInputStream ois = new ObjectInputStream(bis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isAllowedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Class not allowed in remote events");
                        }
                        return super.resolveClass(desc);
                    }
                };
                try {
                    object = ois.readObject();
                    // A payload of another type deserializes but fails this cast and is dropped by
                    // the ClassCastException branch.
                    EventWrapper eventWrapper = (EventWrapper) object;

                    Event event = eventWrapper.getEvent();

                    // dispatch locally under the sender's authentication
                    SecurityContextHolder.getContext().setAuthentication(eventWrapper.getAuthentication());
                    // The finally block clears the whole security context, so the receiving thread
                    // never keeps the sender's authentication after dispatch, even if a handler
                    // throws.
                    try {
                        dispatchReceivedEvent(event);
                    } finally {
                        SecurityContextHolder.clearContext();
                    }

                } catch (ClassNotFoundException cnfe) {
                    LOGGER.info("Received message of unknown format, discarding");
                } catch (ClassCastException cce) {
                    LOGGER.info("Received message of wrong format, discarding");

                }
            } catch (IOException e) {
                LOGGER.info("Error receiving message, discarding");
            }
        }
    }

    /**
     * Accepts array descriptors by unwrapping them first. For example, "[[Ljava.lang.String;"
     * loses both brackets, then the L and semicolon, leaving "java.lang.String", which matches
     * "java.lang.". "[I" reduces to "I", whose single character marks a primitive component type
     * and is accepted at once.
     */
    private static boolean isAllowedClass(String pClassName) {
        String name = pClassName;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.length() == 1) {
            // primitive array
            return true;
        }
        // Only array element names keep this L...; form, so plain class names skip this step.
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        for (String prefix : ALLOWED_CLASS_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The try encloses the whole loop, so an EventHandlerException from one handler is logged and
     * the handlers not yet reached in that pass do not see the event.
     */
    private void dispatchReceivedEvent(Event pEvent) {
        try {
            for (RemoteEventHandler remoteEventHandler : remoteEventHandlers) {
                remoteEventHandler.handleRemoteEvent(pEvent);
            }
        } catch (EventHandlerException e) {
            LOGGER.error(LogEvents.ERROR.ERROR_DISPATCHING_LOCAL_EVENT, e.getMessage());
        }
    }

    @Override
    public void register(Collection<RemoteEventHandler> eventHandlers) {
        // Delegates to the single-handler register, so duplicates in the collection collapse into
        // one entry.
        for (RemoteEventHandler eventHandler : eventHandlers) {
            register(eventHandler);
        }
    }

    @Override
    public void register(RemoteEventHandler pRemoteEventHandler) {
        remoteEventHandlers.add(pRemoteEventHandler);
    }

    @Override
    public void unregister(RemoteEventHandler pRemoteEventHandler) {
        remoteEventHandlers.remove(pRemoteEventHandler);
    }

    @Override
    public int numberOfRegisteredRemoteEventHandlers() {
        return remoteEventHandlers.size();
    }

    @Override
    public void setApplicationContext(final ApplicationContext pApplicationContext) {
        this.applicationContext = pApplicationContext;
    }

    private void registerRemoteEventHandlers() {
        // The map is keyed by bean name, and only its values are registered.
        final Map<String, RemoteEventHandler> remoteEventHandlers = getEventHandlersFromContext(applicationContext);
        register(remoteEventHandlers.values());
        // Logs the number of beans found in the context, which can differ from the set size if
        // handlers were also registered by other means.
        LOGGER.info("Number of registered remote EventHandlers: " + remoteEventHandlers.size());
    }

    private Map<String, RemoteEventHandler> getEventHandlersFromContext(final ApplicationContext context) {
        return context.getBeansOfType(RemoteEventHandler.class);
    }

    private void initializeRegistry() {
        remoteEventHandlers.clear();
    }

}
