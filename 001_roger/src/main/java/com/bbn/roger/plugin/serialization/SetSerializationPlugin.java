/*
 * Converts a SetWrapper to an AvroSetWrapper and back, keeping the element type name and passing
 * each member through the shared Serializer, which configure or setSerializer must supply first.
 * On the Avro side the members travel as a list, and deserialize gathers them into a HashSet.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.AvroSetWrapper;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.SetWrapper;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSerializationPlugin implements SerializationPlugin
{

  private static final Logger LOGGER =
      LoggerFactory.getLogger(SetSerializationPlugin.class);

  /**
   * Shared serializer for set members; null until configure or setSerializer runs.
   */
  private Serializer serializer;

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context) throws InsufficientConfigurationException
  {
    if (context == null) {
      throw new InsufficientConfigurationException(
          "Plugin context cannot be null");
    }

    if (context.getSerializer() == null) {
      throw new InsufficientConfigurationException(
          "SerializerImpl cannot be null");
    }

    serializer = context.getSerializer();
  }

  @Override
  public void initialize() throws RogerInstantiationException
  {

  }

  @Override
  public Object serialize(Object rogerSet)
      throws SerializationException
  {
    final SetWrapper listWrapper = (SetWrapper) rogerSet;
    // A list is built because the Avro wrapper takes a List, and its order is just the wrapper's
    // iteration order.
    final List<Object> avroList = new ArrayList<Object>();
    for (final Object item : listWrapper) {
      final Object serializedItem = serializer.serialize(item);
      // This is logged at trace level, so the per-item messages only appear when trace logging is
      // on.
      LOGGER.trace("Serialized item: {}, {}",
          serializedItem.getClass().getName(), serializedItem.toString());
      avroList.add(serializedItem);
    }
    return new AvroSetWrapper(listWrapper.getElementType(), avroList);
  }

  @Override
  public Object deserialize(Object avroSet)
      throws SerializationException
  {
    final AvroSetWrapper setWrap = (AvroSetWrapper) avroSet;
    // A HashSet drops deserialized members that are equal, so two distinct Avro items that
    // deserialize to equal objects leave one entry, and order is not kept.
    final Set<Object> javaSet = new HashSet<Object>();
    for (final Object element : setWrap.getSet()) {
      // Any failure on a member aborts the whole set with one SerializationException that wraps
      // the cause.
      try {
        LOGGER.trace("Deserializing item: {}, {}", element.getClass().getName(),
            element.toString());
        javaSet.add(serializer.deserialize(element));
      }
      catch (Exception e) {
        throw new SerializationException("Unable to deserialize this list", e);
      }
    }
    // The element type name passes through unchanged and is not checked against the members.
    return new SetWrapper(setWrap.getElementType(), javaSet);
  }

  @Override
  public String getSerializationType()
  {
    return SetWrapper.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return AvroSetWrapper.class.getName();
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

  public void setSerializer(Serializer serializer)
  {
    this.serializer = serializer;
  }
}
