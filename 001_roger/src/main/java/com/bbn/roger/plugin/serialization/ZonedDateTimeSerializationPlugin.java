/*
 * Converts between java.time.ZonedDateTime and the Avro ZonedDateTime message as text. serialize
 * stores the object's toString(), which gives the ISO date-time with its offset and, for region
 * zones, a bracketed zone id. deserialize feeds that same text to ZonedDateTime.parse, which
 * accepts this format, so the zone survives the round trip. configure and initialize are empty and
 * no configuration attributes are declared.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.ZonedDateTime;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The {@link java.time.ZonedDateTime} to {@link ZonedDateTime} Serialization Plugin.
 */
public class ZonedDateTimeSerializationPlugin implements SerializationPlugin {

  /**
   * Default constructor. In general this should be implicitly defined, in this case we want a
   * public, no-arg constructor to exist.
   */
  public ZonedDateTimeSerializationPlugin() {

  }

  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

  }

  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Object serialize(Object object) throws SerializationException {
    // Nothing is checked or cast here; any object's toString() is wrapped, so only ZonedDateTime
    // text will parse again later.
    return new ZonedDateTime(object.toString());
  }

  @Override
  public Object deserialize(Object object) throws SerializationException {
    // parse throws an unchecked DateTimeParseException on text not in the ISO zoned format; it is
    // not wrapped in a SerializationException.
    return java.time.ZonedDateTime.parse(((ZonedDateTime) object).getZonedDateTimeStringRepresentation());
  }

  @Override
  public String getSerializationType() {
    return java.time.ZonedDateTime.class.getName();
  }

  @Override
  public String getDeserializationType() {
    return ZonedDateTime.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object object) {
    // Returns the stored text unchanged, which is the same string that deserialize parses.
    return ((ZonedDateTime) object).getZonedDateTimeStringRepresentation();
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
