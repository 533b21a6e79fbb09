/*
 * Builds a transport record with a byte payload, metadata of several kinds (a string, an int, a
 * UUID record and a set of addressable entities) and one provenance record. It writes the record
 * with the Avro binary encoder and reads it back with a reader on the same schema. The record that
 * comes back must equal the original, and its payload and plain metadata values must read the
 * same.
 */
package com.bbn.roger.avro.message;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.junit.Test;

/**
 * The generated transport record survives Avro binary encoding, payload and metadata included.
 */
public class AvroMessageRoundTripTest {

    @Test
    public void messageWithPayloadAndMetadataRoundTrips() throws Exception {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("fileName", "a.txt");
        metadata.put("priority", 4);
        // UUID, URI and AddressableEntity resolve to the record classes of this package, not to
        // java.util or java.net, because neither of those is imported.
        metadata.put("messageID", new UUID("0b5a4c6e-8f8e-4a57-9d5e-4b1f2a3c4d5e"));
        // The set wrapper carries the element class name along with the elements.
        metadata.put("destinations", new AvroSetWrapper("com.bbn.roger.message.AddressableEntity",
                Arrays.<Object>asList(new AddressableEntity("tcp://127.0.0.1:9000",
                        new URI("tcp://127.0.0.1:9000"), false))));
        AvroMessage original = AvroMessage.newBuilder()
                .setPayload(new AvroByteArrayPayload(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8))))
                .setMetadata(metadata)
                .setProvenanceEvents(new AvroListWrapper("com.bbn.roger.message.PluginExecutionAuditRecord",
                        new ArrayList<>(Arrays.<Object>asList(new PluginExecutionRecord("logger", 10L, 12L)))))
                .build();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing null makes the factory create a new encoder instead of reusing one.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new SpecificDatumWriter<>(AvroMessage.getClassSchema()).write(original, encoder);
        // The binary encoder buffers its output, so without this flush the byte array could be
        // incomplete.
        encoder.flush();

        // A null reuse argument makes the reader return a new record rather than fill an existing
        // one.
        AvroMessage read = new SpecificDatumReader<AvroMessage>(AvroMessage.getClassSchema())
                .read(null, DecoderFactory.get().binaryDecoder(out.toByteArray(), null));

        assertEquals(original, read);
        AvroByteArrayPayload payload = (AvroByteArrayPayload) read.getPayload();
        assertEquals("hello", StandardCharsets.UTF_8.decode(payload.getValue()).toString());
        assertEquals("a.txt", read.getMetadata().get("fileName"));
        assertEquals(4, read.getMetadata().get("priority"));
    }
}
