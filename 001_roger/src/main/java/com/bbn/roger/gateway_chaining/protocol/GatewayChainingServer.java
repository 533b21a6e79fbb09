/*
 * Runs this gateway's Netty TCP server on the configured port, giving each accepted connection an
 * optional TLS layer, a GatewayChainingMessageDecoder and a fresh GatewayChainingServerHandler.
 * The routing table manager comes from the constructor, while the client map, orchestrator and
 * serializer come from setters. Each connection's handler copies those setter values when the
 * connection is set up, so they should be set before run() starts accepting. run() blocks its
 * calling thread until the server socket closes. close(), called from another thread, closes that
 * socket so run() returns and both event loop groups shut down.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.gateway_chaining.routing.GatewayRoutingTableManager;
import com.bbn.roger.gateway_chaining.security.SSLContextForServer;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.serialization.Serializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayChainingServer implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayChainingServer.class);

  private final GatewayChainingConfigurations gatewayChainingConfigurations;
  /**
   * Written by the thread in run() and read by close() on another thread, so it is volatile to
   * make the bound future visible there.
   */
  private volatile ChannelFuture channelFuture = null;

  // from gatewayName to its GatewayChainingClient
  private Map<String, GatewayChainingClient> remoteGatewayChainingClients;

  private final GatewayRoutingTableManager gatewayRoutingTableManager;

  /**
   * Size of the worker event loop group. It falls back to DEFAULT_NUMBER_OF_THREADS (5) when the
   * configuration leaves it null.
   */
  private int numberOfThreads;
  private static final int DEFAULT_NUMBER_OF_THREADS = 5;

  /**
   * Read once in the constructor; when true, connections get no "ssl" handler and traffic is plain
   * TCP.
   */
  private final boolean isSecurityDisable;

  private Orchestrator orchestrator;

  private Serializer serializer;

  public GatewayChainingServer(final GatewayChainingConfigurations gatewayChainingConfigurations,
      final GatewayRoutingTableManager gatewayRoutingTableManager) {
    this.gatewayChainingConfigurations = gatewayChainingConfigurations;
    this.gatewayRoutingTableManager = gatewayRoutingTableManager;
    if (gatewayChainingConfigurations.getNumberOfServerThreads() != null) {
      this.numberOfThreads = gatewayChainingConfigurations.getNumberOfServerThreads();
    } else {
      this.numberOfThreads = DEFAULT_NUMBER_OF_THREADS;
    }
    this.isSecurityDisable = gatewayChainingConfigurations.getServerSecurityDisable();
  }

  public void setRemoteGatewayChainingClients(
      final Map<String, GatewayChainingClient> remoteGatewayChainingClients) {
    this.remoteGatewayChainingClients = remoteGatewayChainingClients;
  }

  public void setOrchestrator(final Orchestrator orchestrator) {
    this.orchestrator = orchestrator;
  }

  public void setSerializer(final Serializer serializer) {
    this.serializer = serializer;
  }

  @Override
  public void run() {
    LOGGER.info("Starting service-discovery server thread for gateway {}",
        gatewayChainingConfigurations.getGatewayName());
    // The boss group accepts incoming connections with Netty's default thread count, and the
    // worker group of numberOfThreads threads does the per-connection I/O.
    final EventLoopGroup bossGroup = new NioEventLoopGroup();
    final EventLoopGroup workerGroup = new NioEventLoopGroup(this.numberOfThreads);
    try {
      final ServerBootstrap serverBootstrap = new ServerBootstrap()
          .group(bossGroup, workerGroup).channel(
              NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(final SocketChannel channel) throws Exception {
              // Each connection gets its own handler, which takes the current client map,
              // orchestrator and serializer at this moment. Setters called afterwards reach only
              // later connections.
              final GatewayChainingServerHandler serverHandler = new GatewayChainingServerHandler(
                  gatewayChainingConfigurations, gatewayRoutingTableManager);
              serverHandler.setRemoteGatewayChainingClients(remoteGatewayChainingClients);
              serverHandler.setOrchestrator(orchestrator);
              serverHandler.setSerializer(serializer);
              final ChannelPipeline pipeline = channel.pipeline();
              if (!isSecurityDisable) {
                // A new SslContext is built from the configuration for every accepted connection,
                // not once per server.
                final SSLContextForServer mySSLContextForServer = new SSLContextForServer(
                    gatewayChainingConfigurations);
                final SslContext sslCtx = mySSLContextForServer.createSslContext();
                // Added first so that the decoder below receives decrypted bytes.
                pipeline.addLast("ssl", sslCtx.newHandler(channel.alloc()));
              }
              // The decoder turns frames into message objects before serverHandler sees them, so
              // the handler only has to check object types.
              pipeline.addLast(new GatewayChainingMessageDecoder(
                      gatewayChainingConfigurations.getGatewayName()),
                  serverHandler);

            }
          }).option(ChannelOption.SO_BACKLOG, 128)
          .childOption(ChannelOption.SO_KEEPALIVE, true);
      try {
        // bind() is asynchronous; the future is saved at once so that close() can reach its
        // channel.
        channelFuture = serverBootstrap.bind(gatewayChainingConfigurations
            .getPort());
        // If the bind fails, sync() rethrows the failure, which skips the success log and goes
        // straight to the finally block.
        channelFuture.sync();
        LOGGER.info("Service-discovery server {} bound to port {}",
            gatewayChainingConfigurations.getGatewayName(),
            gatewayChainingConfigurations.getPort());
        // Wait until the server socket is closed.
        channelFuture.channel().closeFuture().sync();
        // Reached only after the server channel has closed, for example through close().
        LOGGER.info("Service-discovery server {} closed on port {}",
            gatewayChainingConfigurations.getGatewayName(),
            gatewayChainingConfigurations.getPort());
      } catch (InterruptedException e) {
        // An interrupt while waiting is only logged; the thread then falls through to shut down
        // the groups and end.
        LOGGER.info("Error running service-discovery server {} on port {}",
            gatewayChainingConfigurations.getGatewayName(),
            gatewayChainingConfigurations
                .getPort(), e);
      }
    }
    finally {
      // Runs whether binding succeeded or not, so the event loop threads are released in every
      // case.
      workerGroup.shutdownGracefully();
      bossGroup.shutdownGracefully();
    }
    LOGGER.info("End service-discovery server thread for gateway {}",
        gatewayChainingConfigurations.getGatewayName());
  }

  /**
   * Does nothing until run() has called bind. After that it closes the server channel, which
   * releases the closeFuture wait in run().
   */
  public void close() {
    if (channelFuture != null && channelFuture.channel() != null) {
      channelFuture.channel().close();
    }
  }
}
