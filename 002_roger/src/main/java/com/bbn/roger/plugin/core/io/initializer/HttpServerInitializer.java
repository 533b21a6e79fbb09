/*
 * Builds the Netty pipeline for each accepted HTTP server connection: optional TLS first, then the
 * HTTP server codec, an aggregator capped at maxFrameLength, a chunked writer and finally an
 * HttpServerHandler given the proxy flag, plugin, orchestrator and sendResponse setting. All
 * fields are final and set once, so every connection gets the same configuration.
 */
package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.handler.HttpServerHandler;
import com.bbn.roger.plugin.core.io.server.HttpNettyServerPlugin;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;

public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {

    private final boolean isProxy;
    private final HttpNettyServerPlugin plugin;
    private final Orchestrator orchestrator;
    private final int maxFrameLength;
    private final boolean sendResponse;
    private final SslContext sslContext;

    public static HttpServerInitializerBuilder newBuilder(){
        return new HttpServerInitializerBuilder();
    }

    /**
     * Package-private, so code outside this package creates instances through newBuilder.
     */
    HttpServerInitializer(boolean isProxy, SslContext sslContext, HttpNettyServerPlugin plugin, Orchestrator orchestrator,
                          int maxFrameLength, boolean sendResponse){
        this.isProxy = isProxy;
        this.sslContext = sslContext;
        this.plugin = plugin;
        this.orchestrator = orchestrator;
        this.maxFrameLength = maxFrameLength;
        this.sendResponse = sendResponse;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        if(sslContext != null){
            // TLS goes at the head so incoming bytes are decrypted before the codec parses them;
            // newHandler creates a fresh SslHandler for each connection.
            ch.pipeline().addLast(HandlerNames.TLS_HANDLER.toString(),
                sslContext.newHandler(ch.alloc()));
        }
        ch.pipeline().addLast(HandlerNames.HTTP_SERVER_CODEC.toString(), new HttpServerCodec());
        // Joins a request's parts into one full request of at most maxFrameLength content bytes.
        ch.pipeline().addLast(HandlerNames.HTTP_AGGREGATOR.toString(), new HttpObjectAggregator(maxFrameLength));
        ch.pipeline().addLast(HandlerNames.HTTP_CHUNKED_WRITE_HANDLER.toString(), new ChunkedWriteHandler());

        ch.pipeline().addLast(HandlerNames.HTTP_SERVER_HANDLER.toString(), new HttpServerHandler(isProxy, plugin, orchestrator,
                sendResponse));
    }
}
