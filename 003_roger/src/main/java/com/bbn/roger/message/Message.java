package com.bbn.roger.message;

import java.lang.reflect.Array;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.Subject;

/**
 * The unit of data that flows through the gateway: a payload, a metadata map and the record of the
 * plug-ins that processed it (provenance events).
 * <p>
 * The core attributes of a message live in the metadata map, so they travel with it through the
 * serializer and the data stores: the message ID ({@code java.util.UUID}, key "messageID"), the
 * source ({@link RogerConnection}, key "source"), the subject ({@code javax.security.auth.Subject},
 * key "subject"), the destinations ({@link SetWrapper} of {@link AddressableEntity}, key
 * "destinations"), the priority (Integer, key "priority") and the cert path (String, key
 * "certPath"). Transaction metadata and the IFP node ID are kept outside the metadata map and are
 * not serialized.
 * <p>
 * Messages are ordered by priority: a higher priority sorts first, so a PriorityBlockingQueue of
 * messages hands out the most important message first.
 *
 */
public class Message implements Comparable<Message> {
    /**
     * Metadata key of the message ID (a java.util.UUID).
     */
    static final String MESSAGE_ID_KEY = "messageID";

    /**
     * Metadata key of the source connection (a RogerConnection).
     */
    static final String SOURCE_KEY = "source";

    /**
     * Metadata key of the subject (a javax.security.auth.Subject).
     */
    static final String SUBJECT_KEY = "subject";

    /**
     * Metadata key of the destinations (a SetWrapper of AddressableEntity).
     */
    static final String DESTINATIONS_KEY = "destinations";

    /**
     * Metadata key of the priority (an Integer).
     */
    static final String PRIORITY_KEY = "priority";

    /**
     * Metadata key of the path of the certificate (key store) to send this message with.
     */
    static final String CERT_PATH_KEY = "certPath";

    /**
     * Metadata key under which a child message keeps its parent's ID, as a String.
     */
    static final String PARENT_MESSAGE_ID_KEY = "parentMessageID";

    /**
     * Priority of a message that never had one set.
     */
    private static final int DEFAULT_PRIORITY = 0;

    /**
     * The metadata, including the core attributes listed in the class comment.
     */
    private final Map<String, Object> metadata;

    /**
     * Metadata shared by the plug-ins of one transaction; not serialized and not part of the
     * metadata map.
     */
    private Map<String, Object> transactionMetadata;

    /**
     * The plug-ins that processed this message, in order. Always a ListWrapper, because the
     * serializer looks its plug-in up by the runtime class.
     */
    private final ListWrapper<PluginExecutionAuditRecord> provenanceEvents;

    /**
     * The payload.
     */
    private Payload payload;

    /**
     * The IFP node this message continues from; null until the orchestrator places it.
     */
    private UUID ifpNodeID;

    /**
     * Builds a message with a new random ID, no metadata besides the ID and an empty
     * destination set, and an empty ByteArrayPayload.
     */
    public Message() {
        this(null, new ByteArrayPayload());
    }

    /**
     * Builds a message with a new random ID and the given payload.
     *
     * @param payload The payload.
     */
    public Message(final Payload payload) {
        this(null, payload);
    }

    /**
     * Builds a message from the given metadata and an empty ByteArrayPayload.
     *
     * @param metadata The metadata; see {@link #Message(Map, Payload)}.
     */
    public Message(final Map<String, Object> metadata) {
        this(metadata, new ByteArrayPayload());
    }

    /**
     * Builds a message from the given metadata and a ByteArrayPayload holding the given bytes.
     *
     * @param metadata The metadata; see {@link #Message(Map, Payload)}.
     * @param payload The payload bytes.
     */
    public Message(final Map<String, Object> metadata, final byte[] payload) {
        this(metadata, new ByteArrayPayload(payload));
    }

    /**
     * Builds a message from the given metadata and payload. The metadata is deep-copied, so the
     * map and its collection values stay independent of the caller's. If the metadata holds a
     * message ID (a UUID under "messageID"), the message keeps it; otherwise it gets a new random
     * ID. A null map is treated as empty. A message without a priority gets priority 0.
     *
     * @param metadata The metadata.
     * @param payload The payload.
     */
    public Message(final Map<String, Object> metadata, final Payload payload) {
        this.metadata = (metadata == null) ? new HashMap<>() : deepCopy(metadata);
        if (!(this.metadata.get(MESSAGE_ID_KEY) instanceof UUID)) {
            this.metadata.put(MESSAGE_ID_KEY, UUID.randomUUID());
        }
        // Every message has a priority, 0 until one is set.
        this.metadata.putIfAbsent(PRIORITY_KEY, DEFAULT_PRIORITY);
        // Makes sure the destinations are held in their own SetWrapper.
        getDestinations();
        this.payload = payload;
        this.transactionMetadata = new HashMap<>();
        this.provenanceEvents = new ListWrapper<>(PluginExecutionAuditRecord.class.getName());
    }

