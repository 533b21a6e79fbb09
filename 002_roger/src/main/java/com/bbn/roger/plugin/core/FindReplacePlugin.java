/*
 * Replaces every literal occurrence of a configured string in a message payload and writes the
 * result back as UTF-8 bytes. configure must supply both the find and the replace strings, and it
 * may allow zero-length payloads. isApplicableTo then screens messages by payload length and type
 * before handleMessage decodes, replaces and re-encodes. Whatever payload type arrives,
 * handleMessage leaves a ByteArrayPayload on the message, which matches the payload map's
 * StringPayload-to-ByteArrayPayload entry.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    description =
        "This plug-in searches for strings in the message's payload, and replaces"
            + " them with the 'replaceString'. 'findString' (String) string to find; "
            + "'replaceString' (String) string to replace found string with; "
            + "'runOnZeroLengthPayload' (boolean) should this plugin operate on messages "
            + "with a zero-length payload. default=false")
public class FindReplacePlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(FindReplacePlugin.class);
  public static final String FIND_ATTR_NAME = "findString";
  public static final String REPLACE_ATTR_NAME = "replaceString";
  public static final String RUN_ON_ZERO_LEN = "runOnZeroLengthPayload";

  /**
   * Shared empty set, returned both as the required and as the generated message attributes.
   */
  private static final Set<AttributeDescription> EMPTY_SET = new HashSet<>();
  private static final Set<AttributeDescription> CONFIGURATION_ATTR = new HashSet<>();

  static {
    CONFIGURATION_ATTR.add(
        new AttributeDescription(
            "findString", "String to find in payload of message", true, String.class, false));
    CONFIGURATION_ATTR.add(
        new AttributeDescription(
            "replaceString", "String to replace found String with", true, String.class, false));
    CONFIGURATION_ATTR.add(
        new AttributeDescription(
            "runOnZeroLengthPayload",
            "Should this plugin run on zero length payloads. Default=false",
            false,
            boolean.class,
            false));
  }

  private String find;
  private String replace;
  /**
   * False unless configured, so zero-length payloads are skipped by default.
   */
  private boolean runOnZeroLen = false;

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // Only the presence of both keys is checked. A map lacking either key fails at once, and the
    // exception names no attributes.
    if (!(configurationOptions.containsKey(FIND_ATTR_NAME)
        && configurationOptions.containsKey(REPLACE_ATTR_NAME))) {
      throw new InsufficientConfigurationException(
          "findString and replaceString are required.", new String[] {});
    }

    find = (String) configurationOptions.get(FIND_ATTR_NAME);
    replace = (String) configurationOptions.get(REPLACE_ATTR_NAME);

    if (configurationOptions.containsKey(RUN_ON_ZERO_LEN)) {
      // Unboxing cast: the configured value must be a Boolean, and any other type raises
      // ClassCastException out of configure.
      runOnZeroLen = (boolean) configurationOptions.get(RUN_ON_ZERO_LEN);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {}

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    if (!this.runOnZeroLen) {
      // Length is checked on the raw bytes before the type test, so when runOnZeroLen is false an
      // empty payload is rejected whatever its type.
      if (message.getPayload().getBytes().length == 0) {
        return false;
      }
    }
    // ByteArrayPayload and StringPayload messages are handled, whatever the zero-length setting.
    return message.getPayload() instanceof ByteArrayPayload
        || message.getPayload() instanceof StringPayload;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTR;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    String payloadAsString;

    // Make string from payload
    try {
      // Decodes as UTF-8. The platform default charset is used only if the JVM reports no charset
      // named "UTF8".
      payloadAsString = new String(message.getPayload().getBytes(), "UTF8");
    } catch (UnsupportedEncodingException e1) {
      LOGGER.warn("UTF8 is unsupported, trying system default encoding");
      payloadAsString = new String(message.getPayload().getBytes());
    }

    // Check to see if string contains the String we're trying to find
    LOGGER.debug(payloadAsString);
    // contains does a literal check, and replace also treats findString and replaceString as
    // literal text, so $ and \ have no special meaning.
    if (payloadAsString.contains(find)) {
      // The contains check only decides whether to log, and the full decoded payload is also
      // logged at debug level. The replacement below runs either way, and String.replace returns
      // an equal string when nothing matches.
      LOGGER.debug("Found {}, replacing {} with {}", find, find, replace);
    }

    // Replace the given String
    String newPayload = payloadAsString.replace(this.find, this.replace);

    // And make the bytes
    try {
      // newPayload has every non-overlapping match replaced from left to right, e.g. "a-b-a" with
      // find "a" and replace "xy" becomes "xy-b-xy"; an empty find string inserts the replacement
      // at every position, so "ab" becomes "xyaxybxy". A new ByteArrayPayload is installed even
      // when nothing changed.
      message.setPayload(new ByteArrayPayload(newPayload.getBytes("UTF8")));
    } catch (UnsupportedEncodingException e) {
      LOGGER.warn("UTF8 is unsupported, trying system default encoding");
      message.setPayload(new ByteArrayPayload(newPayload.getBytes()));
    }
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Declares that StringPayload input comes out as ByteArrayPayload; ByteArrayPayload input has
    // no entry.
    map.put(StringPayload.class, ByteArrayPayload.class);
    return map;
  }
}
