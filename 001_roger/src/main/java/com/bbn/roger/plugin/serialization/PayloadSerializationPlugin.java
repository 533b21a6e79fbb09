/*
 * Converts Payload objects to AvroPayload records that hold the concrete class name and the
 * payload's bytes. It rebuilds them by loading that class, creating an instance and handing it the
 * bytes. No configuration or shared Serializer is used, so each direction stands alone.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.AvroPayload;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PayloadSerializationPlugin implements SerializationPlugin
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
  public Set<AttributeDescription> getConfigurationAttributes()
  {
    return new HashSet<AttributeDescription>();
  }

  @Override
  public Object serialize(Object payload)
      throws SerializationException
  {
    final Payload<?> p = (Payload<?>) payload;

    final AvroPayload.Builder builder = AvroPayload.newBuilder();
    // The concrete subclass name is stored rather than Payload, so deserialize can recreate the
    // same class.
    builder.setPayloadType(p.getClass().getName());
    builder.setPayloadData(ByteBuffer.wrap(p.getBytes()));
    return builder.build();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object deserialize(Object avroPayload)
      throws SerializationException
  {
    final AvroPayload avroPayload2 = (AvroPayload) avroPayload;
    final String className = avroPayload2.getPayloadType();
    final Class<? extends Payload<?>> clazz;
    final Class<?> loadedClass;

    try {
      // Passing false loads the class without running its static initializer, and this plugin's
      // own class loader resolves the name.
      loadedClass = Class.forName(className, false,
          PayloadSerializationPlugin.class.getClassLoader());
    }
    catch (ClassNotFoundException cnfe) {
      throw new SerializationException("Class not found " + className, cnfe);
    }

    // Rejects any loaded class that is not a Payload, so the unchecked cast below only ever sees
    // Payload subclasses.
    if (!Payload.class.isAssignableFrom(loadedClass)) {
      throw new SerializationException(
          "Class " + className + " is not a " + Payload.class.getName());
    }
    clazz = (Class<? extends com.bbn.roger.message.Payload<?>>) loadedClass;

    final Payload<?> payload;
    try {
      // Each Payload class needs an accessible no-argument constructor; an abstract class or an
      // inaccessible constructor ends as a SerializationException.
      payload = clazz.newInstance();
    }
    catch (InstantiationException | IllegalAccessException e) {
      throw new SerializationException("Can't instantiate class " + clazz.getName(), e);
    }
    // The bytes are set after construction, and array() hands over the buffer's whole backing
    // array.
    payload.setBytes(avroPayload2.getPayloadData().array());
    return payload;
  }

  @Override
  public String getSerializationType()
  {
    return Payload.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return AvroPayload.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object avro)
  {
    final AvroPayload avroPayload = (AvroPayload) avro;
    return avroPayload.toString();
  }
}
