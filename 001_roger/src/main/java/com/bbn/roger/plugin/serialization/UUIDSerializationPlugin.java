/*
 * Converts between java.util.UUID and the Avro UUID message using the UUID's string form.
 * serialize wraps the incoming object's toString() in an Avro UUID, and deserialize parses that
 * stored string back with UUID.fromString. The two type-name getters report which class each
 * direction expects. configure and initialize do nothing and no attributes are declared, so the
 * plugin works straight after construction.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.UUID;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The {@code UUID} Serialization Plugin.
 */
public class UUIDSerializationPlugin implements SerializationPlugin {

  /**
   * Default constructor. In general this should be implicitly defined, in this case we want a
   * public, no-arg constructor to exist.
   */
  public UUIDSerializationPlugin() {

  }

  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

  }

  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Object serialize(Object object) {
    // Any object is accepted; its toString() is stored unchanged, so only a java.util.UUID yields
    // text that deserialize can parse back.
    return new UUID(object.toString());
  }

  @Override
  public Object deserialize(Object object) throws SerializationException {
    // UUID.fromString throws an unchecked IllegalArgumentException, not SerializationException,
    // when the stored text is malformed.
    return java.util.UUID.fromString(((UUID) object).getUuidStringRepresentation());
  }

  @Override
  public String getSerializationType() {
    return java.util.UUID.class.getName();
  }

  @Override
  public String getDeserializationType() {
    return UUID.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object object) {
    return ((UUID) object).getUuidStringRepresentation();
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    // A new empty set is returned on each call.
    return new HashSet<>();
  }
}
