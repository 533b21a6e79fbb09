/*
 * Uses Message as plugins and services do. The tests cover adding destinations, copying a message
 * for one destination, reading and writing metadata under fixed keys such as "messageID" and
 * "destinations", deriving a child message from a parent, and ordering messages by priority in a
 * priority queue. Each test checks both what the new message holds and that the message it came
 * from is left unchanged.
 */
package com.bbn.roger.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Test;

/**
 * Message as plugins and services use it.
 */
public class MessageTest {

    @Test
    public void destinationsAddedAsEntityOrBareUriAreOneSet() throws Exception {
        URI first = new URI("tcp://127.0.0.1:9000");
        URI second = new URI("udp://127.0.0.1:9001");
        Message message = new Message(new ByteArrayPayload("hello".getBytes(StandardCharsets.UTF_8)));

        message.addDestination(new AddressableEntity<>(first));
        message.addDestination(second);
        // Adding first again is a duplicate, so the set still holds two destinations. The first
        // call passed an entity and this one passes a bare URI, and they match, so both forms land
        // in the same set.
        message.addDestination(first);

        // Both sides are turned into HashSets so that the check does not depend on iteration
        // order.
        assertEquals(new HashSet<>(Arrays.asList(new AddressableEntity<>(first), new AddressableEntity<>(second))),
                new HashSet<>(message.getDestinations()));
        assertTrue(message.getMetadata("destinations") instanceof SetWrapper);

        // A copy for one destination (as the network service splits a message) leaves the original alone.
        Message copy = new Message(message, new AddressableEntity<>(second));
        assertEquals(message.getMessageID(), copy.getMessageID());
        assertEquals(1, copy.getDestinations().size());
        assertEquals(2, message.getDestinations().size());
        // Replacing the copy's payload leaves the original's bytes as "hello", so the copy does
        // not share its payload with the original.
        copy.getPayload().setContent("bye".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), message.getPayload().getBytes());
    }

    @Test
    public void metadataIsCopiedInAndKeptUnderItsKey() {
        Map<String, Object> initial = new HashMap<>();
        initial.put("fileName", "a.txt");
        Message message = new Message(initial);
        // Changing the map after construction does not reach the message, so the constructor
        // copies the entries in.
        initial.put("fileName", "changed.txt");

        message.setMetadataValue("isQuery", true);
        assertEquals("a.txt", message.getMetadata("fileName"));
        assertEquals(Boolean.TRUE, message.getMetadata("isQuery"));
        // A message built without an ID is given a generated java.util.UUID under "messageID".
        assertTrue(message.getMetadata("messageID") instanceof UUID);
        assertTrue(message.getMetadataKeys().containsAll(Arrays.asList("fileName", "isQuery", "messageID")));
        // removeMetadata returns the value it removed.
        assertEquals("a.txt", message.removeMetadata("fileName"));
        assertFalse(message.containsMetadata("fileName"));

        // A message ID given in the metadata is kept (the serializer restores messages this way).
        UUID id = UUID.randomUUID();
        Map<String, Object> withId = new HashMap<>();
        withId.put("messageID", id);
        assertEquals(id, new Message(withId).getMessageID());
    }

    @Test
    public void childMessageKeepsParentLinkSourceDestinationsAndNode() throws Exception {
        Message parent = new Message(new ByteArrayPayload("whole".getBytes(StandardCharsets.UTF_8)));
        parent.setSource(new URI("tcp://127.0.0.1:9000"), new URI("tcp://127.0.0.1:40000"));
        parent.addDestination(new URI("tcp://127.0.0.1:9001"));
        parent.setPriority(3);
        parent.setMetadataValue("fileName", "a.zip");
        UUID node = UUID.randomUUID();
        parent.setIFPnodeID(node);

        // The child gets a new ID and holds the parent's ID as a string under "parentMessageID".
        // It keeps the parent's source, destinations, priority, other metadata and node, but
        // starts with an empty payload and no provenance events.
        Message child = parent.createChildMessage();

        assertNotEquals(parent.getMessageID(), child.getMessageID());
        assertEquals(parent.getMessageID().toString(), child.getMetadata("parentMessageID"));
        assertEquals(parent.getSource(), child.getSource());
        assertEquals(parent.getDestinations(), child.getDestinations());
        assertEquals(3, child.getPriority());
        assertEquals("a.zip", child.getMetadata("fileName"));
        assertEquals(node, child.getIFPnodeID());
        assertEquals(0, child.getPayload().getBytes().length);
        assertTrue(child.getProvenanceEvents().isEmpty());

        // The child has its own destination set, so adding here leaves the parent with one
        // destination.
        child.addDestination(new URI("tcp://127.0.0.1:9002"));
        assertEquals(1, parent.getDestinations().size());
        // The parent link is written only into the child, never back into the parent.
        assertNull(parent.getMetadata("parentMessageID"));
    }

    @Test
    public void priorityQueueHandsOutHighestPriorityFirst() {
        // The queue orders messages by their natural ordering, which hands out the highest
        // priority first: 9, then 1, then the message with no priority set.
        PriorityBlockingQueue<Message> queue = new PriorityBlockingQueue<>();
        Message low = new Message();
        Message high = new Message();
        Message none = new Message();
        low.setPriority(1);
        high.setPriority(9);
        queue.add(low);
        queue.add(none);
        queue.add(high);

        assertSame(high, queue.poll());
        assertSame(low, queue.poll());
        assertSame(none, queue.poll());
        // A message never given a priority reports 0, which is why it comes out after the one with
        // priority 1.
        assertEquals(0, none.getPriority());
    }
}
