/*
 * Opens at most one JGroups channel, and only in the constructor: the configuration must hold the
 * enabled, config location and cluster name keys, the enabled key must be true, and the
 * configuration file must be found. Messages that arrive on the channel are passed to each
 * registered Receiver in turn. Outgoing messages are stamped with the local address before they
 * are sent. When the Spring context closes, the channel is closed. When integration is disabled or
 * no channel was created, send, getLocalAddress and close do nothing beyond logging.
 */
package com.galdalor.portal.foundation.integration.remoting.jgroups.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.integration.remoting.jgroups.JGroupsConnector;
import com.galdalor.portal.foundation.integration.remoting.logging.LogEvents;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.ReceiverAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * JGroupsConnector that handles the connection to the cluster, receiving and
 * sending messages. It also provides methods to register receivers if they wish
 * to receive messages.
 * 
 * The internal JChannel will only be available if the following properties
 * appear in the Backbase configuration:
 * <ul>
 * <li>foundation.integration.jgroups.enabled=true</li>
 * <li>foundation.integration.jgroups.config.location=[location of
 * JGroups configuration XML file]</li>
 * <li>foundation.integration.jgroups.cluster.name=[name of the
 * cluster]</li>
 * </ul>
 */
@Component("jgroupsConnector")
public class JGroupsConnectorImpl extends ReceiverAdapter implements JGroupsConnector,
        ApplicationListener<ContextClosedEvent> {

    private static final String FOUNDATION_KEY = "foundation.";

    private static final String FOUNDATION_JGROUPS_CONFIG_KEY = FOUNDATION_KEY + "integration.jgroups.";

    /**
     * The three public keys resolve to foundation.integration.jgroups.config.location,
     * foundation.integration.jgroups.cluster.name and foundation.integration.jgroups.enabled.
     */
    public static final String FOUNDATION_JGROUPS_CONFIG_LOCATION_KEY = FOUNDATION_JGROUPS_CONFIG_KEY + "config.location";

    public static final String FOUNDATION_JGROUPS_CLUSTER_NAME_KEY = FOUNDATION_JGROUPS_CONFIG_KEY + "cluster.name";

    public static final String FOUNDATION_JGROUPS_ENABLED_KEY = FOUNDATION_JGROUPS_CONFIG_KEY + "enabled";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(JGroupsConnectorImpl.class);

    private BackbaseConfiguration configuration;
    private JChannel channel;
    /**
     * Receivers that receive() fans messages out to; a HashSet, so registering the same receiver
     * twice keeps one entry.
     */
    private final Set<Receiver> receivers;
    /**
     * Computed once in the constructor, so later changes to the configuration do not turn the
     * integration on or off.
     */
    private final boolean isJGroupsIntegrationEnabled;

    /**
     * Constructor.
     *
     * @param pPConfiguration the Backbase properties.
     * @throws Exception in case of an error creating the JGroups JChannel.
     */
    @Autowired
    public JGroupsConnectorImpl(@Qualifier("backbaseConfiguration") final BackbaseConfiguration pPConfiguration)
        throws Exception {
        receivers = new HashSet<Receiver>();
        this.configuration = pPConfiguration;
        // Must run after configuration is assigned, because the check reads it.
        this.isJGroupsIntegrationEnabled = checkJGroupsIntegrationEnabled();
        if (isJGroupsIntegrationEnabled) {
            final String configLocation = configuration
                .getString(FOUNDATION_JGROUPS_CONFIG_LOCATION_KEY);
            final String clusterName = configuration
                .getString(FOUNDATION_JGROUPS_CLUSTER_NAME_KEY);

            LOGGER.info(
                    "JGroups integration enabled in configuration, connecting to cluster {} using configuration at {}",
                    clusterName, configLocation);
            // If the file is not found on disk or on the classpath, channel stays null and the
            // connector behaves as disabled even though the flag is true.
            final File configFile = getConfiguration(configLocation);
            if (configFile.exists()) {
                channel = new JChannel(configFile);
                // The channel is connected before this object is set as its receiver.
                channel.connect(clusterName);
                channel.setReceiver(this);
                LOGGER.info("Connected to cluster {} using JGroups configuration at {}",
                        clusterName, configLocation);
            } else {
                LOGGER.warn(LogEvents.WARN.JGROUPS_INVALID_CONFIG_LOCATION,
                        configLocation);
            }
        } else {
            LOGGER.info("JGroups integration disabled");
        }
    }

    /**
     * Tries the value as a filesystem path first, then as a classpath resource through the
     * thread's context class loader, turning the resource URL into a File via its URI; on a miss
     * it returns the original non-existent File, which the caller checks with exists().
     */
    private File getConfiguration(final String pConfigLocation) {
        File configFile = new File(pConfigLocation);
        if (!configFile.exists()) {
            final URL configLocationUrl = Thread.currentThread()
                .getContextClassLoader().getResource(pConfigLocation);
            if (configLocationUrl == null) {
                LOGGER.warn(LogEvents.WARN.JGROUPS_CONFIG_NOT_FOUND, pConfigLocation);
            } else {
                try {
                    final URI configLocationUri = configLocationUrl.toURI();
                    configFile = new File(configLocationUri);
                } catch (final URISyntaxException e) {
                    LOGGER.error(
                            LogEvents.ERROR.JGROUPS_INVALID_CONFIG_LOCATION,
                            configLocationUrl.toExternalForm());
                }
            }
        }
        return configFile;
    }
    @Override
    public boolean isJGroupsIntegrationEnabled() {
        return isJGroupsIntegrationEnabled;
    }

    /**
     * All three keys must be present before the boolean is read; for example enabled=true with no
     * cluster.name gives false.
     */
    private boolean checkJGroupsIntegrationEnabled() {
        boolean isEnabled = false;
        if (configuration.containsKey(FOUNDATION_JGROUPS_ENABLED_KEY)
                && configuration
                    .containsKey(FOUNDATION_JGROUPS_CONFIG_LOCATION_KEY)
                && configuration
                    .containsKey(FOUNDATION_JGROUPS_CLUSTER_NAME_KEY)) {
            isEnabled = configuration
                .getBoolean(FOUNDATION_JGROUPS_ENABLED_KEY);
        }
        return isEnabled;
    }

    @Override
    public void receive(final Message pMessage) {
        LOGGER.debug("Received message succesfully from " + pMessage.getSrc());
        super.receive(pMessage);
        // Each registered receiver gets the same Message object, in HashSet iteration order.
        for (final Receiver receiver : receivers) {
            receiver.receive(pMessage);
        }
    }


    @Override
    public void send(final Message pMessage) {
        // Without a channel the message is dropped with only a debug log, so callers get no sign
        // that nothing was sent.
        if (isJGroupsIntegrationEnabled && channel != null) {
            try {
                // Stamping the source lets receivers such as the remote event gateway recognise
                // and skip their own broadcasts.
                pMessage.setSrc(getLocalAddress());
                channel.send(pMessage);
                LOGGER.debug("Message sent successfully");
            } catch (IllegalStateException e) {
                LOGGER.warn(LogEvents.WARN.JGROUPS_CHANNEL_NOT_CONNECTED_OR_CLOSED);
            } catch (Exception e) {
                LOGGER.warn(LogEvents.WARN.JGROUPS_EXCEPTION, e.getMessage());
            }
        } else {
            LOGGER.debug("JGroups integration disabled, message discarded");
        }
    }

    @Override
    public void register(final Receiver pReceiver) {
        this.receivers.add(pReceiver);
    }

    @Override
    public void unregister(final Receiver pReceiver) {
        this.receivers.remove(pReceiver);
    }

    @Override
    public int numberOfRegisteredReceivers() {
        return this.receivers.size();
    }


    @Override
    public Address getLocalAddress() {
        // Null when disabled or when no channel exists; callers comparing addresses must allow for
        // this.
        Address address = null;
        if (isJGroupsIntegrationEnabled && channel != null) {
            address = channel.getAddress();
        }
        return address;
    }

    @Override
    public void onApplicationEvent(final ContextClosedEvent pContextClosedEvent) {
        // Ties the channel lifetime to the Spring context, so no separate shutdown call is needed.
        LOGGER.debug("ContextClosedEvent received, closing channel");
        close();
    }

    @Override
    public void close() {
        if (isJGroupsIntegrationEnabled && channel != null) {
            LOGGER.debug("Closing and disconnecting from channel");
            // Detaching the receiver first stops delivery to this object and its receivers while
            // the channel shuts down.
            channel.setReceiver(null);
            channel.close();
            channel.disconnect();
            LOGGER.debug("Closed and disconnected from channel");
        } else {
            LOGGER.debug("JGroups integration disabled, no need to close or disconnect");
        }
    }

}
