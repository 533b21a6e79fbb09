/*
 * Writes a service discovery message as a frame: its type tag, the byte length of its UTF-8 JSON
 * form, then that JSON.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;

public class ServiceDiscoveryMessageEncoder extends
    MessageToByteEncoder<ServiceDiscoveryMessage> {

  private final Charset charset = Charset.forName("UTF-8");

  private final Gson gson = new Gson();

  @Override
  protected void encode(ChannelHandlerContext ctx, ServiceDiscoveryMessage msg,
      ByteBuf out) throws Exception {
    out.writeInt(MessageType.SERVICE_DISCOVERY_MESSAGE);
    final String msgJson = gson.toJson(msg);
    final byte[] bytes = msgJson.getBytes(charset);
    // The length is counted in UTF-8 bytes, not characters. So "é", one char but two bytes, gives
    // 2, matching what writeCharSequence writes.
    out.writeInt(bytes.length);
    out.writeCharSequence(msgJson, charset);
  }
}
