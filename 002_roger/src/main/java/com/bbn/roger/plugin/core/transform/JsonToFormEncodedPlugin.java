package com.bbn.roger.plugin.core.transform;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;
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
import java.nio.charset.StandardCharsets;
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
 * This plugin transforms a JSON object into a String payload with "application/x-www-form-urlencoded" Content-type HTTP
 * header
 */
@Plugin(
    description = "This plugin transforms a simple json object (with only one layer of fields, not nested) to URL form encoded",
    dependencies = {"jackson-core-2.9.4.jar"})
public class JsonToFormEncodedPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(JsonToFormEncodedPlugin.class);

  public static final String FORM_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

  private static final Set<AttributeDescription> EMPTY_SET;
  private static final Set<AttributeDescription> CONFIGURATION_ATTR;

  static {
    // TODO add configuration options
    CONFIGURATION_ATTR = new HashSet<>();

    EMPTY_SET = new HashSet<>();
  }

  // Maps reserved characters to their percent codes. No replacement value contains any key, so
  // HashMap iteration order does not change the result.
  private static final Map<String, String> urlencodingMap;
  static {
    urlencodingMap = new HashMap<>();
    urlencodingMap.put("!", "%21");
    urlencodingMap.put("\"", "%22");
    urlencodingMap.put("#", "%23");
    urlencodingMap.put("$", "%24");
    urlencodingMap.put("&", "%26");
    urlencodingMap.put("'", "%27");
    urlencodingMap.put("(", "%28");
    urlencodingMap.put(")", "%29");
    urlencodingMap.put("*", "%2A");
    urlencodingMap.put(",", "%2C");
    urlencodingMap.put(":", "%3A");     // TODO not sure if actually necessary
    urlencodingMap.put(";", "%3B");     // TODO not sure if actually necessary
    urlencodingMap.put("<", "%3C");
    urlencodingMap.put("=", "%3D");
    urlencodingMap.put(">", "%3E");
    urlencodingMap.put("?", "%3F");     // TODO not sure if actually necessary
    urlencodingMap.put("@", "%40");     // TODO not sure if actually necessary
    urlencodingMap.put("[", "%5B");
    urlencodingMap.put("\\", "%5C");
    urlencodingMap.put("]", "%5D");
    urlencodingMap.put("^", "%5E");
    urlencodingMap.put("`", "%60");
    urlencodingMap.put("{", "%7B");
    urlencodingMap.put("|", "%7C");
    urlencodingMap.put("}", "%7D");
    // "%", "+" and space are handled separately in urlEncode
  }


  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

    // TODO take in configurations
  }


  @Override
  public void initialize() throws RogerInstantiationException {
    // TODO can probably get rid of this - not useful now
  }


  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {

    LOGGER.info("Payload type: {}", message.getPayload().getClass());

    return  (message.getPayload() instanceof JsonPayload
        || message.getPayload() instanceof StringPayload);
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


  // String payloads are parsed into a JsonPayload first, because convertJsontoFormEncoded casts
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
      convertJsontoFormEncoded(message);
      // now that content is converted to form encoded, let's set the content-type http header
      message.setMetadataValue(HttpRequestMetadata.HTTP_CONTENT_TYPE.toString(), FORM_ENCODED_CONTENT_TYPE);
      addHttpHeaderToHttpHeaders(HttpRequestMetadata.HTTP_CONTENT_TYPE.toString(), message);
    } catch (IOException e) {
      LOGGER.error("error converting json payload: {}", e);
    }
  }

  // Adds a name to "http_headers" at most once. A missing list is created holding just this name.
  private void addHttpHeaderToHttpHeaders(String header, Message message) {

    Object currentHeaders = message.getMetadata("http_headers");
    if (currentHeaders == null) {
      currentHeaders = new String[]{header};
      message.setMetadataValue("http_headers", currentHeaders);
      return;    // note we can return right here since we know the new header is not present
    } else {
      // avoid duplicates (might not have to. There oculd be two different jsonPayload plugins)
      // TODO I should make this a set.. and then convert to the string[]
      List<String> headers = Arrays.asList((String[])currentHeaders);
      if (headers.contains(header)) {
        return;   // TODO not tested
      } else {
        // Arrays.asList gives a fixed-size view, so a copy is needed before adding.
        List<String> headersList = new ArrayList<>(headers);
        headersList.add(header);
        message.setMetadataValue("http_headers", headersList.toArray(new String[headersList.size()]));

      }
    }
  }

  // Percent-encodes a key or text value for a form body. For example, "50% off+tax" becomes
  // "50%25+off%2Btax".
  private String urlEncode(String notEncoded) {

    // first encode % before converting + to %2B  TODO is this right- make sure % not encoded
    String encoded = notEncoded.replace("%", "%25");
    // "+" is encoded before spaces become "+", so the pluses that stand for spaces are not turned
    // into %2B.
    encoded = encoded.replace("+", "%2B");

    // change spaces to plus
    encoded = encoded.replace(" ", "+");

    // None of the keys is "%", "+", a letter or a digit, so this loop never alters the codes
    // written above.
    for (Map.Entry<String, String> encoding : urlencodingMap.entrySet()) {
      encoded = encoded.replace(encoding.getKey(), encoding.getValue());
    }
    encoded = encodeOutsidePrintableAscii(encoded);
    if (!notEncoded.equals(encoded)) {
      LOGGER.debug("Encoded {} as {}", notEncoded, encoded);
    }
    return encoded;
  }

  // Percent-encodes, as UTF-8 bytes, every character that is not printable ASCII.
  private static String encodeOutsidePrintableAscii(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      i += Character.charCount(cp);
      if (cp > 0x20 && cp < 0x7f) {
        sb.appendCodePoint(cp);
        continue;
      }
      for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
        sb.append('%').append(String.format("%02X", b & 0xff));
      }
    }
    return sb.toString();
  }

  // Flattens a one-level JSON object into key=value pairs joined by '&'. For example, {"name":"a
  // b","n":3,"ok":true} becomes "name=a+b&n=3&ok=true".
  private void convertJsontoFormEncoded(Message message) throws IOException {
    JsonPayload payload = (JsonPayload) message.getPayload();
    JsonNode jsonNode = payload.getContent();

    Iterator<Map.Entry<String, JsonNode>> jsonFields = jsonNode.fields();
    StringBuilder sbuilder = new StringBuilder();

    boolean firstField = true;
    while (jsonFields.hasNext()) {
      Map.Entry<String, JsonNode> jsonField = jsonFields.next();

      // The separator is written before every field except the first and removed again if the
      // field yields no pair, so a fully written body has no leading or trailing '&'.
      int mark = sbuilder.length();
      boolean wasFirst = firstField;
      if (!firstField) {
        sbuilder.append('&');
      } else {
        firstField = false;
      }

      // TODO not sure we want to do this but for now let's encode keys and string values for url
      String fieldName = urlEncode(jsonField.getKey());
      JsonNode val = jsonField.getValue();
      // Nested objects and arrays are only logged and produce no pair.
      if (val.isValueNode()) {
        if (val.isNumber()) {
          if (val.isDouble()) {
            sbuilder.append(fieldName).append('=').append(val.asDouble());
          } else if (val.isIntegralNumber()) {
            sbuilder.append(fieldName).append('=').append(val.bigIntegerValue());
          } else {
            LOGGER.error("Unsupported numeric type for field ({}): {}", fieldName, val.getNodeType());
          }
        } else if (val.isBoolean()) {
          sbuilder.append(fieldName).append('=').append(val.asBoolean());
        } else if (val.isTextual()) {
          // for text, need to encode the value in case there are reserved chars
          sbuilder.append(fieldName).append('=').append(urlEncode(val.asText()));
        }
      } else {
        // TODO this.. maybe use 'toString' here... but would need to url encode it and keep all the squiggly brackets and still nest and stuff
        LOGGER.error("This plugin can't handle nested Json. Field ({}) "
            + "has unexpected json type: {}", fieldName, val.getNodeType());

      }
      if (sbuilder.length() == (wasFirst ? mark : mark + 1)) {
        sbuilder.setLength(mark);
        firstField = wasFirst;
      }
    }

    // The output is a StringPayload, so later plugins see form text rather than JSON.
    message.setPayload(new StringPayload(sbuilder.toString()));
    LOGGER.info("Message: {}", message);
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map= new HashMap<>();
    // asserts that StringPayload will be returned
    map.put(StringPayload.class, StringPayload.class);
    // Both payload kinds come out as StringPayload, because String input is parsed to JSON before
    // encoding.
    map.put(JsonPayload.class, StringPayload.class);
    return map;
  }


}
