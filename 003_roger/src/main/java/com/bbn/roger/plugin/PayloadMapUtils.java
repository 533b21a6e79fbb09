/*
 * Static helpers that build maps in the input-type to output-type form returned by
 * MessageProcessingPlugin.getPayloadMap.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.message.Payload;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PayloadMapUtils {

  /**
   * Maps the base Payload type to itself; singletonMap makes this shared map unmodifiable, unlike
   * the maps the helpers return.
   */
  public static final Map<Class<? extends Payload>, Class<? extends Payload>> ANY_ANY =
      Collections.singletonMap(Payload.class, Payload.class);

  private PayloadMapUtils() {
    // static functions
  }

  public static Map<Class<? extends Payload>, Class<? extends Payload>> identity(
      final Class<? extends Payload> payloadType) {
    // For example, identity(T) is oneToOne(T, T), a one-entry map from T to T.
    return oneToOne(payloadType, payloadType);
  }

  public static Map<Class<? extends Payload>, Class<? extends Payload>> oneToOne(
      Class<? extends Payload> payloadTypeIn,
      Class<? extends Payload> payloadTypeOut) {
    // Each call returns a fresh, mutable HashMap, so a caller may add further entries to it.
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(payloadTypeIn, payloadTypeOut);
    return map;
  }
}
