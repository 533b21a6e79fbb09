/*
 * Turns each incoming UDP datagram into a framework Message and hands it to the orchestrator.
 * channelRead0 stamps a creation time, records the local receiving address and the sender as a
 * connection, copies the datagram bytes into a payload, may add a flag, adds an audit record for
 * the plugin and then calls messageReceived. The fields are set once by the constructor and stay
 * the same for every packet.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.connectionless.UdpNettyPlugin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UdpHandler.class);

    private Orchestrator orchestrator;
    private UdpNettyPlugin plugin;

    private boolean isStreaming = false;

    public UdpHandler(Orchestrator orchestrator, boolean isStreaming, UdpNettyPlugin plugin) {
        this.orchestrator = orchestrator;
        this.plugin = plugin;
        this.isStreaming = isStreaming;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
        LOGGER.info("*** Received datagram packet ***");
        Message message = new Message();
        // Captured once so the create.timestamp metadata and the start time of the audit record
        // carry the same value.
        Long timeCreated = System.currentTimeMillis();
        message.setMetadataValue("create.timestamp", timeCreated);
        InetSocketAddress sender = msg.sender();
        InetSocketAddress recipient = msg.recipient();
        URI peerUri = new URI("udp://" + sender.getHostString() + ":" + sender.getPort());
        URI rogerUri = new URI("udp://" + recipient.getHostString() + ":" + recipient.getPort());

        message.setSource(new RogerConnection(rogerUri, peerUri));

        ByteBuf content = msg.content();
        // The bytes are copied out because SimpleChannelInboundHandler releases the packet, and
        // with it this buffer, once channelRead0 returns.
        byte[] payload = new byte[content.readableBytes()];
        content.readBytes(payload);
        message.setPayload(new ByteArrayPayload(payload));

        if (isStreaming) { // mark the message as single-shot when streaming
            message.setMetadataValue("single_shot_message", true);
        }


        message.recordProvenanceEvent(new PluginExecutionAuditRecord(plugin.getName(), timeCreated,
                System.currentTimeMillis()));
        // The check avoids building the verbose string unless trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Passing the following message to the orchestrator:\n{}", message.toStringVerbose());
        }
        orchestrator.messageReceived(message);


    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // For a datagram channel ctx.close closes the one bound socket, so after any exception no
        // more packets are read from any sender.
        cause.printStackTrace();
        ctx.close();
    }
}
