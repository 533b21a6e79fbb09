package com.bbn.roger.plugin.serialization;

import com.bbn.roger.plugin.Plugin;

/**
 * Turns objects of one Java type into their Avro form and back.
 */
public interface SerializationPlugin extends Plugin {

  /** Turns an object of the serialization type into its Avro form. */
  Object serialize(Object object) throws SerializationException;

  /** Turns an object of the deserialization (Avro) type back into its Java form. */
  Object deserialize(Object object) throws SerializationException;

  /** The class name of the Java type this plugin serializes ("[B" for a byte array). */
  String getSerializationType();

  /** The class name of the Avro type this plugin deserializes. */
  String getDeserializationType();

  /** A printable form of an object of the Avro type. */
  String getAvroStringRepresentation(Object object) throws SerializationException;

}
