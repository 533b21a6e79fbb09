package com.bbn.roger.plugin.core.transform;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.JsonPayload;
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
import com.jayway.jsonpath.JsonPath;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a plugin that takes a specified value from Json within a message and puts in it in a specified metadata field
 */
@Plugin(
    description = "Takes value from a JSON Path and sticks it in a message metadata. ",
    dependencies = {"json-path-2.7.0.jar"})
public class JsonPathToMetadataPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(PathParameterPlugin.class);

  public static final String JSON_PATH_ATTR = "json path";
  public static final String METADATA_KEY_ATTR = "metadata key";
  public static final String STRIP_PREFIX_ATTR = "strip prefix";
  private static final Set<AttributeDescription> CONFIGURATION_ATTR = new HashSet<>();
  static {
    CONFIGURATION_ATTR.add(new AttributeDescription(JSON_PATH_ATTR,
        "JSONPath is a query language for JSON, similar to XPath for XML", true, String.class, false));
    CONFIGURATION_ATTR.add(new AttributeDescription(METADATA_KEY_ATTR,
        "metadata key to put the JSON value (at the specified path) in", true, String.class, false));
    CONFIGURATION_ATTR.add(new AttributeDescription(STRIP_PREFIX_ATTR,
        "prefix to strip off the resulting JSON value before putting it in the metadata", false, String.class, false));
  }

  private String jsonPath;
  private String metadataKey;
  private String stripPrefix = "";    // empty by default

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

    // Both values are required. A missing key is a configuration error.
    jsonPath = (String) configurationOptions.get(JSON_PATH_ATTR);
    metadataKey = (String) configurationOptions.get(METADATA_KEY_ATTR);
    if (jsonPath == null || metadataKey == null) {
      throw new InsufficientConfigurationException(
          "Both '" + JSON_PATH_ATTR + "' and '" + METADATA_KEY_ATTR + "' must be configured");
    }
    if (configurationOptions.containsKey(STRIP_PREFIX_ATTR)) {
      // The default is empty, and every string starts with "", so without this option the value
      // passes through unchanged.
      stripPrefix = (String) configurationOptions.get(STRIP_PREFIX_ATTR);
    }
  }

  // Reads the configured JSONPath from the payload and stores the result under the configured
  // metadata key, after removing stripPrefix when the value starts with it. With stripPrefix
  // "Bearer ", the value "Bearer abc" is stored as "abc".
  @Override
  public void handleMessage(Message message) throws AbstractPluginException {

    // TODO need to handle when a path is not resolved - we shouldnt add a metadata field for that.
    Payload<?> payload = message.getPayload();
    String json;
    if (payload instanceof StringPayload) {
      json = (String) payload.getContent();
    } else {      // if it's not a string, we know it is JsonPayload
      // isApplicableTo accepts only these two payload types, so anything that is not a
      // StringPayload is cast to JsonPayload. Its node is turned back into text for
      // JsonPath.parse.
      JsonPayload jsPayload = (JsonPayload)payload;
      json = jsPayload.getContent().toPrettyString();
    }
    // The result is assigned to a String, so the path must resolve to a JSON string value.
    // Numbers, objects or arrays fail the cast.
    String pathValue = JsonPath.parse(json).read(jsonPath);

    String updatedPathValue = pathValue;
    // Only a leading match is removed. A prefix found elsewhere in the value leaves it whole.
    if (pathValue.startsWith(stripPrefix)) {
      updatedPathValue =  pathValue.substring(stripPrefix.length());
    }

    LOGGER.info("json path value: {}, updated value: {}", pathValue, updatedPathValue);

    message.setMetadataValue(metadataKey, updatedPathValue);

  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    LOGGER.debug("Payload type: {}", message.getPayload().getClass());
    /*
     * TODO
     * There could be some other things we might want to plugin.isApplicableTo() to check which
     * plugins should actually handle this message.
     *
     * For example:
     *   - are all required Metadata attributes present in the message?
     *   - is this plugin supposed to handle this particular content type of message?
     */
    return message.getPayload() instanceof JsonPayload || message.getPayload() instanceof StringPayload;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return null;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return null;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    return null;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.ADD_METADATA};
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return null;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
  }
}
