/*
 * Rewrites a message's HTTP request URI by filling its `{name}` placeholders with values taken
 * from prefixed JSON payload fields, and removes those fields from the payload. handleMessage
 * finds the placeholders with findParameters and turns a string payload into a JsonPayload when
 * needed. extractParametersFromJsonPayload then walks the JSON tree through extractFromNode, which
 * writes each match into the URI metadata and strikes it from one shared list of unfilled
 * placeholders. The prefix is set in configure, so a custom prefix applies only to messages
 * handled after configure has run.
 */
package com.bbn.roger.plugin.core.transform;

import static com.bbn.roger.message.HttpRequestMetadata.HTTP_REQUEST_URI;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin extracts 'PATHPARAM-' prefixed json content and sticks it in HTTP request uri
 */
@Plugin(description = "This plugin extracts 'PATHPARAM-' prefixed json content and sticks it in HTTP request uri",
    dependencies = {})
public class PathParameterPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(PathParameterPlugin.class);
  public static final String PREFIX_ATTR_NAME = "prefix";
  private static final Set<AttributeDescription> EMPTY_SET = new HashSet<>();
  private static final Set<AttributeDescription> CONFIGURATION_ATTR = new HashSet<>();

  // Matches a brace pair with at least one non-brace character inside. The whole match, braces
  // included, is what gets stored, so "/users/{id}/items/{itemId}" yields "{id}" and "{itemId}".
  public static final String PATH_PARAM_REGEX = "\\{([^}]+)}";

  static {
    CONFIGURATION_ATTR.add(new AttributeDescription(
        PREFIX_ATTR_NAME,
        "String prefix to look for. 'PATHPARAM-' used by default",
        false, // optional
        String.class,
        false
    ));
  }

  // Used when configure gets no prefix option. A field name with every occurrence of this text
  // removed becomes the placeholder name.
  private String prefix = "PATHPARAM-";


  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // The prefix is replaced only when the key is present. The value is cast to String, so a
    // non-String option throws ClassCastException.
    if (configurationOptions.containsKey(PREFIX_ATTR_NAME)) {
      prefix = (String) configurationOptions.get(PREFIX_ATTR_NAME);
    }
  }

  public void initialize() throws RogerInstantiationException {
    /* nothing to do */
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Accepts only messages that carry request URI metadata and a JSON or plain string payload,
    // the two payload types handleMessage can process.
    if (!message.containsMetadata(HTTP_REQUEST_URI.toString())) {
      LOGGER.info("This message doesn't have metadata for {}. Metadata: {}", HTTP_REQUEST_URI,
          message.printMetadata());
      return false;
    }
    LOGGER.info("Payload type: {}", message.getPayload().getClass());
    return (message.getPayload() instanceof JsonPayload)
        || (message.getPayload() instanceof StringPayload);
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTR;
  }

  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return EMPTY_SET;
  }

  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.TRANSFORM_PAYLOAD};
  }

  public void handleMessage(Message message)
      throws AbstractPluginException {
    String requestUri = (String) message.getMetadata(HTTP_REQUEST_URI.toString());
    List<String> parameters = findParameters(requestUri);
    // Returning here leaves both the payload type and the URI untouched when the URI has no
    // placeholders.
    if (parameters.isEmpty()) {
      LOGGER.info("No path parameters in {}. Nothing to replace!", requestUri);
      return;
    }

    Payload<?> payload = message.getPayload();
    // A string payload must be parsed as JSON before the walk. If parsing fails, the error is
    // logged and the message keeps its original string payload and URI.
    if (payload instanceof StringPayload) {
      String payloadContent = (String) payload.getContent();
      try {
        JsonPayload jsonPayload = new JsonPayload(payloadContent);
        message.setPayload(jsonPayload);
      } catch (IOException e) {
        LOGGER.error("error creating json payload: {}", e);
        return;
      }
    }

    try {
      extractParametersFromJsonPayload(parameters, message);
    } catch (IOException e) {
      LOGGER.error("error updating json payload: {}", e);
    }

  }

  private List<String> findParameters(String requestUri) {
    Pattern ptrn = Pattern.compile(PATH_PARAM_REGEX);
    Matcher m = ptrn.matcher(requestUri);
    List<String> parameters = new ArrayList<>();
    while (m.find()) {
      parameters.add(m.group());
    }
    LOGGER.debug("Path parameters: {}", parameters);
    return parameters;
  }

  // Recursive walk that shares one list of unfilled placeholders across all calls and stops as
  // soon as the list is empty. It rereads the URI from metadata on each call, so substitutions
  // made at a shallower level carry forward. Fields at this level are handled first, then each
  // object-valued child is visited in order.
  private void extractFromNode(JsonNode jsonNode, Message message, List<String> remainingParameters) {
    if (remainingParameters.isEmpty()) {
      return;
    }

    String requestUri = (String) message.getMetadata(HTTP_REQUEST_URI.toString());
    Iterator<Map.Entry<String, JsonNode>> jsonFields = jsonNode.fields();
    List<JsonNode> objectChildNodes = new ArrayList<>();
    while (jsonFields.hasNext()) {
      Map.Entry<String, JsonNode> jsonField = jsonFields.next();
      String fieldName = jsonField.getKey();
      if (fieldName.startsWith(prefix)) {

        // replace this param in uri and remove from json
        String paramFromField = '{' + fieldName.replace(prefix, "") + '}';
        remainingParameters.remove(paramFromField);

        // remove from message payload
        jsonFields.remove();

        JsonNode val = jsonField.getValue();
        // Text values are inserted unquoted through asText, and numbers and booleans through
        // toString. So 42 turns "/users/{id}" into "/users/42", and "abc" turns it into
        // "/users/abc" rather than a quoted form. Arrays and objects are only logged and replace
        // nothing, though their field has already been removed.
        if (val.isValueNode()) {
          if (val.isTextual()) {
            requestUri = requestUri.replace(paramFromField, val.asText());
          } else {
            requestUri = requestUri.replace(paramFromField, val.toString());
          }
          message.setMetadataValue(HTTP_REQUEST_URI.toString(), requestUri);
        } else {
          LOGGER.error("Found parameter field ({}) with unexpected json type: {}", paramFromField,
              val.getNodeType());
        }

      }

      if (jsonField.getValue().isObject()) {
        objectChildNodes.add(jsonField.getValue());
      }

    }
    LOGGER.debug("Message: {}", message);
    for (JsonNode node : objectChildNodes) {
      extractFromNode(node, message, remainingParameters);
    }

  }

  private void extractParametersFromJsonPayload(List<String> parameters, Message message)
      throws IOException {
    JsonPayload payload = (JsonPayload) message.getPayload();
    JsonNode jsonNode = payload.getContent();
    extractFromNode(jsonNode, message, parameters);
    // Anything left in the list had no matching field and stays as literal placeholder text in the
    // URI.
    if (!parameters.isEmpty()) {
      LOGGER.warn("Did not find values for parameters: {}, in payload: {}", parameters,
          payload.getContent().toPrettyString());
    }

    // Serialises the edited tree and parses it into a new JsonPayload. An IOException here
    // propagates to handleMessage, which logs it.
    message.setPayload(new JsonPayload(jsonNode.toString()));

    LOGGER.info("Message: {}", message);
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Declares the string-to-JSON payload conversion that handleMessage performs.
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(StringPayload.class, JsonPayload.class);
    return map;
  }
}
