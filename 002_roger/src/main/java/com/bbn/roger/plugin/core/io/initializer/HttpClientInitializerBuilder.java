package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.client.HttpNettyClientPlugin;

import io.netty.handler.ssl.SslContext;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Fluent builder in which plugin, orchestrator and monitor are required. The rest default to no
 * TLS, 8192-byte frames and no read timeout. build can be called again to get more initializers
 * with the same settings.
 */
public class HttpClientInitializerBuilder {
  private SslContext sslContext = null;
  private Orchestrator orchestrator = null;
  private HttpNettyClientPlugin plugin = null;
  /**
   * 8 * 1024 = 8192 bytes, which is the aggregator's content limit unless changed.
   */
  private int maxFrameLength = 8 * 1024;
  /**
   * 0 means no ReadTimeoutHandler is added, and the unit then goes unused.
   */
  private long readTimeout = 0;
  private TimeUnit readTimeoutUnit = TimeUnit.SECONDS;
  private MessageStatusMonitor monitor = null;

  /**
   * Builds an HttpClientInitializer object from the parameters set by the corresponding set methods.
   * @return a properly set-up HttpClientInitializer object.
   * @throws NullPointerException when HttpNettyClientPlugin, Orchestrator, or MessageStatusMonitor is not specified
   */
  public HttpClientInitializer build(){
    // The checks run in this order, so when several are unset the plugin is reported first. A null
    // SslContext is allowed and means plain text.
    Objects.requireNonNull(plugin, "Plugin cannot be null");
    Objects.requireNonNull(orchestrator, "Orchestrator cannot be null");
    Objects.requireNonNull(monitor, "Message status monitor cannot be null");
    return new HttpClientInitializer(sslContext, orchestrator, plugin, maxFrameLength,
        readTimeout, readTimeoutUnit, monitor);
  }

  /**
   * Sets the SslContext for this HttpClientInitializer.
   * @param sslContext an {@link SslContext} object used to negotiate a TLS connection.
   * @return the current HttpClientInitializerBuilder.
   */
  public HttpClientInitializerBuilder setSslContext(final SslContext sslContext){
    this.sslContext = sslContext;
    return this;
  }

  /**
   * Sets the Orchestrator for this HttpClientInitializer.
   * @param orchestrator an {@link Orchestrator} object used to send a new message to the framework.
   * @return the current HttpClientInitializerBuilder.
   */
  public HttpClientInitializerBuilder setOrchestrator(final Orchestrator orchestrator){
    this.orchestrator = orchestrator;
    return this;
  }

  /**
   * Sets the HttpNettyClientPlugin for this HttpClientInitializer.
   * @param plugin a configured {@link HttpNettyClientPlugin} handed to the channel handlers.
   * @return the current HttpClientInitializerBuilder.
   */
  public HttpClientInitializerBuilder setPlugin(final HttpNettyClientPlugin plugin){
    this.plugin = plugin;
    return this;
  }

  /**
   * Sets the maximum allowable length for incoming frames.
   * @param maxFrameLength the maximum permitted length for frames parsed by the HttpObjectAggregator.
   * @return the current HttpClientInitializerBuilder.
   */
  public HttpClientInitializerBuilder setMaxFrameLength(final int maxFrameLength){
    this.maxFrameLength = maxFrameLength;
    return this;
  }

  /** 
   * Sets the message status monitor related to this HttpClientInitializer. 
   * @param monitor An implemented {@link MessageStatusMonitor}.
   * @return the current HttpClientInitializerBuilder.
   * */
  public HttpClientInitializerBuilder setMessageStatusMonitor(final MessageStatusMonitor monitor){
    this.monitor = monitor;
    return this;
  }

  /**
   * Sets the timeout used for the channel's read timeout handler; a timeout of 0 or less adds no handler.
   * @param timeout the timeout value.
   * @param unit the unit of the timeout.
   * @return the current HttpClientInitializerBuilder.
   */
  public HttpClientInitializerBuilder setWriteTimeout(final long timeout, final TimeUnit unit){
    // Although named a write timeout, this value is handed on as the channel's read timeout.
    this.readTimeout = timeout;
    this.readTimeoutUnit = unit;
    return this;
  }
}