    /**
     * Copies a message. The copy has the same ID, a deep copy of the metadata (so its destinations
     * can change without touching the original), copies of the provenance records, a copy of the
     * transaction metadata map, the same IFP node ID and a payload of its own (see
     * {@link #copyPayload(Payload)}).
     *
     * @param message The message to copy.
     */
    public Message(final Message message) {
        this.metadata = message.getMetadataDeepCopy();
        this.payload = copyPayload(message.payload);
        this.transactionMetadata = new HashMap<>(message.transactionMetadata);
        this.provenanceEvents = new ListWrapper<>(PluginExecutionAuditRecord.class.getName());
        for (final PluginExecutionAuditRecord record : message.provenanceEvents) {
            this.provenanceEvents.add(record == null ? null : new PluginExecutionAuditRecord(record));
        }
        this.ifpNodeID = message.ifpNodeID;
    }

    /**
     * Copies a message (see {@link #Message(Message)}) and gives the copy exactly the given
     * destinations.
     *
     * @param message The message to copy.
     * @param destinations The destinations of the copy.
     */
    public Message(final Message message, final Set<AddressableEntity<?>> destinations) {
        this(message);
        setDestinations(destinations);
    }

    /**
     * Copies a message (see {@link #Message(Message)}) and gives the copy the given destination
     * as its only destination.
     *
     * @param message The message to copy.
     * @param destination The destination of the copy.
     */
    public Message(final Message message, final AddressableEntity<?> destination) {
        this(message);
        clearDestinations();
        addDestination(destination);
    }

    // ------------------------------------------------------------------------------------------
    // Metadata

    /**
     * Returns the metadata value stored under the given key.
     *
     * @param key The metadata key.
     * @return The value, or null when there is none.
     */
    public Object getMetadata(final String key) {
        return metadata.get(key);
    }

    /**
     * Stores a metadata value under the given key, replacing any earlier value. Core attributes
     * can be set this way too (the serializer restores a message like this).
     *
     * @param key The metadata key.
     * @param value The value.
     */
    public void setMetadataValue(final String key, final Object value) {
        metadata.put(key, value);
    }

    /**
     * Tells whether a value is stored under the given key.
     *
     * @param key The metadata key.
     * @return true if the metadata has the key.
     */
    public boolean containsMetadata(final String key) {
        return metadata.containsKey(key);
    }

    /**
     * Removes the value stored under the given key.
     *
     * @param key The metadata key.
     * @return The removed value, or null when there was none.
     */
    public Object removeMetadata(final String key) {
        return metadata.remove(key);
    }

