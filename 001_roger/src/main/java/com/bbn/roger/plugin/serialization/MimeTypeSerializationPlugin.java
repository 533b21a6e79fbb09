/*
 * Converts a javax.activation MimeType to the Avro-side MimeType record and back by way of its
 * string form, with no configuration.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.MimeType;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeTypeParseException;

public class MimeTypeSerializationPlugin implements SerializationPlugin
{

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context) throws InsufficientConfigurationException
  {

  }

  @Override
  public void initialize() throws RogerInstantiationException
  {

  }

  @Override
  public Object serialize(Object roger)
      throws SerializationException
  {
    // Any object is accepted here and only its toString text is stored, so the record holds the
    // type and any parameters as plain text.
    return new MimeType(roger.toString());
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    try {
      // The stored text is parsed again, so a string that isn't a valid MIME type becomes a
      // SerializationException that names it.
      return new javax.activation.MimeType(((MimeType) avro).getMimeTypeStringRepresentation());
    }
    catch (MimeTypeParseException e) {
      throw new SerializationException(
          "Unable to create MimeType object from given mime type: " + ((MimeType) avro).getMimeTypeStringRepresentation(),
          e);
    }
  }

  @Override
  public String getSerializationType()
  {
    return javax.activation.MimeType.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return MimeType.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object avro)
  {
    // The readable form is just the stored MIME type string.
    return ((MimeType) avro).getMimeTypeStringRepresentation();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes()
  {
    return new HashSet<AttributeDescription>();
  }
}
