/*
 * Logs a fixed info line for each inbound read and forwards the same object unchanged to the next
 * handler, leaving the rest of the pipeline unaffected.
 */
package com.bbn.roger.plugin.core.io.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundLoggerHandler extends ChannelInboundHandlerAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(InboundLoggerHandler.class);

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    LOGGER.info("RECEIVED A MESSAGE");
    ctx.fireChannelRead(msg);
  }

}