    /**
     * Returns a read-only view of the metadata. The view follows later changes to the message.
     *
     * @return The metadata view.
     */
    public Map<String, Object> getMetadataReadOnly() {
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Returns the metadata keys, as a snapshot: later changes to the message do not show in the
     * returned set, and the set may be iterated while the metadata changes.
     *
     * @return The metadata keys.
     */
    public Set<String> getMetadataKeys() {
        return new HashSet<>(metadata.keySet());
    }

    /**
     * Returns a deep copy of the metadata: maps, collections (including SetWrapper and
     * ListWrapper) and arrays are copied recursively; other values (strings, numbers, UUIDs,
     * URIs, connections, entities, subjects) are shared, as they are not changed in place.
     *
     * @return The copy.
     */
    public Map<String, Object> getMetadataDeepCopy() {
        return deepCopy(metadata);
    }

    /**
     * Returns the metadata as text, e.g. "{fileName=a.txt, payloadSize=12}". Arrays are shown
     * element by element.
     *
     * @return The metadata text.
     */
    public String printMetadata() {
        final StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (final Map.Entry<String, Object> entry : metadata.entrySet()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(entry.getKey()).append('=').append(valueToString(entry.getValue()));
        }
        return builder.append('}').toString();
    }

    // ------------------------------------------------------------------------------------------
    // Transaction metadata

    /**
     * Returns the transaction metadata map itself; changes to it are kept.
     *
     * @return The transaction metadata.
     */
    public Map<String, Object> getTransactionMetadata() {
        return transactionMetadata;
    }

    /**
     * Replaces the transaction metadata with the given map (kept as passed in, without a copy).
     *
     * @param transactionMetadata The new transaction metadata.
     */
    public void setTransactionMetadata(final Map<String, Object> transactionMetadata) {
        this.transactionMetadata = transactionMetadata;
    }

    /**
     * Drops all transaction metadata. A new empty map is used, so a map handed in earlier through
     * setTransactionMetadata is left as it was.
     */
    public void clearTransactionMetadata() {
        this.transactionMetadata = new HashMap<>();
    }

    // ------------------------------------------------------------------------------------------
    // Payload

    /**
     * Returns the payload.
     *
     * @return The payload.
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * Replaces the payload.
     *
     * @param payload The new payload.
     */
    public void setPayload(final Payload payload) {
        this.payload = payload;
    }

    // ------------------------------------------------------------------------------------------
    // Source, destinations, subject

    /**
     * Returns the connection this message arrived over (metadata "source").
     *
     * @return The source, or null when none was set.
     */
    public RogerConnection getSource() {
        return (RogerConnection) metadata.get(SOURCE_KEY);
    }

    /**
     * Sets the connection this message arrived over (metadata "source"). Null removes it.
     *
     * @param source The source.
     */
    public void setSource(final RogerConnection source) {
        if (source == null) {
            metadata.remove(SOURCE_KEY);
        } else {
            metadata.put(SOURCE_KEY, source);
        }
    }

    /**
     * Sets the source from the URIs of the local and the remote end.
     *
     * @param rogerUri The local URI.
     * @param peerUri The remote URI.
     */
    public void setSource(final URI rogerUri, final URI peerUri) {
        setSource(new RogerConnection(rogerUri, peerUri));
    }

    /**
     * Sets the source from the entities of the local and the remote end.
     *
     * @param rogerId The local end.
     * @param peerId The remote end.
     */
    public void setSource(final AddressableEntity<?> rogerId, final AddressableEntity<?> peerId) {
        setSource(new RogerConnection(rogerId, peerId));
    }

    /**
     * Returns the destinations (metadata "destinations"). This is the live set: changes to it
     * change the message. If the metadata holds no SetWrapper under that key (e.g. it was removed
     * or replaced with another collection), a SetWrapper with the same elements is stored first.
     *
     * @return The destinations.
     */
    @SuppressWarnings("unchecked")
    public Set<AddressableEntity<?>> getDestinations() {
        final Object value = metadata.get(DESTINATIONS_KEY);
        if (value instanceof SetWrapper) {
            return (SetWrapper<AddressableEntity<?>>) value;
        }
        final SetWrapper<AddressableEntity<?>> destinations =
                new SetWrapper<>(AddressableEntity.class.getName());
        if (value instanceof Collection) {
            destinations.addAll((Collection<AddressableEntity<?>>) value);
        }
        metadata.put(DESTINATIONS_KEY, destinations);
        return destinations;
    }

    /**
     * Replaces the destinations with the given ones. The set is copied, so later changes to it do
     * not affect the message. Null gives an empty destination set.
     *
     * @param destinations The new destinations.
     */
    public void setDestinations(final Set<AddressableEntity<?>> destinations) {
        final SetWrapper<AddressableEntity<?>> wrapper =
                new SetWrapper<>(AddressableEntity.class.getName());
        if (destinations != null) {
            wrapper.addAll(destinations);
        }
        metadata.put(DESTINATIONS_KEY, wrapper);
    }

    /**
     * Adds a destination.
     *
     * @param destination The destination.
     */
    public void addDestination(final AddressableEntity<?> destination) {
        getDestinations().add(destination);
    }

    /**
     * Adds a destination given as a bare entity (e.g. a java.net.URI); it is wrapped in an
     * AddressableEntity. An argument that already is an AddressableEntity is added as it is.
     *
     * @param entity The destination entity.
     */
    public void addDestination(final Object entity) {
        if (entity instanceof AddressableEntity) {
            addDestination((AddressableEntity<?>) entity);
        } else {
            addDestination(new AddressableEntity<>(entity));
        }
    }

    /**
     * Adds all the given destinations.
     *
     * @param destinations The destinations to add.
     */
    public void addAllDestinations(final Collection<? extends AddressableEntity<?>> destinations) {
        getDestinations().addAll(destinations);
    }

    /**
     * Removes a destination.
     *
     * @param destination The destination to remove.
     * @return true if the message had that destination.
     */
    public boolean removeDestination(final AddressableEntity<?> destination) {
        return getDestinations().remove(destination);
    }

    /**
     * Removes all destinations.
     */
    public void clearDestinations() {
        getDestinations().clear();
    }

    /**
     * Returns the authenticated subject of the sender (metadata "subject").
     *
     * @return The subject, or null when none was set.
     */
    public Subject getSubject() {
        return (Subject) metadata.get(SUBJECT_KEY);
    }

    /**
     * Sets the authenticated subject of the sender (metadata "subject"). Null removes it.
     *
     * @param subject The subject.
     */
    public void setSubject(final Subject subject) {
        if (subject == null) {
            metadata.remove(SUBJECT_KEY);
        } else {
            metadata.put(SUBJECT_KEY, subject);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Identity and control

    /**
     * Returns the message ID (metadata "messageID").
     *
     * @return The ID.
     */
    public UUID getMessageID() {
        return (UUID) metadata.get(MESSAGE_ID_KEY);
    }

    /**
     * Returns the priority (metadata "priority"); higher means more important.
     *
     * @return The priority, or 0 when none was set.
     */
    public int getPriority() {
        final Object value = metadata.get(PRIORITY_KEY);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return DEFAULT_PRIORITY;
    }

    /**
     * Sets the priority (metadata "priority"); higher means more important.
     *
     * @param priority The priority.
     */
    public void setPriority(final int priority) {
        metadata.put(PRIORITY_KEY, priority);
    }

    /**
     * Returns the ID of the IFP node this message continues from.
     *
     * @return The node ID, or null when the message has not been placed in the IFP yet.
     */
    public UUID getIFPnodeID() {
        return ifpNodeID;
    }

    /**
     * Sets the ID of the IFP node this message continues from.
     *
     * @param ifpNodeID The node ID.
     */
    public void setIFPnodeID(final UUID ifpNodeID) {
        this.ifpNodeID = ifpNodeID;
    }

    /**
     * Returns the path of the certificate (key store) this message is to be sent with
     * (metadata "certPath"). TLS clients that open one connection per destination and certificate
     * use it.
     *
     * @return The cert path, or null when none was set.
     */
    public String getCertPath() {
        final Object value = metadata.get(CERT_PATH_KEY);
        return value == null ? null : value.toString();
    }

    /**
     * Creates a child of this message, e.g. one part of a split payload or the response to a
     * request. The child has a new ID, a deep copy of this message's metadata (so it keeps the
     * source, destinations, subject and priority), the metadata "parentMessageID" holding this
     * message's ID as a String, the same IFP node ID, an empty ByteArrayPayload, no provenance
     * events and no transaction metadata.
     *
     * @return The child message.
     */
    public Message createChildMessage() {
        final Map<String, Object> childMetadata = getMetadataDeepCopy();
        childMetadata.put(MESSAGE_ID_KEY, UUID.randomUUID());
        final UUID parentID = getMessageID();
        if (parentID != null) {
            childMetadata.put(PARENT_MESSAGE_ID_KEY, parentID.toString());
        }
        final Message child = new Message(childMetadata, new ByteArrayPayload());
        child.setIFPnodeID(ifpNodeID);
        return child;
    }

    // ------------------------------------------------------------------------------------------
    // Provenance

    /**
     * Returns the provenance events. This is the live list (a ListWrapper): changes to it change
     * the message.
     *
     * @return The provenance events.
     */
    public List<PluginExecutionAuditRecord> getProvenanceEvents() {
        return provenanceEvents;
    }

    /**
     * Appends a provenance event.
     *
     * @param record The event.
     */
    public void recordProvenanceEvent(final PluginExecutionAuditRecord record) {
        provenanceEvents.add(record);
    }

    /**
     * Appends all the given provenance events, in their iteration order.
     *
     * @param records The events.
     */
    public void recordAllProvenanceEvents(final Collection<? extends PluginExecutionAuditRecord> records) {
        provenanceEvents.addAll(records);
    }

    /**
     * Returns the provenance events as text, e.g. "[[TcpServer 2ms], [Logger 0ms]]".
     *
     * @return The provenance text.
     */
    public String printProvenanceEvents() {
        return provenanceEvents.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Ordering and text forms

    /**
     * Orders messages by priority, higher priority first. Messages of equal priority compare as
     * equal.
     */
    @Override
    public int compareTo(final Message other) {
        return Integer.compare(other.getPriority(), getPriority());
    }

    /**
     * Short form: ID, source, destinations, priority and the payload's class and size.
     */
    @Override
    public String toString() {
        return "Message{" +
                "messageID=" + getMessageID() +
                ", source=" + getSource() +
                ", destinations=" + getDestinations() +
                ", priority=" + getPriority() +
                ", payload=" + describePayload() +
                '}';
    }

    /**
     * Long form: the short form's fields plus the IFP node ID, all metadata, the transaction
     * metadata keys and the provenance events.
     *
     * @return The text.
     */
    public String toStringVerbose() {
        return "Message{" +
                "messageID=" + getMessageID() +
                ", source=" + getSource() +
                ", destinations=" + getDestinations() +
                ", priority=" + getPriority() +
                ", IFPnodeID=" + ifpNodeID +
                ", payload=" + describePayload() +
                ", metadata=" + printMetadata() +
                ", transactionMetadataKeys=" + (transactionMetadata == null ? null : transactionMetadata.keySet()) +
                ", provenanceEvents=" + printProvenanceEvents() +
                '}';
    }

    /**
     * The long form of {@link #toStringVerbose()} followed by the payload bytes decoded as UTF-8.
     *
     * @return The text.
     */
    public String toStringWithPayLoadAsString() {
        final byte[] bytes = (payload == null) ? null : payload.getBytes();
        final String payloadText = (bytes == null) ? "null" : new String(bytes, Charset.forName("UTF-8"));
        return toStringVerbose() + ", payloadAsString='" + payloadText + '\'';
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /**
     * Describes the payload by class and size, e.g. "ByteArrayPayload(12 bytes)".
     */
    private String describePayload() {
        if (payload == null) {
            return "null";
        }
        final byte[] bytes = payload.getBytes();
        return payload.getClass().getSimpleName() + "(" + (bytes == null ? "null" : bytes.length + " bytes") + ")";
    }

    /**
     * Copies a payload for a message copy, so that in-place changes (setBytes, setContent) on one
     * message do not reach the other. A payload class with a public no-argument constructor gets a
     * new instance holding the same content; for any other class (e.g. JsonPayload) the payload
     * object is shared.
     */
    @SuppressWarnings("unchecked")
    private static Payload copyPayload(final Payload original) {
        if (original == null) {
            return null;
        }
        try {
            final Payload copy = original.getClass().getConstructor().newInstance();
            copy.setContent(original.getContent());
            return copy;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return original;
        }
    }

    /**
     * Deep-copies a metadata map (see {@link #getMetadataDeepCopy()}).
     */
    private static Map<String, Object> deepCopy(final Map<String, Object> map) {
        final Map<String, Object> copy = new HashMap<>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), deepCopyValue(entry.getValue()));
        }
        return copy;
    }

    /**
     * Deep-copies one metadata value: wrappers keep their class and element type, other maps,
     * lists and sets become HashMap, ArrayList and HashSet, arrays keep their component type.
     */
    @SuppressWarnings("unchecked")
    private static Object deepCopyValue(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof SetWrapper) {
            final SetWrapper<Object> original = (SetWrapper<Object>) value;
            final SetWrapper<Object> copy = new SetWrapper<>(original.getElementType());
            for (final Object element : original) {
                copy.add(deepCopyValue(element));
            }
            return copy;
        }
        if (value instanceof ListWrapper) {
            final ListWrapper<Object> original = (ListWrapper<Object>) value;
            final ListWrapper<Object> copy = new ListWrapper<>(original.getElementType());
            for (final Object element : original) {
                copy.add(deepCopyValue(element));
            }
            return copy;
        }
        if (value instanceof Map) {
            final Map<Object, Object> copy = new HashMap<>();
            for (final Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                copy.put(entry.getKey(), deepCopyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            final List<Object> copy = new ArrayList<>();
            for (final Object element : (List<Object>) value) {
                copy.add(deepCopyValue(element));
            }
            return copy;
        }
        if (value instanceof Set) {
            final Set<Object> copy = new HashSet<>();
            for (final Object element : (Set<Object>) value) {
                copy.add(deepCopyValue(element));
            }
            return copy;
        }
        if (value.getClass().isArray()) {
            final int length = Array.getLength(value);
            final Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            if (value.getClass().getComponentType().isPrimitive()) {
                System.arraycopy(value, 0, copy, 0, length);
            } else {
                for (int i = 0; i < length; ++i) {
                    Array.set(copy, i, deepCopyValue(Array.get(value, i)));
                }
            }
            return copy;
        }
        return value;
    }

    /**
     * Text form of a metadata value; arrays are shown element by element.
     */
    private static String valueToString(final Object value) {
        if (value != null && value.getClass().isArray()) {
            // Wrapping lets deepToString handle primitive arrays too; the outer brackets it adds
            // are cut off again.
            final String text = Arrays.deepToString(new Object[] {value});
            return text.substring(1, text.length() - 1);
        }
        return String.valueOf(value);
    }
}
