/*
 * Writes a DataMessage as an int message type followed by three length-prefixed fields: the source
 * name, the destination name and the raw payload. GatewayChainingMessageDecoder reads them back in
 * this same order, so the two must change together.
 */
package com.bbn.roger.gateway_chaining.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;

public class DataMessageEncoder extends MessageToByteEncoder<DataMessage> {
	private final Charset charset = Charset.forName("UTF-8");
	@Override
	protected void encode(ChannelHandlerContext ctx, DataMessage msg,
			ByteBuf out) throws Exception {
		// message type 2: data message
		out.writeInt(MessageType.DATA_MESSAGE);
		byte[] srcGatewayBytes = msg.getSourceGateway().getBytes(charset);
		// The prefix counts UTF-8 bytes, not characters, so a name "é" is written as length 2.
		out.writeInt(srcGatewayBytes.length);
		out.writeBytes(srcGatewayBytes);
		byte[] dstGatewayBytes = msg.getDestinationGateway().getBytes(charset);
		out.writeInt(dstGatewayBytes.length);
		out.writeBytes(dstGatewayBytes);
		byte[] data = msg.getRogerMessageBytes();
		out.writeInt(data.length);
		out.writeBytes(data);
	}

}
