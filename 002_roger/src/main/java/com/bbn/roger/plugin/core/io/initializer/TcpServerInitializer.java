/*
 * Builds the pipeline for each accepted TCP server connection from fixed settings. initChannel
 * adds an optional read timeout, an optional TLS handler, a frame decoder from the factory and a
 * byte array encoder, then picks the last handler by whether TLS is configured: TlsServerHandler
 * with a context, TcpServerHandler without. So sslContext governs two steps that must agree.
 */
package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.handler.TcpServerHandler;
import com.bbn.roger.plugin.core.io.handler.TlsServerHandler;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TcpServerInitializer.class);

    private final TcpNettyServerPlugin plugin;
    private final Orchestrator orchestrator;
    private final ByteToMessageDecoderFactory decoderFactory;
    private final SslContext sslContext;
    /**
     * Zero or less means no timeout handler; e.g. 30 with SECONDS closes a connection after 30
     * seconds without a read.
     */
    private final long readTimeout;
    private final TimeUnit readTimeoutUnit;

    public static TcpServerInitializerBuilder newBuilder(){
        return new TcpServerInitializerBuilder();
    }

    public TcpServerInitializer(TcpNettyServerPlugin plugin, Orchestrator orchestrator,
                                ByteToMessageDecoderFactory decoderFactory, SslContext sslContext,
                                long readTimeout, final TimeUnit readTimeoutUnit){
        this.plugin = plugin;
        this.orchestrator = orchestrator;
        this.decoderFactory = decoderFactory;
        this.sslContext = sslContext;
        this.readTimeout = readTimeout;
        this.readTimeoutUnit = readTimeoutUnit;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Added first, so it counts any bytes read on the socket, TLS handshake included, before
        // anything else sees them.
        if(readTimeout > 0){
            LOGGER.debug("Adding a read timeout handler with a timeout of {} {}", readTimeout, readTimeoutUnit);
            ch.pipeline().addLast(HandlerNames.READ_TIMEOUT_HANDLER.toString(),
                new ReadTimeoutHandler(readTimeout, readTimeoutUnit));
        }
        if(sslContext != null){
            ch.pipeline().addLast(HandlerNames.TLS_HANDLER.toString(),
                sslContext.newHandler(ch.alloc()));
        }
        ch.pipeline().addLast(HandlerNames.FRAME_DECODER.toString(),
            decoderFactory.newInstance());
        ch.pipeline().addLast(HandlerNames.FRAME_ENCODER.toString(),
            new ByteArrayEncoder());
        if(sslContext != null){
            ch.pipeline().addLast(HandlerNames.TLS_SERVER_HANDLER.toString(),
                new TlsServerHandler(plugin, orchestrator));
        }else{
            ch.pipeline().addLast(HandlerNames.TCP_SERVER_HANDLER.toString(),
                new TcpServerHandler(plugin, orchestrator));
        }
    }
}
