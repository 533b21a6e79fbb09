package com.bbn.roger.plugin.serialization;

import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.message.Message;

import java.io.IOException;
import java.util.Map;

/**
 * Turns messages, and the values they carry, into their Avro form and bytes, and back, through
 * the registered {@link SerializationPlugin}s.
 */
public interface Serializer {

  Object serialize(Object object) throws SerializationException;

  Object deserialize(Object object) throws SerializationException;

  String getAvroStringRepresentation(Object object) throws SerializationException;

  AvroMessage toAvro(Message message) throws SerializationException;

  Map<String, Object> toAvro(Map<String, Object> map) throws SerializationException;

  Message fromAvro(AvroMessage avroMessage) throws SerializationException;

  Map<String, Object> fromAvro(Map<String, Object> map) throws SerializationException;

  /** Fills the given message with the payload, metadata and provenance of the Avro message. */
  void fromAvro(AvroMessage avroMessage, Message message) throws SerializationException;

  byte[] toBytes(Message message) throws IOException, SerializationException;

  Message fromBytes(byte[] bytes) throws IOException, SerializationException;

  /** The Java type that the given Avro type deserializes to. */
  String getRogerType(String avroType);

  /** The Avro type that the given Java type serializes to. */
  String getAvroType(String rogerType);

}
