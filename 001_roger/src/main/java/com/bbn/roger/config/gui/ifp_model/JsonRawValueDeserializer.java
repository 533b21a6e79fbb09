/*
 * A Jackson deserializer that lets a String field accept any JSON value, whether object, array or
 * scalar, by reading it as a tree and returning that tree's JSON text.
 */
package com.bbn.roger.config.gui.ifp_model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Deserializes any JSON value into its raw JSON text.
 */
public class JsonRawValueDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // Reading as a tree consumes the whole value, however deeply nested.
        TreeNode tn = jsonParser.readValueAsTree();
        return tn.toString();
    }
}
