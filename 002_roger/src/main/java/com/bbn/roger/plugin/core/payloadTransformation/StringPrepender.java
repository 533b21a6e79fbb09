/*
 * Prepends a configured prefix to the content of a message's StringPayload, changing that payload
 * object in place instead of replacing it. configure reads the prefix from the prependString
 * option, which the configuration attributes declare as a String. handleMessage then puts it
 * before the current content. isApplicableTo limits the plugin to string payloads, and the payload
 * map keeps the payload type unchanged.
 */
package com.bbn.roger.plugin.core.payloadTransformation;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.config.AttributeSetBuilder;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A plugin that prepends a configurable string the a message with a {@link StringPayload}.
 */
@Plugin(
    author = "ROGER developers",
    description = "A plug-in that prepends a configurable string the a message with a StringPayload",
    version = "1.0"
)
public class StringPrepender implements BasePlugin {

  private static final String PREPEND_STR_KEY = "prependString";

  /**
   * Shared, mutable sets returned directly, so every instance reports the same objects.
   */
  private static final Set<AttributeDescription> REQUIRED_MSG_ATTRS;
  private static final Set<AttributeDescription> GENERATED_MSG_ATTRS;
  private static final Set<AttributeDescription> CONFIG_OPTIONS;
  private static final PluginGoal[] GOALS;

  static {
    REQUIRED_MSG_ATTRS = new HashSet<>();
    GENERATED_MSG_ATTRS = new HashSet<>();

    // Declares the single prependString option, with String as its type, under the same key that
    // configure reads.
    CONFIG_OPTIONS = AttributeSetBuilder.newSet()
        .add(new AttributeDescription(PREPEND_STR_KEY, "The string to prepend to the message",
            true, String.class))
        .build();

    GOALS = new PluginGoal[] {
        PluginGoal.TRANSFORM_PAYLOAD
    };
  }

  /**
   * Null until configure sets it. String concatenation turns a null prefix into the text "null",
   * so content "abc" becomes "nullabc".
   */
  private String prependString = null;

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // instanceof also accepts subclasses of StringPayload, unlike the exact class-name test in the
    // two converter plugins.
    return message.getPayload() instanceof StringPayload;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MSG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_MSG_ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Declares that the payload type stays StringPayload.
    return PayloadMapUtils.identity(StringPayload.class);
  }

  @Override
  public PluginGoal[] getGoals() {
    return GOALS;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // A missing key leaves the prefix null; a value that is not a String throws ClassCastException
    // here.
    this.prependString = (String) configurationOptions.get(PREPEND_STR_KEY);
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_OPTIONS;
  }

  /**
   * With prefix "ID:" and content "42", the content becomes "ID:42". Because the payload is
   * changed in place, no setPayload call is needed.
   */
  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    ((StringPayload)message.getPayload()).setContent(
        prependString + (((StringPayload)message.getPayload()).getContent()));
  }
}
