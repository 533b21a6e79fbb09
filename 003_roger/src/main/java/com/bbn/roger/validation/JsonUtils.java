package com.bbn.roger.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Helpers for JSON documents checked against a JSON schema, such as plugin manifests.
 */
public class JsonUtils {

  private JsonUtils() {
  }

  /** Reads the JSON schema at the given URL. */
  public static JsonSchema getSchemaNode(URL schemaUrl) throws IOException, ProcessingException {
    if (schemaUrl == null) {
      throw new IOException("JSON schema not found");
    }
    return JsonSchemaFactory.byDefault().getJsonSchema(JsonLoader.fromURL(schemaUrl));
  }

  /** Throws a ProcessingException that lists the problems when the document fails the schema. */
  public static void validateJson(JsonSchema schema, JsonNode json) throws ProcessingException {
    ProcessingReport report = schema.validate(json);
    if (!report.isSuccess()) {
      throw new ProcessingException(report.toString());
    }
  }

  /**
   * The text of a field of a JSON object. An absent field gives null, or, when it is required,
   * an IllegalArgumentException.
   */
  public static String getField(JsonNode json, String field, boolean required) {
    JsonNode value = json.get(field);
    if (value == null || value.isNull()) {
      if (required) {
        throw new IllegalArgumentException("Required field '" + field + "' is missing from " + json);
      }
      return null;
    }
    return value.asText();
  }
}
