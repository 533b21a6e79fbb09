package com.bbn.roger.plugin.io;

/**
 * Describes the different modes of connecting on an outgoing connection
 *
 */
public enum ConnectionMode
{
    /**
     * "Connect" or open a new connection only if there is not yet a connection
     * open with the source of this message.
     */
    CONNECTION_PER_SOURCE,

    /**
     * "Connect" or open a new connection only if there is not yet a connection
     * open with the destination of this message.
     */
    CONNECTION_PER_DESTINATION,

    /**
     * "Connect" or open a new connection each time a new message is sent. Upon
     * successful delivery, close the connection.
     */
    CONNECTION_PER_MESSAGE,

    /**
     * Connect once when the plugin starts, and send all messages on that
     * connection.
     */
    CONNECT_ON_START,

    /**
     * "Connect" or open a new connection only if there is not yet a connection
     * open with the destination/certificate subject pair of this message.
     */
    CONNECTION_PER_DEST_AND_CERT
}
