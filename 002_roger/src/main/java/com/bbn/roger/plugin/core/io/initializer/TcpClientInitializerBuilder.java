package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.plugin.core.io.client.TcpNettyClientPlugin;

import io.netty.handler.ssl.SslContext;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Fluent builder in which plugin and monitor are required. TLS and the timeout are optional.
 */
public class TcpClientInitializerBuilder {
  private SslContext sslContext = null;
  /**
   * The default of 0 means no ReadTimeoutHandler, and the unit defaults to seconds.
   */
  private long readTimeout = 0;
  private TimeUnit readTimeoutUnit = TimeUnit.SECONDS;
  private TcpNettyClientPlugin plugin = null;
  private MessageStatusMonitor monitor = null;

  /**
   * Builds a TcpClientInitializer object from the parameters set by the corresponding set methods.
   * @return a properly set-up TcpClientInitializer object.
   * @throws NullPointerException when TcpNettyClientPlugin or MessageStatusMonitor is not specified.
   */
  public TcpClientInitializer build(){
    Objects.requireNonNull(plugin, "Plugin cannot be null");
    Objects.requireNonNull(monitor, "Message status monitor cannot be null");
    return new TcpClientInitializer(plugin, sslContext, readTimeout, readTimeoutUnit, monitor);
  }

  /**
   * Sets the SslContext for this TcpClientInitializer.
   * @param sslContext an {@link SslContext} object used to negotiate a TLS connection.
   * @return the current TcpClientInitializerBuilder.
   */
  public TcpClientInitializerBuilder setSslContext(final SslContext sslContext){
    this.sslContext = sslContext;
    return this;
  }

  /**
   * Sets the read timeout for the channel; a timeout of 0 or less adds no timeout handler.
   * @param timeout the timeout value.
   * @param unit the unit of the timeout.
   * @return the current TcpClientInitializerBuilder.
   */
  public TcpClientInitializerBuilder setReadTimeout(final long timeout, final TimeUnit unit){
    this.readTimeout = timeout;
    this.readTimeoutUnit = unit;
    return this;
  }

  /**
   * Sets the TcpNettyClientPlugin for this TcpClientInitializer.
   * @param plugin a configured {@link TcpNettyClientPlugin} providing the decoder factory and
   *              handed to the client handler.
   * @return the current TcpClientInitializerBuilder.
   */
  public TcpClientInitializerBuilder setPlugin(final TcpNettyClientPlugin plugin){
    this.plugin = plugin;
    return this;
  }

  /**
   * Sets the message status monitor related to this TcpClientInitializer.
   * @param monitor An implemented {@link MessageStatusMonitor}.
   * @return The current TcpClientInitializerBuilder
   */
  public TcpClientInitializerBuilder setMessageStatusMonitor(final MessageStatusMonitor monitor){
    this.monitor = monitor;
    return this;
  }
}
