/*
 * Converts framework messages to and from Avro records, and on to binary bytes, by sending each
 * value to a serialization plugin picked by its class name. The constructor registers plugins into
 * two lookup maps, one keyed by the plain-side type and one by the Avro-side type, plus two
 * type-name mappings; the array plugin is held apart. Message conversion walks the payload, the
 * metadata map and the provenance events through serialize and deserialize, and toBytes and
 * fromBytes wrap that with an Avro binary encoder and decoder. Wrapper types, strings and
 * byte-array payloads are handled inline without any plugin.
 */
package com.bbn.roger.services.serialization;

import com.bbn.roger.avro.message.AvroByteArrayPayload;
import com.bbn.roger.avro.message.AvroListWrapper;
import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.serialization.AddressableEntitySerializationPlugin;
import com.bbn.roger.plugin.serialization.ArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ByteArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ListSerializationPlugin;
import com.bbn.roger.plugin.serialization.MimeTypeSerializationPlugin;
import com.bbn.roger.plugin.serialization.PayloadSerializationPlugin;
import com.bbn.roger.plugin.serialization.PluginExecutionRecordSerializationPlugin;
import com.bbn.roger.plugin.serialization.RogerConnectionSerializationPlugin;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.SerializationPlugin;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.plugin.serialization.SetSerializationPlugin;
import com.bbn.roger.plugin.serialization.SubjectSerializationPlugin;
import com.bbn.roger.plugin.serialization.UUIDSerializationPlugin;
import com.bbn.roger.plugin.serialization.UriSerializationPlugin;
import com.bbn.roger.plugin.serialization.ZonedDateTimeSerializationPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Implementation of {@link com.bbn.roger.plugin.serialization.Serializer} that should only be used for testing.
 */
