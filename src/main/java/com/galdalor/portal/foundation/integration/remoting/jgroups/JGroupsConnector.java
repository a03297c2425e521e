package com.galdalor.portal.foundation.integration.remoting.jgroups;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.Receiver;

/**
 * JGroups connection handler.
 *
 */
public interface JGroupsConnector extends Receiver {

    /**
     * Registers a Receiver in order to receive JGroups messages.
     *
     * @param pReceiver the JGRoups Receiver.
     */
    void register(Receiver pReceiver);

    /**
     * Unregisters a Receiver previously registered.
     *
     * @param pReceiver the JGRoups Receiver.
     */
    void unregister(Receiver pReceiver);

    /**
     * @return the number of registered JGroups Receivers.
     */
    int numberOfRegisteredReceivers();


    /**
     * Sends a JGroups message to the channel.
     *
     * @param pMessage the JGroups message to send.
     */
    void send(Message pMessage);


    /**
     * Reports whether configuration switched JGroups on. This stays fixed for the connector's
     * lifetime.
     */
    boolean isJGroupsIntegrationEnabled();

    /**
     * May be null when no channel is connected.
     */
    Address getLocalAddress();

    /**
     * Expected to be harmless when no channel exists.
     */
    void close();

}
