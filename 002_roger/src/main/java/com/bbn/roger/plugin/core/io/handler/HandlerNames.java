package com.bbn.roger.plugin.core.io.handler;

/**
 * This is an enum used to store the names of the custom handlers associated with the
 * Netty plugin client and server instances.  The toString method returns the handler
 * name used in the pipeline.
 */
public enum HandlerNames {

  /**
   * These strings are the pipeline keys. HttpClientHandler finds its SslHandler by TLS_HANDLER's
   * name, so renaming one breaks lookups by that name.
   */
  TLS_HANDLER("TLSHandler"), // this is the inbound "handler" for offloading TLS inbound to Roger
  TLS_SERVER_HANDLER("TlsServerHandler"),
  INBOUND_LOGGING("InboundLoggerHandler"),
  TCP_CLIENT_HANDLER("TcpClientHandler"),
  TCP_SERVER_HANDLER("TcpServerHandler"),
  TLS_CLIENT_OUTBOUND_HANDLER("TlsClientOutboundHandler"), // this is the outbound "handler" for sending outbound TLS
  FRAME_DECODER("decoder"),
  FRAME_ENCODER("encoder"),
  HTTP_AGGREGATOR("HttpObjectAggregator"),
  HTTP_SERVER_CODEC("HttpServerCodec"),
  HTTP_CLIENT_CODEC("HttpClientCodec"),
  HTTP_CLIENT_HANDLER("HttpClientHandler"),
  HTTP_SERVER_HANDLER("HttpServerHandler"),
  HTTP_CHUNKED_WRITE_HANDLER("HttpChunkedWriteHandler"),
  READ_TIMEOUT_HANDLER("WriteTimeoutHandler"),
  HTTP_DISRUPTION_DETECTOR("HttpDisruptionDetectionHandler"),
  ATAK_PONG("atakPong");

  private String name;

  HandlerNames(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
      // Returns the pipeline name, not the constant name; use this when adding or getting
      // handlers.
      return name;
  }
}
