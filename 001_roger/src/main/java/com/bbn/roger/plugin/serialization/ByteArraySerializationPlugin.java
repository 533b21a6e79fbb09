/*
 * Converts byte arrays to and from ByteBuffer for the Avro side, with no configuration and no
 * shared state.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ByteArraySerializationPlugin implements SerializationPlugin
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
    // wrap shares the array instead of copying it, so later writes to either the array or the
    // buffer show through in the other.
    return ByteBuffer.wrap((byte[]) roger);
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    // array() returns the buffer's whole backing array, ignoring position and limit, and throws
    // for a buffer with no accessible backing array.
    return ((ByteBuffer) avro).array();
  }

  @Override
  public String getSerializationType()
  {
    // "[B" is the JVM class name of byte[], the name Class.getName gives for it.
    return "[B";
  }

  @Override
  public String getDeserializationType()
  {
    return ByteBuffer.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object avro)
  {
    return avro.toString();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes()
  {
    return new HashSet<AttributeDescription>();
  }
}
