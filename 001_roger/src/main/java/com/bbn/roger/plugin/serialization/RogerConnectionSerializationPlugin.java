/*
 * Converts a RogerConnection, which holds two AddressableEntity values, a roger id and a peer id,
 * to its Avro-side record and back. Each id goes through the shared Serializer, which configure or
 * setSerializer must provide first. A null id stays null in both directions and never reaches the
 * Serializer. The casts assume the Serializer turns an AddressableEntity into the Avro
 * AddressableEntity and back.
 */
package com.bbn.roger.plugin.serialization;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RogerConnectionSerializationPlugin implements SerializationPlugin
{
  /**
   * Shared serializer for the two ids; null until configure or setSerializer runs.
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
    final RogerConnection rogerConnection = (RogerConnection) roger;
    final AddressableEntity rogerID = rogerConnection.getRogerId();
    final AddressableEntity peerID = rogerConnection.getPeerId();
    // The null checks let a connection with one or both ids missing be serialized; for example, a
    // connection with only a peer id gives a record whose roger id is null.
    final com.bbn.roger.avro.message.AddressableEntity serializedRogerId =
        rogerID == null ? null
            : (com.bbn.roger.avro.message.AddressableEntity) serializer
                .serialize(rogerID);
    final com.bbn.roger.avro.message.AddressableEntity serializedPeerId =
        peerID == null ? null
            : (com.bbn.roger.avro.message.AddressableEntity) serializer
                .serialize(peerID);

    // Argument order matters here: the roger id comes first and the peer id second, matching the
    // constructor used on the way back.
    return new com.bbn.roger.avro.message.RogerConnection(serializedRogerId,
        serializedPeerId);
  }

  @Override
  public Object deserialize(Object avro)
      throws SerializationException
  {
    final com.bbn.roger.avro.message.RogerConnection avroConnection =
        (com.bbn.roger.avro.message.RogerConnection) avro;

    // The same null rule applies on the way back, so a missing id in the record yields a null id
    // in the rebuilt connection.
    final AddressableEntity rogerId =
        avroConnection.getRogerId() == null ? null
            : (AddressableEntity) serializer
                .deserialize(avroConnection.getRogerId());
    final AddressableEntity peerId =
        avroConnection.getPeerId() == null ? null
            : (AddressableEntity) serializer
                .deserialize(avroConnection.getPeerId());

    return new RogerConnection(rogerId, peerId);
  }

  @Override
  public String getSerializationType()
  {
    return RogerConnection.class.getName();
  }

  @Override
  public String getDeserializationType()
  {
    return com.bbn.roger.avro.message.RogerConnection.class.getName();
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
