package com.bbn.roger.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.main.JsonSchema;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

public class ValidationUtils {
  private final JsonSchema jsonSchemaNode;

  public ValidationUtils() throws IOException, ProcessingException {
    // getResource looks from the classpath root and gives null if the schema is absent. The schema
    // loads once per instance.
    URL schemaFile = getClass().getClassLoader().getResource("ROGERPlugin-manifest.schema");
    jsonSchemaNode = JsonUtils.getSchemaNode(schemaFile);
  }

  /**
   * Validates the plugin JSON manifest to the specified schema.
   *
   * @param fileContents JSON string with plugin manifest.
   */
  public boolean validatePluginManifest(String fileContents) {
    final ObjectMapper mapper = new ObjectMapper();
    try {
      final JsonNode json = mapper.readTree(fileContents);
      JsonUtils.validateJson(jsonSchemaNode, json);
      return true;
    } catch (IOException | ProcessingException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Reads in a file as a string.
   *
   * @param filePath path to file.
   *
   * @throws IOException if the file cannot be read
   */
  public static String readFileAsString(String filePath) throws IOException {
    // This uses the platform default charset, so non-ASCII content can read differently on other
    // hosts.
    BufferedReader bReader = new BufferedReader(
        new InputStreamReader(new FileInputStream(filePath), Charset.defaultCharset()));

    try {
      StringBuilder sbuilder = new StringBuilder();
      String line = bReader.readLine();
      // Line endings become '\n' and a final newline is always added: "a\r\nb" gives "a\nb\n". An
      // empty file gives "".
      while (line != null) {
        sbuilder.append(line);
        sbuilder.append('\n');
        line = bReader.readLine();
      }
      return sbuilder.toString();
    } finally {
      bReader.close();
    }
  }
}
