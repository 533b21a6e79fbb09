package com.bbn.roger.bridge;

import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;

/**
 * <p>
 *     The MessageStatusMonitor provides a way for libraries to report the status of Roger plugins
 *     to the entity that sent a particular Message.
 * </p>
 */
public interface MessageStatusMonitor {

    /**
     * Notify the MessageStatusMonitor (bridge) that a Message was not sent due to some condition.
     *
     * @param message a Message that could not be sent for some reason
     * @param lastPlugin the last plugin to touch the message (should always be an IMsgSender)
     * @param error a human-readable error description
     */
    void sendMessageFailed(Message message, PluginType lastPlugin, String error);
    /**
     * Notify the MessageStatusMonitor (bridge) that a Message was not sent due to some condition.
     *
     * @param message a Message that could not be sent for some reason
     * @param lastPlugin the last plugin to touch the message (should always be an IMsgSender)
     * @param error a human-readable error description
     * @param t a java Throwable, most likely an exception that resulted from a thrown java exception
     */
    void sendMessageFailed(Message message, PluginType lastPlugin, String error, Throwable t);


    /**
     * Notify the MessageStatusMonitor (bridge) that a Message was successfully sent to
     * to some external entity. <i> Note: </i> This very loosely interpreted as just some endpoint
     * that is expected to send back an acknowledgement of the message being received. In
     * message-queuing software, this may just be an intermediate server, and is pending on the
     * header to be read by the client.
     *
     * @param message a Message that was successfully sent by a plugin
     * @param lastPlugin the last plugin to touch the message (should always be an IMsgSender)
     * @param info a human-readable description of the circumstance of success
     */
    void sendMessageSucceeded(Message message, PluginType lastPlugin, String info);

    /**
     * <p>
     *     Notify the bridge that network connectivity has been confirmed for the specified
     *     {@link AddressableEntity}. This is an optional component of the DTN mechanism.
     * </p>
     *
     * @param dest the AddressableEntity corresponding to some plugin endpoint registered with
     *             the bridge
     * @param receivingPlugin the plugin corresponding to which some reconnect handler to call
     * @param info human-readable context for the reconnect
     */
    void connectivityConfirmed(AddressableEntity dest, PluginType receivingPlugin, String info);

    /**
     * Notify the MessageStatusMonitor (bridge) than network connectivity has been lost to some
     * external entity. This may get overridden by some plugins that are not necessarily connection-
     * oriented (e.g. HTTP or SMTP like spooling), or may not be necessary if the plugin self-organizes.
     *
     * @param address an AddressableEntity corresponding to the Transport of a plugin endpoint
     * @param receivingPlugin the plugin corresponding to which some disconnect handler to call
     * @param info human-readable context for the disconnect
     */
    void connectivityLost(AddressableEntity address, PluginType receivingPlugin, String info);

    /**
     * Notify the MessageStatusMonitor (bridge) than network connectivity has been lost to some
     * external entity. This may get overridden by some plugins that are not necessarily connection-
     * oriented (e.g. HTTP or SMTP like spooling), or may not be necessary if the plugin self-organizes.
     *
     * @param address an AddressableEntity corresponding to the Transport of a plugin endpoint
     * @param receivingPlugin the plugin corresponding to which some disconnect handler to call
     * @param info human-readable context for the disconnect
     * @param t a java throwable corresponding to an exception thrown upon the disconnect
     */
    void connectivityLost(AddressableEntity address, PluginType receivingPlugin, String info, Throwable t);

    /**
     * Notify the MessageStatusMonitor (bridge) that some ITransport has let go of a connection and
     * that we do not necessarily want to trigger any cleanup
     *
     * @param address an AddressableEntity corresponding to the Transport of a plugin endpoint
     * @param info human-readable context for the connectionClose
     */
    void connectionClosedGracefully(AddressableEntity address, String info);

    /**
     *
     * @param address an AddressableEntity corresponding to the Transport of a plugin endpoint
     * @param receivingPlugin the plugin corresponding to which some disconnect handler to call
     * @param info human-readable context for the connectionClose
     */
    void connectionClosedGracefully(AddressableEntity address,PluginType receivingPlugin, String info);

    /**
     * Notify the plugin that network connectivity has been perment lost. Additional cleanup of the
     * plugin, e.g, cache and entities in registry need to be carried on.
     *  @param address an AddressableEntity corresponding to the Transport of a plugin endpoint
     * @param disruptionToleranceCleanup indicates the resource that needs to be cleaned
     */
    void connectivityLostPermanently(AddressableEntity address, DisruptionToleranceCleanup disruptionToleranceCleanup );

    /**
     * <p>
     *     Associate an endpoint with an ITransport
     * </p>
     *
     * <p>
     *     This is for two cases:
     * <ul>
     * <li>Some plugins support multicast. Using multicast, a single ITransport implementation can have multiple Endpoint objects</li>
     * <li>Multiple ITransport objects can deliver messages to the same Endpoint (e.g., using SSL and GZIP compression)</li>
     * </ul>
     *
     * </p>
     *
     * @param from the {@link AddressableEntity} of the entity that
     *             indicates the ITransport new source
     * @param to the {@link AddressableEntity} of the entity that
     *           indicates the new addressable entity for the source
     */
    void newConnectivityLink(AddressableEntity from, AddressableEntity to);

}
