/*
 * Converts between java.net.URI and the Avro URI message through the URI's text. serialize stores
 * the incoming object's toString(). deserialize parses that text with the java.net.URI constructor
 * and wraps a URISyntaxException in a SerializationException. configure and initialize are empty,
 * so no call order is required, and no configuration attributes are declared.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.URI;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The {@code URI} Serialization Plugin.
 */
public class UriSerializationPlugin implements SerializationPlugin {

  /**
   * Default constructor. In general this should be implicitly defined, in this case we want a
   * public, no-arg constructor to exist.
   */
  public UriSerializationPlugin() {

  }

  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

  }

  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Object serialize(Object object) {
    // No cast is made here, so any object's toString() is stored; a non-URI value only fails
    // later, when it is deserialized.
    return new URI(object.toString());
  }

  @Override
  public Object deserialize(Object object) throws SerializationException {
    try {
      // The constructor parses strictly; for example, text with a space such as "a b" throws
      // URISyntaxException, which reaches the catch below.
      return new java.net.URI(((URI) object).getUriStringRepresentation());
    } catch (URISyntaxException e) {
      throw new SerializationException("Serialization failed", e);
    }
  }

  @Override
  public String getSerializationType() {
    return java.net.URI.class.getName();
  }

  @Override
  public String getDeserializationType() {
    return URI.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object object) {
    // The cast throws ClassCastException if the argument is not the Avro URI message.
    return ((URI) object).getUriStringRepresentation();
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
