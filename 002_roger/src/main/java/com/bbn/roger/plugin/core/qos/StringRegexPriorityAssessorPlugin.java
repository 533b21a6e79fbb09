/*
 * Sets a message's priority by testing its string content against one configured regular
 * expression. configure reads the match priority, the optional non-match priority, the pattern and
 * the dot-all flag, and compiles the pattern once. handleMessage reuses that compiled pattern for
 * each message, so configure must run before any message is handled. isApplicableTo accepts only
 * messages whose payload is a StringPayload, which is what lets handleMessage cast the payload. A
 * message that does not match keeps its priority unless a non-match priority was configured.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Morgan",
    description = "A plug-in that adds priority to messages with StringPayloads that match a pattern, and optionally, adds another priority to messages with StringPayloads that do not match the pattern.")
public class StringRegexPriorityAssessorPlugin implements BasePlugin {

  public static final String PRIORITY_MATCH = "match priority";

  public static final String PRIORITY_OTHER = "other priority";

  public static final String PATTERN_ATTR = "pattern";

  public static final String USE_DOT_ALL_ATTR = "use dot all";

  private Pattern pattern;

  private int matchPriority;

  /**
   * Boxed so that null can mean no non-match priority was configured; in that case handleMessage
   * leaves non-matching messages as they are.
   */
  private Integer otherPriority;

  /**
   * Stays false unless the configuration supplies the flag.
   */
  private boolean useDotAll = false;

  private static final Logger LOGGER = LoggerFactory.getLogger(StringRegexPriorityAssessorPlugin.class);

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

  static {
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription(PRIORITY_MATCH, "Priority to put on messages that " +
            "match the configurable pattern. Higher priority means more important", true, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(PRIORITY_OTHER, "Priority to put on messages that do not match " +
            "the pattern. Higher priority means more important. If not set, this plugin will not " +
            "put a priority on messages that do not match the pattern",
            false, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PATTERN_ATTR, "Regex pattern to use " +
        "to match messages", true, String.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(USE_DOT_ALL_ATTR, "True " +
        "if the pattern should interpret '.' to include new line characters. Default is false.", false, Boolean.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    matchPriority = (Integer)configurationOptions.get(PRIORITY_MATCH);
    String regex = (String)configurationOptions.get(PATTERN_ATTR);
    // The optional keys are read only when present, so an absent key leaves otherPriority null and
    // useDotAll false.
    if (configurationOptions.containsKey(PRIORITY_OTHER)) {
      otherPriority = (Integer)configurationOptions.get(PRIORITY_OTHER);
    }
    if (configurationOptions.containsKey(USE_DOT_ALL_ATTR)) {
      useDotAll = (Boolean)configurationOptions.get(USE_DOT_ALL_ATTR);
    }
    // With DOTALL, '.' also matches line terminators, so pattern "a.b" matches "a\nb" only when
    // the flag is set.
    if (useDotAll) {
      pattern = Pattern.compile(regex, Pattern.DOTALL);
    } else {
      pattern = Pattern.compile(regex);
    }
    LOGGER.trace("Configured with match priority={}, other priority={}, and pattern={}",
        matchPriority, otherPriority, pattern);

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return RUNTIME_OUTPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_INPUT_ATTRIBUTES;
  }

  @Override
  public void initialize() {
  }

  @Override
  public boolean isApplicableTo(Message msg) {
    // Uses isAssignableFrom, so payloads of any StringPayload subclass are accepted too.
    return StringPayload.class.isAssignableFrom(msg.getPayload().getClass());
  }

  @Override
  public void handleMessage(Message msg) {
    String content = ((StringPayload)msg.getPayload()).getContent();
    Matcher matcher = pattern.matcher(content);
    // matches() requires the whole content to match, not just part of it: pattern "err.*" matches
    // "error 5" but not "an error".
    if (matcher.matches()) {
      msg.setPriority(matchPriority);
      LOGGER.debug("Matched message with content {}\n" +
              "\tSet priority to {}",
          content, matchPriority);
    } else if (otherPriority != null) {
      msg.setPriority(otherPriority);
      LOGGER.debug("No match for message with content {}\n" +
              "\tSet priority to {}", content, otherPriority);
    } else {
      LOGGER.debug("Ignoring message with content {} that does " +
          "not match.", content);
    }
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.ACCESS_PRIORITY};
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Declares that the plugin takes and produces StringPayload; a new map is built on each call.
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(StringPayload.class, StringPayload.class);
    return map;
  }
}
