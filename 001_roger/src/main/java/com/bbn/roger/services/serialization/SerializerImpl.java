/*
 * Converts messages between their Roger form, Avro records and raw bytes, delegating each value to
 * a plugin chosen by class name. register fills one plugin map keyed by the Roger-side type and
 * one keyed by the Avro-side type, plus type-name mappings in both directions. One
 * ArraySerializationPlugin is kept separately for arrays, lists and marker strings. serialize and
 * deserialize pass boxed primitives and String through unchanged, convert byte payloads inline and
 * look up a plugin for everything else. toBytes is toAvro followed by Avro binary encoding, and
 * fromBytes reverses it. Plugins must be registered before conversion.
 */
package com.bbn.roger.services.serialization;

import com.bbn.roger.avro.message.AvroByteArrayPayload;
import com.bbn.roger.avro.message.AvroListWrapper;
import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.plugin.serialization.ArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.SerializationPlugin;
import com.bbn.roger.plugin.serialization.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SerializerImpl stores and utilizes several types of serialization plugins:
 * - serialization plugins - used for serializing objects
 * - deserialization plugins - used for deserializing objects
 * - an array serialization plugin - used for arrays and list markers
 */
public class SerializerImpl implements Serializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializerImpl.class);

    /**
     * Keyed by each plugin's serialization type, which is the Roger class name serialize looks up.
     */
    private final Map<String, SerializationPlugin> serializationPluginMap = new HashMap<>();
    /**
     * Keyed by each plugin's deserialization type, which is the Avro class name used by
     * deserialize and getAvroStringRepresentation.
     */
    private final Map<String, SerializationPlugin> deserializationPluginMap = new HashMap<>();

    /**
     * Set only through register. Arrays, lists and marker strings are routed here, so such a
     * plugin must be registered before those values are converted.
     */
    private ArraySerializationPlugin arraySerializationPlugin;
    /**
     * Type-name mappings used by getRogerType and getAvroType. The primitive types map to
     * themselves because serialize passes them through unchanged.
     */
    private final Map<String, String> avroToRogerMapping = new HashMap<>();
    private final Map<String, String> rogerToAvroMapping = new HashMap<>();

    /**
     * Initialize the mappings between serialized and deserialized types for the built-in boxed types and String.
     */
    public SerializerImpl() {

        // init built-in data types
        avroToRogerMapping.put(Boolean.class.getName(), Boolean.class.getName());
        avroToRogerMapping.put(Integer.class.getName(), Integer.class.getName());
        avroToRogerMapping.put(Float.class.getName(), Float.class.getName());
        avroToRogerMapping.put(Double.class.getName(), Double.class.getName());
        avroToRogerMapping.put(Long.class.getName(), Long.class.getName());
        avroToRogerMapping.put(String.class.getName(), String.class.getName());

        rogerToAvroMapping.put(Boolean.class.getName(), Boolean.class.getName());
        rogerToAvroMapping.put(Integer.class.getName(), Integer.class.getName());
        rogerToAvroMapping.put(Float.class.getName(), Float.class.getName());
        rogerToAvroMapping.put(Double.class.getName(), Double.class.getName());
        rogerToAvroMapping.put(Long.class.getName(), Long.class.getName());
        rogerToAvroMapping.put(String.class.getName(), String.class.getName());

    }

    /**
     * Register a plugin for a particular data type.
     *
     * @param plugin The plugin to register.
     */
    public void register(final SerializationPlugin plugin) throws SerializationException {
        // The array plugin is checked first and stored apart from the maps. Registering a second
        // one replaces the first. isInstance is false for null, so a null plugin falls through to
        // the next branch.
        if (ArraySerializationPlugin.class.isInstance(plugin)) {
            arraySerializationPlugin = (ArraySerializationPlugin) plugin;
        } else if (plugin == null) {
            throw new SerializationException("Could not register null plugin");
        } else {
            final String pluginSerializationType = plugin.getSerializationType();
            // Both duplicate checks run before any map is written, so a rejected plugin leaves
            // every map unchanged.
            if (serializationPluginMap.containsKey(pluginSerializationType)) {
                throw new SerializationException(
                        "Could not register serialization plugin. Some plug-in is already registered for serialization type " + pluginSerializationType);
            }
            final String pluginDeserializationType = plugin.getDeserializationType();
            if (deserializationPluginMap.containsKey(plugin.getDeserializationType())) {
                throw new SerializationException(
                        "Could not register serialization plugin. Some plug-in is already registered for serialization type " + pluginDeserializationType);
            }

            serializationPluginMap.put(pluginSerializationType, plugin);
            deserializationPluginMap.put(pluginDeserializationType, plugin);
            // The name mappings are overwritten without a duplicate check, but the plugin maps
            // above already reject repeated types.
            rogerToAvroMapping.put(pluginSerializationType, plugin.getDeserializationType());
            avroToRogerMapping.put(pluginDeserializationType, plugin.getSerializationType());
            LOGGER.trace("serializationPluginMap: {}", serializationPluginMap);
        }
    }


    /**
     * Serialize an object using the registered plugin for the object's data type
     */
    @Override
    public Object serialize(final Object object) throws SerializationException {

        LOGGER.debug("Serializing object of type: {}", object.getClass().getName());
        // "[B" is the JVM name of byte[]. Other arrays such as int[] go to the array plugin, while
        // byte[] falls through to the plugin lookup below.
        if (object.getClass().isArray() && !object.getClass().getName().equals("[B")) {        // byte[] is not handled by the array plugin
            LOGGER.debug("Using arraySerializationPlugin plugin");
            return arraySerializationPlugin.serialize(object);
        } else if (object instanceof Boolean || object instanceof Integer || object instanceof Float
                || object instanceof Double || object instanceof Long || object instanceof String) {
            LOGGER.trace("Primary type: already avro-serializable");
            return object;
        } else if (object instanceof ByteArrayPayload) {
            // ByteBuffer.wrap shares the payload's byte array rather than copying it.
            final AvroByteArrayPayload payload = new AvroByteArrayPayload();
            payload.setValue(ByteBuffer.wrap(((ByteArrayPayload) object).getBytes()));
            LOGGER.debug("Serialized payload");

            return payload;
        } else {

            // find a plugin that can serialize the given object

            SerializationPlugin plugin = null;
            // Lookup order is exact class, then the direct superclass only, then interfaces the
            // class itself declares. Inherited interfaces are not searched.
            if (serializationPluginMap.containsKey(object.getClass().getName())) {
                plugin = serializationPluginMap.get(object.getClass().getName());
            } else if (serializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
                plugin = serializationPluginMap.get(object.getClass().getSuperclass().getName());
            } else {
                // The loop does not stop at the first match, so when several declared interfaces
                // have plugins, the last one in declaration order wins.
                for (final Class<?> interFace : object.getClass().getInterfaces()) {
                    if (serializationPluginMap.containsKey(interFace.getName())) {
                        plugin = serializationPluginMap.get(interFace.getName());
                    }
                }
            }

            if (plugin == null) {
                // The message lists every registered serialization type, which helps find a
                // missing plugin.
                throw new SerializationException(
                        "Unable to serialize object of type '" + object.getClass().getName() + "'\n" + "Can serialize: " + serializationPluginMap.keySet());
            } else {
                LOGGER.debug("Using plugin {}", plugin);
                return plugin.serialize(object);
            }
        }
    }


    /**
     * Deserialize an object using the registered plugin for the object's data type.
     */
    @Override
    public Object deserialize(final Object object) throws SerializationException {

        LOGGER.debug("Deserializing object of type: {}", object.getClass().getName());
        // This test comes before the String pass-through, so any string beginning with "MARKER_",
        // as well as any List, goes to the array plugin rather than being returned as is.
        if ((object instanceof String && ((String) object).startsWith("MARKER_")) || object instanceof List) {
            LOGGER.debug("Using arraySerializationPlugin");
            return arraySerializationPlugin.deserialize(object);
        } else if (object instanceof Boolean || object instanceof Integer || object instanceof Float
                || object instanceof Double || object instanceof Long || object instanceof String) {
            LOGGER.trace("Primary type: No need to deserialize");
            return object;
        } else if (object instanceof AvroByteArrayPayload) {
            final ByteArrayPayload payload = new ByteArrayPayload();
            // The whole backing array of the Avro buffer becomes the payload's bytes.
            payload.setBytes(((AvroByteArrayPayload) object).getValue().array());
            LOGGER.debug("Deserialized payload");

            return payload;
        } else {
            // find a plugin that can deserialize the given object

            SerializationPlugin plugin;
            LOGGER.debug("Deserialization map: {}", deserializationPluginMap);
            // Unlike serialize, this lookup checks only the exact class and its direct superclass,
            // not interfaces.
            if (deserializationPluginMap.containsKey(object.getClass().getName())) {
                plugin = deserializationPluginMap.get(object.getClass().getName());
            } else if (deserializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
                LOGGER.debug("Using superclass to deserialize. superclass={}", object.getClass().getSuperclass().getName());
                plugin = deserializationPluginMap.get(object.getClass().getSuperclass().getName());
            } else {
                throw new SerializationException(
                        "Unable to deserialize object of type '" + object.getClass().getName() + "'!\nObject: " + object);
            }
            LOGGER.debug("Using plugin {}", plugin);
            return plugin.deserialize(object);
        }
    }

    /**
     * The input is an Avro-side value, so the plugin comes from the deserialization map.
     * Primitives and strings are rendered with toString.
     */
    public String getAvroStringRepresentation(final Object object) throws SerializationException {
        if (object instanceof Boolean || object instanceof Integer || object instanceof Float
                || object instanceof Double || object instanceof Long || object instanceof String) {
            return object.toString();
        } else {
            // find a plugin that can represent the given avro object

            SerializationPlugin plugin;
            if (deserializationPluginMap.containsKey(object.getClass().getName())) {
                plugin = deserializationPluginMap.get(object.getClass().getName());
            } else if (deserializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
                LOGGER.debug("Using superclass to deserialize. superclass={}", object.getClass().getSuperclass().getName());
                plugin = deserializationPluginMap.get(object.getClass().getSuperclass().getName());
            } else {
                throw new SerializationException(
                        "Unable to print object of type '" + object.getClass().getName() + "'");
            }
            return plugin.getAvroStringRepresentation(object);
        }
    }

    /**
     * Serialize Roger object to avro.
     *
     * @param message Roger object to serialize.
     * @return Serialized object
     */
    @Override
    public AvroMessage toAvro(final Message message) throws SerializationException {

        final AvroMessage avroMessage = new AvroMessage();
        avroMessage.setPayload(serialize(message.getPayload()));
        // Metadata is converted entry by entry through the map overload below, from a read-only
        // view of the message's metadata.
        avroMessage.setMetadata(toAvro(message.getMetadataReadOnly()));

        // The serialized provenance collection must come back as an AvroListWrapper, or this cast
        // throws ClassCastException.
        avroMessage.setProvenanceEvents((AvroListWrapper) serialize(message.getProvenanceEvents()));
        return avroMessage;
    }

    /**
     * Keys are copied unchanged and each value goes through serialize. A new map is returned and
     * the input is not modified.
     */
    public Map<String, Object> toAvro(final Map<String, Object> map) throws SerializationException {
        final Map<String, Object> avroMap = new HashMap<>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            avroMap.put(entry.getKey(), serialize(entry.getValue()));
        }

        return avroMap;
    }

    /**
     * Deserialize avro object to Roger object.
     */
    public Message fromAvro(final AvroMessage avroMessage) throws SerializationException {

        final Message message = new Message();

        // Delegates to the two-argument overload, which fills the newly created message.
        fromAvro(avroMessage, message);

        return message;
    }

    public Map<String, Object> fromAvro(final Map<String, Object> avroMap) throws SerializationException {
        final Map<String, Object> map = new HashMap<>();
        for (final Map.Entry<String, Object> entry : avroMap.entrySet()) {
            LOGGER.trace("About to deserialize From Avro. Key={}, Value={}", entry.getKey(), entry.getValue());
            // Each value goes through deserialize, so a metadata value that is a List or a
            // "MARKER_" string is handled by the array plugin.
            map.put(entry.getKey(), deserialize(entry.getValue()));
        }

        return map;
    }

    @Override
    public void fromAvro(final AvroMessage avroMessage, final Message message) throws SerializationException {
        LOGGER.debug("About to transform message from avro. Message {}", avroMessage);
        // The deserialized payload must be a Payload, or this cast throws ClassCastException.
        message.setPayload((Payload) deserialize(avroMessage.getPayload()));

        final Map<String, Object> rogerMetadata = fromAvro(avroMessage.getMetadata());
        rogerMetadata.entrySet().forEach(entry -> {
            // Metadata is added one entry at a time through setMetadataValue.
            message.setMetadataValue(entry.getKey(), entry.getValue());
        });

        // The cast is unchecked: whatever the array plugin returns for the provenance list is
        // assumed to hold audit records.
        final Collection<PluginExecutionAuditRecord> deserializedRecord =
                (Collection<PluginExecutionAuditRecord>)
                        deserialize(avroMessage.getProvenanceEvents());

        message.recordAllProvenanceEvents(deserializedRecord);

    }

    /**
     * Convert Roger Message to bytes.
     *
     * @param message Roger Message to convert.
     * @return Serialized Message
     */
    @Override
    public byte[] toBytes(final Message message) throws IOException, SerializationException {
        final AvroMessage avroMessage = toAvro(message);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The binary encoder buffers its output, so the flush below is needed before toByteArray;
        // without it trailing bytes would be missing.
        final BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        final DatumWriter<AvroMessage> writer = new SpecificDatumWriter<>(AvroMessage.getClassSchema());
        writer.write(avroMessage, encoder);

        encoder.flush();
        out.close();

        return out.toByteArray();
    }

    /**
     * Deserialize bytes to Roger Message
     */
    @Override
    public Message fromBytes(final byte[] bytes) throws IOException, SerializationException {
        // The reader uses the same class schema that toBytes writes with, so output from toBytes
        // decodes directly.
        final SpecificDatumReader<AvroMessage> reader = new SpecificDatumReader<>(AvroMessage.getClassSchema());
        final Decoder decoder = DecoderFactory.get().binaryDecoder(bytes, null);
        // Passing null makes the reader build a new AvroMessage instead of reusing an existing
        // record.
        final AvroMessage message = reader.read(null, decoder);

        return fromAvro(message);
    }

    @Override
    public String getRogerType(final String avroType) {
        // Returns null for a type name that has no registered mapping; getAvroType below works the
        // same way.
        return avroToRogerMapping.get(avroType);
    }

    @Override
    public String getAvroType(final String rogerType) {
        return rogerToAvroMapping.get(rogerType);
    }

}
