/*
 * Converts between the internal AddressableEntity, or its Group subclass, and the Avro-side
 * AddressableEntity record, in both directions. Both serialize and deserialize hand the wrapped
 * entity to the shared Serializer, so configure or setSerializer must supply it before either is
 * called. The group flag written on the way out picks which class is rebuilt on the way in.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AddressableEntitySerializationPlugin
    implements SerializationPlugin
{

  /**
   * Shared serializer used to convert the wrapped entity object; null until configure or
   * setSerializer runs.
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
          "Serializer cannot be null");
    }

    serializer = context.getSerializer();
  }

  @Override
  public void initialize() throws RogerInstantiationException
  {

  }

  @Override
  public Object serialize(Object roger)
      throws SerializationException
  {
    // The Avro record carries three values: the entity's toString text, the entity converted by
    // the shared Serializer, and whether the object is a Group.
    AddressableEntity original = (AddressableEntity) roger;
    return new com.bbn.roger.avro.message.AddressableEntity(original.toString(),
        serializer.serialize(original.getEntity()),
        (original instanceof Group));
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    final com.bbn.roger.avro.message.AddressableEntity serializedVersion =
        (com.bbn.roger.avro.message.AddressableEntity) avro;

    final Object internalDestination =
        serializer.deserialize(serializedVersion.getEntity());

    // A true flag rebuilds a Group and false a plain AddressableEntity, so a Group serialized here
    // comes back as a Group around the deserialized entity.
    if (serializedVersion.getIsGroup()) {
      return new Group(internalDestination);
    }
    else {
      return new AddressableEntity(internalDestination);
    }
  }

  @Override
  public String getSerializationType()
  {
    return AddressableEntity.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return com.bbn.roger.avro.message.AddressableEntity.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object avro)
  {
    return ((com.bbn.roger.avro.message.AddressableEntity) avro)
        .getAddressableEntityStringRepresentation();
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