public class TestSerializer
  implements Serializer
{

  private static final Logger LOGGER = LoggerFactory.getLogger(TestSerializer.class);

  /**
   * Keyed by the class name a plugin accepts on the plain side, so serialize can look a value up
   * by its own class name; filled only by register.
   */
  private final Map<String, SerializationPlugin> serializationPluginMap;
  /**
   * Keyed by the class name of the Avro-side object a plugin accepts, so deserialize can look an
   * incoming value up by its class name.
   */
  private final Map<String, SerializationPlugin> deserializationPluginMap;

  /**
   * Null until an ArraySerializationPlugin is registered; non-byte arrays on the way out and lists
   * or MARKER_ strings on the way in are sent here.
   */
  private ArraySerializationPlugin arraySerializationPlugin;

  /**
   * Both mappings start with identity entries for the six wrapper and string types, and register
   * adds one pair per plugin, overwriting any entry with the same key.
   */
  private final Map<String, String> avroToRogerMapping;
  private final Map<String, String> rogerToAvroMapping;

  /**
   * Built once per class load, so every serializer made with the no-arg constructor registers and
   * configures the same plugin objects.
   */
  private static final List<SerializationPlugin> DEFAULT_PLUGINS;

  static {
    DEFAULT_PLUGINS = new ArrayList<>();
    DEFAULT_PLUGINS.add(new ArraySerializationPlugin());
    DEFAULT_PLUGINS.add(new ByteArraySerializationPlugin());
    DEFAULT_PLUGINS.add(new ListSerializationPlugin());
    DEFAULT_PLUGINS.add(new SetSerializationPlugin());
    DEFAULT_PLUGINS.add(new MimeTypeSerializationPlugin());
    DEFAULT_PLUGINS.add(new RogerConnectionSerializationPlugin());
    DEFAULT_PLUGINS.add(new SubjectSerializationPlugin());
    DEFAULT_PLUGINS.add(new UriSerializationPlugin());
    DEFAULT_PLUGINS.add(new UUIDSerializationPlugin());
    DEFAULT_PLUGINS.add(new ZonedDateTimeSerializationPlugin());
    DEFAULT_PLUGINS.add(new AddressableEntitySerializationPlugin());
    DEFAULT_PLUGINS.add(new PayloadSerializationPlugin());
    DEFAULT_PLUGINS.add(new PluginExecutionRecordSerializationPlugin());
  }

  public TestSerializer()
    throws SerializationException {

    this(DEFAULT_PLUGINS);
  }

  /**
   * The maps must exist before register runs, and the identity entries are put first, so a plugin
   * naming one of those types replaces its mapping. A duplicate plugin in the list makes register
   * throw, which aborts construction.
   */
  public TestSerializer(List<SerializationPlugin> plugins)
    throws SerializationException {

    LOGGER.warn("This Serializer should only be used for testing.");
    serializationPluginMap = new HashMap<String, SerializationPlugin>();
    deserializationPluginMap = new HashMap<String, SerializationPlugin>();
    avroToRogerMapping = new HashMap<String, String>();
    rogerToAvroMapping = new HashMap<String, String>();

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

    for (SerializationPlugin plugin : plugins) {
      register(plugin);
    }

    LOGGER.debug("Set up serializer: " + toString());
  }

  /**
   * Each map plugin and then the array plugin gets its own empty configuration map, followed by
   * initialize. Exceptions from any plugin stop the loop, so later plugins stay unconfigured.
   */
  public void configureAndInitializePlugins(PluginContext context)
    throws InsufficientConfigurationException, RogerInstantiationException {

    for (Plugin plugin : serializationPluginMap.values()) {
      plugin.configure(new HashMap<>(), context);
      plugin.initialize();
    }

    if (arraySerializationPlugin != null) {
      arraySerializationPlugin.configure(new HashMap<>(), context);
      arraySerializationPlugin.initialize();
    }
  }

  /**
   * Handle serializer registration. The array plugin is kept separately; all other plugins are tracked in maps keyed
   * by their serialization and deserialization types.
   *
   * @param plugin the plugin to register
   * @throws SerializationException if a plugin for either type is already registered
   */
  protected void register(SerializationPlugin plugin)
    throws SerializationException {

    // The exact class names are compared, so a subclass of ArraySerializationPlugin goes into the
    // maps like any other plugin. A second array plugin silently replaces the first.
    if (plugin.getClass().getName().equals(ArraySerializationPlugin.class.getName())) {
      arraySerializationPlugin = (ArraySerializationPlugin) plugin;
    }
    else if (!serializationPluginMap.containsKey(plugin.getSerializationType())
      && !deserializationPluginMap.containsKey(plugin.getDeserializationType())) {
      serializationPluginMap.put(plugin.getSerializationType(), plugin);
      deserializationPluginMap.put(plugin.getDeserializationType(), plugin);
      avroToRogerMapping.put(plugin.getDeserializationType(), plugin.getSerializationType());
      rogerToAvroMapping.put(plugin.getSerializationType(), plugin.getDeserializationType());
    }
    else {
      throw new SerializationException("Could not register serialization plugin; already registered");
    }
  }

  /**
   * Primitive wrappers and strings are returned unchanged; everything else is converted by a matching plugin, looked
   * up by class, superclass and then implemented interfaces.
   *
   * @param object the object to serialize
   * @return the serialized object
   */
  @Override
  public Object serialize(Object object)
    throws SerializationException {

    // The argument is dereferenced at once, so a null value throws NullPointerException here.
    LOGGER.trace("Serializing object of type: {}", object.getClass().getName());
    SerializationPlugin plugin;
    // "[B" is the JVM class name of byte[], so byte arrays skip the array plugin and reach the map
    // lookups below. For example, an int[] (class name "[I") goes to the array plugin.
    if (object.getClass().isArray()
      && !object.getClass().getName().equals("[B")) /* Use byte array plugin in the case of a byte array */ {
      return arraySerializationPlugin.serialize(object);
    }
    else if (object instanceof Boolean || object instanceof Integer || object instanceof Float
      || object instanceof Double || object instanceof Long || object instanceof String) {
      return object;
    }
    else if (object instanceof ByteArrayPayload) {
      AvroByteArrayPayload payload = new AvroByteArrayPayload();
      payload.setValue(ByteBuffer.wrap(((ByteArrayPayload) object).getBytes()));
      return payload;
    }
    else if (serializationPluginMap.containsKey(object.getClass().getName())) {
      plugin = serializationPluginMap.get(object.getClass().getName());
    }
    else if (serializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
      plugin = serializationPluginMap.get(object.getClass().getSuperclass().getName());
    }
    else {
      plugin = null;
      // getInterfaces returns only the interfaces the class itself declares, not those of its
      // superclass.
      final Class<?>[] interfaces = object.getClass().getInterfaces();
      LOGGER.trace("Looking for a plugin for one of the following interfaces: {}", Arrays.toString(interfaces));
      // The loop does not stop at the first hit, so the last matching interface wins. For example,
      // for a class declared with interfaces A and B, both with plugins, B's plugin is used.
      for (Class<?> interFace : interfaces) {
        if (serializationPluginMap.containsKey(interFace.getName())) {
          plugin = serializationPluginMap.get(interFace.getName());
        }
      }
    }

    if (plugin == null) {
      // The message lists every registered serialization key to help find which plugin is missing.
      throw new SerializationException("Unable to serialize object of type '" + object.getClass().getName()
        + "'\nCan serialize: " + serializationPluginMap.keySet());
    }
    else {
      LOGGER.trace("Using plugin {}", plugin);
      return plugin.serialize(object);
    }

  }

  /**
   * Primitive wrappers and strings are returned unchanged; lists and marker strings go to the array plugin, and
   * everything else is converted by a plugin matching the class or its superclass.
   *
   * @param object the object to deserialize
   * @return the deserialized object
   */
  @Override
  public Object deserialize(Object object)
    throws SerializationException {

    LOGGER.trace("Deserializing object of type: {}", object.getClass().getName());
    SerializationPlugin plugin;
    // && binds tighter than ||, so this reads as (a String starting with MARKER_) or any List. It
    // sits before the pass-through branch so that "MARKER_x" goes to the array plugin, while "abc"
    // is returned as is.
    if (object instanceof String && ((String) object).startsWith("MARKER_") || object instanceof List) {
      LOGGER.trace("Deserializing a list");
      return arraySerializationPlugin.deserialize(object);
    }
    else if (object instanceof Boolean || object instanceof Integer || object instanceof Float
      || object instanceof Double || object instanceof Long || object instanceof String) {
      return object;
    }
    else if (object instanceof AvroByteArrayPayload) {
      ByteArrayPayload payload = new ByteArrayPayload();
      // The bytes are taken from the buffer's backing array, the reverse of the wrapping done in
      // serialize.
      payload.setBytes(((AvroByteArrayPayload) object).getValue().array());
      return payload;
    }
    else {
      LOGGER.trace("Deserialization map: {}", deserializationPluginMap);
      // Unlike serialize, no interface search is done, so only the exact class or the direct
      // superclass can match.
      if (deserializationPluginMap.containsKey(object.getClass().getName())) {
        plugin = deserializationPluginMap.get(object.getClass().getName());
      }
      else if (deserializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
        LOGGER.trace("Using superclass to deserialize. superclass={}", object.getClass().getSuperclass().getName());
        plugin = deserializationPluginMap.get(object.getClass().getSuperclass().getName());
      }
      else {
        throw new SerializationException("Unable to deserialize object of type '" + object.getClass().getName() + "'");
      }

      LOGGER.trace("Using plugin {}", plugin);

      return plugin.deserialize(object);
    }
  }

  /**
   * Wrapper and string values print via toString. Anything else is looked up in the
   * deserialization map, so the object is expected in its Avro-side form.
   */
  public String getAvroStringRepresentation(Object object)
    throws SerializationException {
    if (object instanceof Boolean || object instanceof Integer || object instanceof Float
      || object instanceof Double || object instanceof Long || object instanceof String) {
      return object.toString();
    }
    SerializationPlugin plugin;
    if (deserializationPluginMap.containsKey(object.getClass().getName())) {
      plugin = deserializationPluginMap.get(object.getClass().getName());
    }
    else if (deserializationPluginMap.containsKey(object.getClass().getSuperclass().getName())) {
      LOGGER.trace("Using superclass to deserialize. superclass={}", object.getClass().getSuperclass().getName());
      plugin = deserializationPluginMap.get(object.getClass().getSuperclass().getName());
    }
    else {
      throw new SerializationException("Unable to print object of type '" + object.getClass().getName() + "'");
    }
    return plugin.getAvroStringRepresentation(object);
  }

  /**
   * By default, we will return a {@link AvroMessage}. This can be converted into a string representation (Json, YAML,
   * etc) or byte[] (binary, etc).
   *
   * @param message the message to convert
   * @return AvroMessage
   * @throws SerializationException if any part of the message cannot be serialized
   */
  @Override
  public AvroMessage toAvro(Message message)
    throws SerializationException {

    AvroMessage.Builder builder = AvroMessage.newBuilder();
    // The payload, metadata and provenance events are each serialized separately; a failure in any
    // one throws before build.
    Object serializedPayload = serialize(message.getPayload());
    builder.setPayload(serializedPayload);
    builder.setMetadata(toAvro(message.getMetadataReadOnly()));
    // The events collection's plugin must return an AvroListWrapper, or this cast throws
    // ClassCastException.
    builder.setProvenanceEvents((AvroListWrapper) serialize(message.getProvenanceEvents()));

    return builder.build();
  }

  /**
   * Keys are copied unchanged and each value is serialized on its own; an empty map yields a new
   * empty map.
   */
  public Map<String, Object> toAvro(Map<String, Object> map)
    throws SerializationException {
    Map<String, Object> avroMap = new HashMap<>();
    for (String key : map.keySet()) {
      avroMap.put(key, serialize(map.get(key)));
    }
    return avroMap;
  }

  /**
   * Builds an empty Message and fills it through the two-argument overload.
   */
  public Message fromAvro(AvroMessage avroMessage)
    throws SerializationException {
    Message message = new Message();
    fromAvro(avroMessage, message);
    return message;
  }

  public Map<String, Object> fromAvro(Map<String, Object> avroMap)
    throws SerializationException {
    Map<String, Object> map = new HashMap<>();
    for (String key : avroMap.keySet()) {
      LOGGER.trace("About to deserialize From Avro. Key={}, Value={}", key, avroMap.get(key));
      map.put(key, deserialize(avroMap.get(key)));
    }
    return map;
  }

  @Override
  public void fromAvro(AvroMessage avroMessage, Message message)
    throws SerializationException {
    LOGGER.trace("About to transform message from avro. Message {}", avroMessage);
    // The payload must deserialize to a Payload, or the cast throws; the payload, metadata and
    // provenance are restored in the same order toAvro built them.
    message.setPayload((Payload) deserialize(avroMessage.getPayload()));
    Map<String, Object> rogerMetadata = fromAvro(avroMessage.getMetadata());
    // Entries are added one at a time, so they merge into whatever metadata the message already
    // holds.
    rogerMetadata.entrySet().forEach(entry -> message.setMetadataValue(entry.getKey(), entry.getValue()));
    @SuppressWarnings("unchecked")
    Collection<PluginExecutionAuditRecord> deserializedRecord =
      (Collection<PluginExecutionAuditRecord>) deserialize(avroMessage.getProvenanceEvents());
    message.recordAllProvenanceEvents(deserializedRecord);
  }

  @Override
  public byte[] toBytes(Message message)
    throws IOException, SerializationException {
    AvroMessage avroMessage = toAvro(message);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Passing null asks the factory for a new encoder. The encoder buffers its output, so flush
    // must run before the stream's bytes are read, or the tail of the record is lost.
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
    DatumWriter<AvroMessage> writer = new SpecificDatumWriter<>(
      AvroMessage.getClassSchema());
    writer.write(avroMessage, encoder);
    encoder.flush();
    out.close();
    return out.toByteArray();
  }

  @Override
  public Message fromBytes(byte[] bytes)
    throws IOException, SerializationException {
    // Reads with the same generated schema toBytes writes with, so the input must come from an
    // encoder using that schema.
    SpecificDatumReader<AvroMessage> reader = new SpecificDatumReader<>(AvroMessage.getClassSchema());
    Decoder decoder = DecoderFactory.get().binaryDecoder(bytes, null);
    // A null reuse argument makes the reader build a new AvroMessage instead of filling an
    // existing one.
    AvroMessage message = reader.read(null, decoder);
    return fromAvro(message);
  }

  /**
   * Returns the name of the Roger deserialized type.
   *
   * @param avroType the Avro type name
   * @return rogerType
   */
  @Override
  public String getRogerType(String avroType) {
    // Returns null for an unregistered name; for example, "java.lang.Integer" maps to itself
    // through the identity entries.
    return avroToRogerMapping.get(avroType);
  }

  /**
   * Returns the name of the Avro serialized type.
   *
   * @param rogerType the Roger type name
   * @return avroType
   */
  @Override
  public String getAvroType(String rogerType) {
    // Returns null for an unregistered name, following Map.get.
    return rogerToAvroMapping.get(rogerType);
  }

  @Override
  public String toString() {
    return "TestSerializer\n\tcan serialize: " + serializationPluginMap.keySet() + "\n\tcan deserialize: "
      + deserializationPluginMap.keySet();
  }
}
