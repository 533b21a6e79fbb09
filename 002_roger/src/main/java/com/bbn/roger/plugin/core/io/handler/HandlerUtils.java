package com.bbn.roger.plugin.core.io.handler;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helper utils for Netty Plugin Handlers
 */
public class HandlerUtils {

  /**
   * Build the given peer's URI
   * @param scheme scheme name
   * @param channel the given channel
   * @return URI of the peer
   * @throws URISyntaxException thrown if it is not a valid URI
   */
  public static URI buildPeerUri(String scheme, Channel channel) throws URISyntaxException {
    InetSocketAddress peerAddress = (InetSocketAddress) channel.remoteAddress();
    return new URI(scheme + "://" + peerAddress.getAddress().getHostAddress()
        + ":" + peerAddress.getPort());
  }

  /**
   * Build the roger node URI
   * @param scheme scheme name
   * @param channel the given channel
   * @return URI of the roger node
   * @throws URISyntaxException thrown if it is not a valid URI
   */
  public static URI buildRogerUri(String scheme, Channel channel) throws URISyntaxException {
    // Same as buildPeerUri, but uses the local (Roger) end of the channel.
    InetSocketAddress rogerAddress = (InetSocketAddress) channel.localAddress();
    return new URI(scheme + "://" + rogerAddress.getAddress().getHostAddress()
        + ":" + rogerAddress.getPort());
  }
}
