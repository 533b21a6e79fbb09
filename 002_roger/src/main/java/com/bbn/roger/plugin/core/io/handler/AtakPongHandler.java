/*
 * Inspects each inbound Netty buffer as text. When the text carries a uid attribute ending in
 * -ping, the handler answers on the same channel with a fixed XML event and drops the buffer.
 * Anything else, including a message that fails conversion, goes unchanged to the next handler.
 * The buffer's reader index is never moved, so a forwarded message arrives intact.
 */
package com.bbn.roger.plugin.core.io.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives messages and determines if they are ATAK ping messages.  If they are, then we RESPOND
 * with a "pong". If they're not ping messages, we pass along the message to the next handler in
 * the chain.
 */
public class AtakPongHandler extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(AtakPongHandler.class);
  private static final String UID = "takPong";
  private static final String PATTERN_STR = ".*uid=\".*-ping\".*";
  /**
   * DOTALL lets .* span newlines, so a multi-line XML document can still match. matches() requires
   * the whole text to fit the pattern, and the outer .* allow any content around the uid. For
   * example, <event uid="abc-ping"> matches.
   */
  private static final Pattern PATTERN = Pattern.compile(PATTERN_STR, Pattern.DOTALL);

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

    try {

      ByteBuf byteBuf = (ByteBuf) msg;
      byte[] payload = new byte[byteBuf.readableBytes()];
      int readerIndex = byteBuf.readerIndex();
      // Absolute getBytes copies the readable bytes without advancing the reader index, which
      // keeps the buffer whole for fireChannelRead.
      byteBuf.getBytes(readerIndex, payload);
      // Decodes with the platform default charset.
      String messageAsString = new String(payload);

      if (isApplicableTo(messageAsString)) {
        LOGGER.debug("Message '{}' is a ping");
        sendPong(ctx);
        // The ping is consumed here and never forwarded, so this handler releases its buffer.
        byteBuf.release();
      } else {
        LOGGER.debug("We're keeping the message, because it's NOT a ping");
        ctx.fireChannelRead(msg);
      }
    } catch (Exception e) {
      LOGGER.error("The inbound payload was not a string: {}", e.getLocalizedMessage(), e);
      // On any failure, for example when msg is not a ByteBuf, the original object is still
      // forwarded.
      ctx.fireChannelRead(msg);
    }
  }

  private boolean isApplicableTo(String message) {
    Matcher matcher = PATTERN.matcher(message);
    return matcher.matches();
  }

  private void sendPong(ChannelHandlerContext ctx) {
    LOGGER.debug("Send pong...");

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    TimeZone timeZone = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(timeZone);
    Date date = new Date(System.currentTimeMillis());
    // The stale time is now plus 20000 ms (20 seconds). All three timestamps are formatted in GMT
    // with a literal Z.
    Date staleDate = new Date(System.currentTimeMillis() + 20000);
    String pongEvent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<event version=\"2.0\" uid=\"" + UID + "\" type=\"t-x-c-t-r\" how=\"h-g-i-g-o\" time=\""
        + dateFormat.format(date) + "\""
        + " start=\"" + dateFormat.format(date) + "\" stale=\"" + dateFormat.format(staleDate) + "\">"
        + " <point ce=\"9999999\" le=\"9999999\" hae=\"0\" lat=\"0\" lon=\"0\"/></event>";

    ctx.writeAndFlush(pongEvent.getBytes());
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught an exception. ", cause);
    // Any exception that reaches this handler closes the channel.
    ctx.close();
  }

}
