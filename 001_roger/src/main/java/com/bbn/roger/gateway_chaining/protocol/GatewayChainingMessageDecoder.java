/*
 * Turns incoming bytes back into messages. It reads an int type, then either a length-prefixed
 * JSON service discovery message parsed with Gson, or the three length-prefixed fields of a
 * DataMessage in the order DataMessageEncoder wrote them. As a ReplayingDecoder, it re-runs decode
 * from the frame start whenever bytes are missing, so each read either finds all its data or the
 * attempt restarts once more arrives. Unknown types close the channel, and each length field is
 * bounded before it is used.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.ReplayingDecoder;

import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayChainingMessageDecoder extends ReplayingDecoder<Object>{
	private static final Logger LOGGER = LoggerFactory.getLogger(
			GatewayChainingMessageDecoder.class);
	// Largest length field accepted, as the HTTP server's largest max_framelength, so a header
	// cannot make the decoder hold more than this while it waits for the bytes.
	private static final int MAX_FIELD_LENGTH = 16777215;
	private final Charset charset = Charset.forName("UTF-8");
	private final Gson gson = new Gson();
	private final String gatewayName;

	public GatewayChainingMessageDecoder(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf inByteBuf,
			List<Object> out) throws Exception {
		// If fewer than four bytes are buffered, this read aborts the attempt; decode keeps no
		// state between attempts, so the replay starts cleanly.
		int messageType = inByteBuf.readInt();
		// message type 1: service discovery message, 2: data message
		if (messageType == MessageType.SERVICE_DISCOVERY_MESSAGE ){
			final int jsonLength=inByteBuf.readInt(); // read first the length of the json string
			checkLength(jsonLength);
			// The length counts UTF-8 bytes, matching what the encoder wrote.
			String jsonMessage = inByteBuf.readCharSequence(jsonLength, charset).toString();
			ServiceDiscoveryMessage msg = gson.fromJson(jsonMessage, ServiceDiscoveryMessage.class);
			out.add(msg);
		}else if ( messageType == MessageType.DATA_MESSAGE){
			final int srcGatewayLength = inByteBuf.readInt();
			checkLength(srcGatewayLength);
			String srcGateway=inByteBuf.readCharSequence(srcGatewayLength, charset).toString();
			final int dstGatewayLength = inByteBuf.readInt();
			checkLength(dstGatewayLength);
			String dstGateway=inByteBuf.readCharSequence(dstGatewayLength, charset).toString();
			final int dataLength = inByteBuf.readInt();
			checkLength(dataLength);
			// wait until the whole payload has arrived before allocating it
			ByteBuf dataBuf = inByteBuf.readSlice(dataLength);
			byte[] data = new byte[dataLength];
			// Copying into a fresh array leaves the DataMessage independent of the inbound buffer.
			dataBuf.readBytes(data);
			DataMessage msg = new DataMessage(srcGateway,dstGateway,data);
			out.add(msg);
		}else{
			LOGGER.error("SOMETHING IS WRONG IN THE PROTOCOL IMPLEMENTATION, gatewayName: {}", gatewayName);
			ctx.close();
			// The connection is closed before throwing, since the remaining bytes can no longer be
			// framed.
			throw new CorruptedFrameException("unknown message type: " + messageType);
		}
	}

	private static void checkLength(int length) {
		// For example -1 or 16777216 both raise CorruptedFrameException, while 0 passes and yields
		// an empty field.
		if (length < 0) {
			throw new CorruptedFrameException("negative length field: " + length);
		}
		if (length > MAX_FIELD_LENGTH) {
			throw new CorruptedFrameException("length field over " + MAX_FIELD_LENGTH + ": " + length);
		}
	}
}
