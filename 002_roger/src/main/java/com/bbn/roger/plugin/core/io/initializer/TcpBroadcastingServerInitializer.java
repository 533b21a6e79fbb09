/*
 * Builds the pipeline for each connection accepted by the broadcasting TCP server: a frame
 * decoder, a byte array encoder for outgoing writes and a TcpBroadcastingServerHandler named after
 * its class. The plugin, orchestrator and decoder factory are shared by every channel.
 */
package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.handler.TcpBroadcastingServerHandler;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.core.io.server.TcpBroadcastingServerPlugin;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

public class TcpBroadcastingServerInitializer extends ChannelInitializer<SocketChannel> {
    private final TcpBroadcastingServerPlugin plugin;
    private final Orchestrator orchestrator;
    private final ByteToMessageDecoderFactory decoderFactory;

    public TcpBroadcastingServerInitializer(TcpBroadcastingServerPlugin plugin,
                                            Orchestrator orchestrator, ByteToMessageDecoderFactory decoderFactory){
        this.plugin = plugin;
        this.orchestrator = orchestrator;
        this.decoderFactory = decoderFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(HandlerNames.FRAME_DECODER.toString(),
            decoderFactory.newInstance());
        ch.pipeline().addLast(HandlerNames.FRAME_ENCODER.toString(),
            new ByteArrayEncoder());

        ch.pipeline().addLast(TcpBroadcastingServerHandler.class.getSimpleName(), new TcpBroadcastingServerHandler(plugin, orchestrator));
    }
}
