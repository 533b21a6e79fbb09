package com.bbn.roger.plugin.core.io.handler;

import io.netty.channel.ChannelFutureListener;

/**
 * Implementers take a listener that does cleanup when their channel closes.
 */
public interface DisruptionTolerantHandler {


  /**
   * Sets the listener for cleanup duties on a closed channel.
   * @param listener a ChannelFutureListener
   */
  public void setChannelClosedListener(ChannelFutureListener listener);
}
