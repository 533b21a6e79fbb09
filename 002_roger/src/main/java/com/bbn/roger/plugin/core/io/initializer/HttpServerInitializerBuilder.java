package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.server.HttpNettyServerPlugin;

import io.netty.handler.ssl.SslContext;

import java.util.Objects;

/**
 * Fluent builder in which only plugin and orchestrator are required. The defaults are not a proxy,
 * no TLS, 8192-byte frames and no response sent.
 */
public class HttpServerInitializerBuilder {
  private boolean isProxy = false;
  private SslContext sslContext = null;
  private HttpNettyServerPlugin plugin = null;
  private Orchestrator orchestrator = null;
  /**
   * 8 * 1024 = 8192 bytes.
   */
  private int maxFrameLength = 8 * 1024;
  private boolean sendResponse = false;

  /**
   * Builds an HttpServerInitializer object from the parameters set by the corresponding set methods.
   * @return a properly set-up HttpServerInitializer object.
   * @throws NullPointerException when HttpNettyServerPlugin or Orchestrator is not specified.
   */
  public HttpServerInitializer build(){
    // Only these two are checked. A null SslContext just means plain HTTP, and the booleans keep
    // their defaults if never set.
    Objects.requireNonNull(plugin, "Plugin cannot be null");
    Objects.requireNonNull(orchestrator, "Orchestrator cannot be null");
    return new HttpServerInitializer(isProxy, sslContext, plugin, orchestrator, maxFrameLength, sendResponse);
  }

  /**
   * Sets this server as a proxy.
   * @param isProxy boolean indicating if this server is a proxy.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setProxyMode(boolean isProxy){
    this.isProxy = isProxy;
    return this;
  }

  /**
   * Sets the SslContext for this HttpServerInitializer.
   * @param sslContext an {@link SslContext} object used to negotiate a TLS connection.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setSslContext(SslContext sslContext){
    this.sslContext = sslContext;
    return this;
  }

  /**
   * Sets the HttpNettyServerPlugin for this HttpServerInitializer.
   * @param plugin a configured {@link HttpNettyServerPlugin} handed to the server handler.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setPlugin(HttpNettyServerPlugin plugin){
    this.plugin = plugin;
    return this;
  }

  /**
   * Sets the Orchestrator for this HttpServerInitializer.
   * @param orchestrator an {@link Orchestrator} object used to send a new message to the framework.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setOrchestrator(Orchestrator orchestrator){
    this.orchestrator = orchestrator;
    return this;
  }

  /**
   * Sets the maximum allowable length for incoming frames.
   * @param maxFrameLength the maximum permitted length for frames parsed by the HttpObjectAggregator.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setMaxFrameLength(int maxFrameLength){
    this.maxFrameLength = maxFrameLength;
    return this;
  }

  /**
   * Sets whether the server handler sends a response to requests.
   * @param sendResponse boolean indicating whether the server will send a response.
   * @return the current HttpServerInitializerBuilder.
   */
  public HttpServerInitializerBuilder setSendResponse(boolean sendResponse){
    // Passed unchanged to every HttpServerHandler this builder's initializer creates.
    this.sendResponse = sendResponse;
    return this;
  }
}
