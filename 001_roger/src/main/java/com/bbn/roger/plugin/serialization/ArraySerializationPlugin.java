/*
 * Converts object arrays to and from Avro-friendly values by running each element through the
 * shared Serializer, which configure or setSerializer must supply first. A non-empty array becomes
 * a list of serialized elements, and an empty one becomes a marker string carrying the Avro type
 * name of its component type, so the element type survives the trip. deserialize reverses both
 * forms.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArraySerializationPlugin implements SerializationPlugin
{

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ArraySerializationPlugin.class);

  /**
   * Serializer for the elements; serialize refuses to run while it is null.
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

    serializer = context.getSerializer();

    if (serializer == null) {
      throw new InsufficientConfigurationException(
          "SerializerImpl cannot be null");
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException
  {

  }

  @Override
  public Object serialize(Object array)
      throws SerializationException
  {
    if (serializer == null) {
      throw new SerializationException(
          "Serializer is null! Was this plugin configured?");
    }

    // The input must be an Object[], and a primitive array fails this cast. An empty String[]
    // becomes "MARKER_" plus whatever getAvroType returns for java.lang.String.
    if (((Object[]) array).length == 0) {
      return "MARKER_" + serializer
          .getAvroType(array.getClass().getComponentType().getName());
    }
    else {
      List<Object> objList = new ArrayList<Object>();
      Object[] objs = (Object[]) array;

      for (Object obj : objs) {
        Object serializedObject = serializer.serialize(obj);
        objList.add(serializedObject);
      }

      return objList;
    }
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    // The substring starts at 7 because "MARKER_" has seven characters; the rest is mapped back to
    // a class name, and a zero-length array of that class is built.
    if (avro instanceof String && ((String) avro).startsWith("MARKER_")) {
      String avroTypeName = ((String) avro).substring(7);
      String typeName = serializer.getRogerType(avroTypeName);

      try {
        Class<?> theClass = Class.forName(typeName);
        return Array.newInstance(theClass, 0);
      }
      catch (Exception e) {
        // A class that can't be loaded is only logged, and null is returned in place of an array.
        LOGGER.error(
            "Received empty array of type: " + typeName + ", which can't be resolved",
            e);
      }

      return null;
    }
    else if (avro instanceof List) {
      List<Object> rogerList = new ArrayList<Object>();

      List<Object> list = (List) avro;

      for (Object obj : list) {
        rogerList.add(serializer.deserialize(obj));
      }

      // The result's element class comes from the first non-null deserialized element. If a later
      // element is not an instance of it, or all elements are null, Object is used instead.
      Class<?> elementClass = null;
      // For "a", null, "b" the class is String and a String[] results; for "a", 3 the Integer is
      // not a String, so the loop stops at Object.
      for (Object element : rogerList) {
        if (element == null) {
          continue;
        }
        if (elementClass == null) {
          elementClass = element.getClass();
        }
        else if (!elementClass.isInstance(element)) {
          elementClass = Object.class;
          break;
        }
      }
      if (elementClass == null) {
        elementClass = Object.class;
      }
      return rogerList
          .toArray((Object[]) Array.newInstance(elementClass, 0));
    }

    // Input that is neither a marker string nor a list is logged and returned unchanged.
    LOGGER.error("Unable to transform object of type '{}'",
        avro.getClass().getName());
    return avro;
  }

  @Override
  public String getSerializationType()
  {
    // Both type-name lookups throw for this plugin, as no single class name covers every array.
    throw new RuntimeException(
        "Array serialization plugin does not use this method");
  }

  @Override
  public String getDeserializationType()
  {
    throw new RuntimeException(
        "Array serialization plugin does not use this method");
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
