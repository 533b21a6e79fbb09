package com.bbn.roger.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;

/**
 * This class implements the Payload interface for JSON content.
 *
 */
public class JsonPayload implements Payload<JsonNode> {
    /**
     * An instance of ObjectMapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * This field stores the payload's content as a JSON node.
     */
    private JsonNode json;

    /**
     * This field stores the payload's content as a byte array.
     */
    private byte[] bytes;

    /**
     * This method acts as the JsonPayload's constructor, which builds
     * the Json Payload object with the given string.
     *
     * @param jsonString The string used to populate the Json Payload.
     * @throws IOException Error occurred while processing the string.
     */
    public JsonPayload(final String jsonString) throws IOException {
        // The text is parsed and then written back out, so the stored bytes are Jackson's compact
        // UTF-8 output, not the original text, and its whitespace is lost. The File, InputStream
        // and Reader constructors behave the same way.
        json = objectMapper.readTree(jsonString);
        bytes = objectMapper.writeValueAsBytes(json);
    }

    /**
     * This method acts as an alternative constructor for the Json Payload object.
     *
     * @param jsonByteArray The byte array to populate the Json Payload.
     * @throws IOException Error occurred while processing the parameter.
     */
    public JsonPayload(final byte[] jsonByteArray) throws IOException {
        json = objectMapper.readTree(jsonByteArray);
        // Unlike the other constructors, this one keeps a copy of the input bytes as given instead
        // of writing the tree back out. Parsing comes first, so invalid JSON throws before
        // anything is stored.
        bytes = Arrays.copyOf(jsonByteArray, jsonByteArray.length);
    }

    /**
     * This method acts as an alternative constructor for the Json Payload object.
     *
     * @param jsonFile The file to populate the Json Payload.
     * @throws IOException Error occurred while processing the parameter.
     */
    public JsonPayload(final File jsonFile) throws IOException {
        json = objectMapper.readTree(jsonFile);
        bytes = objectMapper.writeValueAsBytes(json);
    }

    /**
     * This method acts as an alternative constructor for the Json Payload object.
     *
     * @param jsonInputStream The input stream to populate the Json Payload.
     * @throws IOException Error occurred while processing the parameter.
     */
    public JsonPayload(final InputStream jsonInputStream) throws IOException {
        json = objectMapper.readTree(jsonInputStream);
        bytes = objectMapper.writeValueAsBytes(json);
    }

    /**
     * This method acts as an alternative constructor for the Json Payload object.
     *
     * @param jsonReader The reader to populate the Json Payload.
     * @throws IOException Error occurred while processing the parameter.
     */
    public JsonPayload(final Reader jsonReader) throws IOException {
        json = objectMapper.readTree(jsonReader);
        bytes = objectMapper.writeValueAsBytes(json);
    }

    /**
     * Returns the content of the payload as a byte array.
     *
     * @return The payload's content as a byte array.
     */
    @Override
    public byte[] getBytes() {
       // Returns a copy so callers cannot change the stored bytes.
       return Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Sets the payload's content to the given bytes.
     *
     * @param bytes The payload's content in a byte array.
     */
    @Override
    public void setBytes(final byte[] bytes) {
        // Only the byte form is replaced; getContent still returns the earlier node. A null
        // argument throws NullPointerException.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * This method can return the payload's content.
     *
     * @return The payload's content in a JsonNode object.
     */
    @Override
    public JsonNode getContent() {
        return json;
    }

    /**
     * This method is used to set a new payload to the given content.
     *
     * @param content A JsonNode object representing the payload's new content.
     */
    @Override
    public void setContent(final JsonNode content) {
        // Only the node is replaced; getBytes still returns the earlier bytes.
        this.json = content;
    }
}
