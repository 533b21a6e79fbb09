/*
 * Integer tags, written first in a frame, naming the message kind.
 */
package com.bbn.roger.gateway_chaining.protocol;

public class MessageType {

  public static final int SERVICE_DISCOVERY_MESSAGE = 1;

  public static final int DATA_MESSAGE = 2;
}
