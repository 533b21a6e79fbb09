/*
 * Converts a ListWrapper to an AvroListWrapper and back, keeping the element type name and passing
 * each item through the shared Serializer in list order. Both directions need the Serializer set
 * by configure or setSerializer beforehand. Deserialization wraps any per-item failure in a
 * SerializationException, while serialization lets exceptions from the Serializer pass through
 * unchanged.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.AvroListWrapper;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ListWrapper;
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

public class ListSerializationPlugin implements SerializationPlugin
{

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ListSerializationPlugin.class);

  /**
   * Shared serializer for list items; null until configure or setSerializer runs.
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
  public Object serialize(Object rogerList)
      throws SerializationException
  {
    final ListWrapper listWrapper = (ListWrapper) rogerList;
    final List<Object> avroList = new ArrayList<Object>();

    // The wrapper's iteration order becomes the order of the Avro list, and deserialize reproduces
    // that order.
    for (final Object item : listWrapper) {
      final Object serializedItem = serializer.serialize(item);
      LOGGER.debug("Serialized item: {}, {}",
          serializedItem.getClass().getName(), serializedItem.toString());
      avroList.add(serializedItem);
    }

    // The element type is copied as it is, without checking that the items match it.
    return new AvroListWrapper(listWrapper.getElementType(), avroList);
  }

  @Override
  public Object deserialize(Object avroList)
      throws SerializationException
  {
    final AvroListWrapper listWrap = (AvroListWrapper) avroList;
    final List<Object> javaList = new ArrayList<Object>();

    // Exceptions from logging the element or from the Serializer are caught, so one bad element
    // aborts the whole list with a single SerializationException.
    for (final Object element : listWrap.getList()) {
      try {
        LOGGER.debug("Deserializing item: {}, {}", element.getClass().getName(),
            element.toString());
        javaList.add(serializer.deserialize(element));
      }
      catch (Exception e) {
        throw new SerializationException("Unable to deserialize this list", e);
      }
    }

    // Builds a new ListWrapper from the element type and the deserialized items, kept in their
    // original order.
    return new ListWrapper(listWrap.getElementType(), javaList);
  }

  @Override
  public String getSerializationType()
  {
    return ListWrapper.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return AvroListWrapper.class.getName();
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
