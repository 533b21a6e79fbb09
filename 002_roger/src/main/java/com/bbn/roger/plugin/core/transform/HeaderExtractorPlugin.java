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
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin grabs 'HEADER' prefixed json content and sticks it in HTTP headers
 */
@Plugin(
    description = "This plugin grabs 'HEADER' prefixed json content and sticks it in HTTP headers",
    dependencies = {"jackson-core-2.9.4.jar"})
public class HeaderExtractorPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(HeaderExtractorPlugin.class);


  public static final String PREFIX_ATTR_NAME = "prefix";
  public static final String REPLACE_ATTR_NAME = "replaceString";

  public static final String RUN_ON_ZERO_LEN = "runOnZeroLengthPayload";

  private static final Set<AttributeDescription> EMPTY_SET;
  private static final Set<AttributeDescription> CONFIGURATION_ATTR;
  static {
    // TODO add configuration options for the selector prefix and the content type header name
    CONFIGURATION_ATTR = new HashSet<>();
    // Only the prefix is offered as configuration. It is optional, and when it is absent the field
    // default "HEADER" stays.
    CONFIGURATION_ATTR.add(new AttributeDescription(PREFIX_ATTR_NAME,
        "String prefix to look for. 'HEADER' used by default", false, String.class, false));

    EMPTY_SET = new HashSet<>();
  }

  // TODO these can't be final anymore?
  private String prefix = "HEADER";   // TODO defaults make less sense if this is required config


  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

    // Without this key the current prefix is kept. A value that is given must be a String, or the
    // cast throws.
    if (configurationOptions.containsKey(PREFIX_ATTR_NAME)) {
      prefix = (String) configurationOptions.get(PREFIX_ATTR_NAME);
    }
  }


  @Override
  public void initialize() throws RogerInstantiationException {
    // TODO can probably get rid of this overridden method
  }


  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    /*
     * TODO
     * There could be some other things we might want to plugin.isApplicableTo() to check which
     * plugins should actually handle this message.
     *
     * For example:
     *   - are all required Metadata attributes present in the message?
     *   - is this plugin supposed to handle this particular content type of message?
     */
    LOGGER.info("Payload type: {}", message.getPayload().getClass());

    // TODO now with the optional config attribute, we can specify the prefix so we don't run on all JSON!
    return  (message.getPayload() instanceof JsonPayload ||
        message.getPayload() instanceof StringPayload);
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
    return new PluginGoal[]{PluginGoal.TRANSFORM_PAYLOAD};
  }


  // String payloads are parsed into a JsonPayload first, because stripHeadersFromJsonPayload casts
  // the payload to JsonPayload.
  public void handleMessage(Message message) throws AbstractPluginException {

    Payload<?> payload = message.getPayload();

    if (payload instanceof StringPayload) {
      String payloadContent = (String) payload.getContent();

      try {
        // note value of new object should be same as payload but as a JsonPayload type
        JsonPayload jsonPayload = new JsonPayload(payloadContent);
        message.setPayload(jsonPayload);
      } catch (IOException e) {
        LOGGER.error("error creating json payload: {}", e);
        return;
      }
    }
    try {
      stripHeadersFromJsonPayload(message);
    } catch (IOException e) {
      LOGGER.error("error updating json payload: {}", e);
    }
  }

  // Moves every top-level field whose name starts with the prefix out of the JSON body and into
  // message metadata, and records the header name in "http_headers". With prefix "HEADER",
  // {"HEADERCookie":"v","a":1} is left as {"a":1}, metadata Cookie is set to "v", and "Cookie" is
  // appended to the list.
  private void stripHeadersFromJsonPayload(Message message) throws IOException {
    JsonPayload payload = (JsonPayload) message.getPayload();
    JsonNode jsonNode = payload.getContent();

    // When present, this metadata must be a String[]. Names already listed are kept and new ones
    // are appended after them.
    String[] httpHeaders = (String[])message.getMetadata("http_headers");
    if (httpHeaders == null) {
      httpHeaders = new String[0];
    }
    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before anything
    // is added.
    List<String> headersList = new ArrayList<>(Arrays.asList(httpHeaders));

    // prefixed fields are removed from the json and moved into the message metadata
    Iterator<Map.Entry<String, JsonNode>> jsonFields = jsonNode.fields();
    while (jsonFields.hasNext()) {
      Map.Entry<String, JsonNode> jsonField = jsonFields.next();
      String fieldName = jsonField.getKey();
      if (fieldName.startsWith(prefix)) {
        // Removing through the iterator drops the field while looping over it. The field leaves
        // the JSON even if its value is rejected below.
        jsonFields.remove();
        String headerName = fieldName.substring(prefix.length());
        JsonNode val = jsonField.getValue();
        // Object and array values are not moved into metadata, but their fields were already
        // removed from the JSON above.
        if (val.isValueNode()) {
          headersList.add(headerName);
          if (val.isNumber()) {
            // Only double nodes take this branch. Other non-integral numbers fall through to the
            // error log.
            if (val.isDouble()) {
              message.setMetadataValue(headerName, val.asDouble());
            } else if (val.isIntegralNumber()) {
              if (val.canConvertToInt()) {
                message.setMetadataValue(headerName, val.asInt());
              } else if (val.canConvertToLong()) {
                message.setMetadataValue(headerName, val.asLong());
              } else {
                message.setMetadataValue(headerName, val.bigIntegerValue());
              }
            } else {
              LOGGER.error("Unsupported numeric type for field ({}): {}", headerName, val.getNodeType());
            }
          } else if (val.isBoolean()) {
            message.setMetadataValue(headerName, val.asBoolean());
          } else if (val.isTextual()) {
            message.setMetadataValue(headerName, val.asText());
          }
        } else {
          LOGGER.error("Found header field ({}) with unexpected json type: {}", headerName, val.getNodeType());
        }
      }
    }

    message.setMetadataValue("http_headers", headersList.toArray(new String[headersList.size()]));
    // The payload is rebuilt from the edited node's text so that it carries the stripped JSON.
    message.setPayload(new JsonPayload(jsonNode.toString()));
    LOGGER.info("Message: {}", message);
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map= new HashMap<>();
    // asserts that JsonPayload will be returned
    map.put(StringPayload.class, JsonPayload.class);
    return map;
  }

  // Runs the plugin on a sample string, so "HEADERCookie" is stripped and logged as the header
  // "Cookie".
  public static void main(String[] args) throws AbstractPluginException {

    HeaderExtractorPlugin testPlugin = new HeaderExtractorPlugin();

    Message message = new Message(new StringPayload("{\n" +
        "  \"aircraftType\": \"Test Aircraft 1\",\n" +
        "  \"targetType\": \"SAM Site\",\n" +
        "  \"HEADERCookie\": \"cookie-value-here\"\n" +
        "}"));

    testPlugin.handleMessage(message);
  }

}
