/*
 * Each test starts a gateway through start, which fills the IFP file name and the temporary folder
 * into the configuration. It sends payloads with metadata through the programmatic input and waits
 * with await for the messages at the programmatic output. Assertions cover payload bytes, metadata
 * set along the way, priorities, elapsed time and, for compression, the sizes of files written
 * under DIR. Try-with-resources closes each gateway when its test ends.
 */
package com.bbn.roger.plugin.core.qos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compression, decryption, priorities, delay and multipart conversion, each run by the IFP of a
 * gateway started from gateway/programmatic-qos.json with programmatic input and output.
 */
public class QosGatewayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * DIR is the temporary folder root, and the compression test finds level1.bin and level9.bin
     * there under the fileName each message carried.
     */
    private ProgrammaticGateway start(String ifp) throws Exception {
        return new ProgrammaticGateway("programmatic-qos.json",
                Map.of("IFP", ifp, "DIR", tmp.getRoot().getAbsolutePath()));
    }

    /** Level 9 packs tighter than level 1; both come back to the original bytes. */
    @Test
    public void compressionRoundTripAtTwoLevels() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("line ").append(i % 37).append(" of a fairly repetitive text ").append(i * 7919 % 1000).append('\n');
        }
        byte[] original = text.toString().getBytes(StandardCharsets.UTF_8);
        try (ProgrammaticGateway gw = start("compression-ifp.xml")) {
            gw.send(original, Map.of("level", 1, "fileName", "level1.bin"));
            gw.send(original, Map.of("level", 9, "fileName", "level9.bin"));
            List<Message> out = gw.await(2);
            assertEquals(2, out.size());
            for (Message m : out) {
                // The payload that comes out equals the original, while the file on disk is the
                // compressed form measured below.
                assertArrayEquals(original, m.getPayload().getBytes());
                assertEquals(0, m.getMetadata("CompressionPluginCompressedWithMode"));
                assertEquals(original.length, m.getMetadata("payloadSize"));
            }
            long size1 = Files.size(tmp.getRoot().toPath().resolve("level1.bin"));
            long size9 = Files.size(tmp.getRoot().toPath().resolve("level9.bin"));
            // Level 1 must at least halve the text, and level 9 must come out strictly smaller
            // still.
            assertTrue(size1 < original.length / 2);
            assertTrue("level 9 " + size9 + " vs level 1 " + size1, size9 < size1);
        }
    }

    /** AES with the key MessageDecryptPlugin derives from the pass-phrase "correct horse". */
    private static byte[] encryptedWithThePluginsKeyDerivation(String text) throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // Seeding a fresh SHA1PRNG before it produces any output makes its stream depend only on
        // the seed, so the same phrase always yields the same 128-bit key.
        random.setSeed("correct horse".getBytes(StandardCharsets.UTF_8));
        keyGen.init(128, random);
        // The bare "AES" transformation leaves the mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyGen.generateKey().getEncoded(), "AES"));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void decryptsAPayloadEncryptedWithThePluginsKeyDerivation() throws Exception {
        byte[] encrypted = encryptedWithThePluginsKeyDerivation("attack at dawn");

        try (ProgrammaticGateway gw = start("decrypt-ifp.xml")) {
            // The metadata names the cipher, pass-phrase, generator and key length that match the
            // derivation above.
            gw.send(encrypted, Map.of("encryptionType", "AES", "encryptionKey", "correct horse",
                    "rngAlgorithm", "SHA1PRNG", "keyBitLength", 128));
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            assertEquals("attack at dawn",
                    new String(out.get(0).getPayload().getBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The pass-phrase stays with the receiver; the message need not carry it. */
    @Test
    public void decryptsAPayloadWhoseMetadataLeavesOutTheKey() throws Exception {
        byte[] encrypted = encryptedWithThePluginsKeyDerivation("attack at dawn");

        try (ProgrammaticGateway gw = start("decrypt-ifp.xml")) {
            // Same message as the previous test except that encryptionKey is absent.
            gw.send(encrypted, Map.of("encryptionType", "AES", "rngAlgorithm", "SHA1PRNG", "keyBitLength", 128));
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            assertEquals("attack at dawn",
                    new String(out.get(0).getPayload().getBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A fixed priority first; the regex raises it on a match and leaves it on a miss. */
    @Test
    public void regexPriorityOnMatchAndMiss() throws Exception {
        try (ProgrammaticGateway gw = start("priority-ifp.xml")) {
            gw.send("URGENT: fire");
            gw.send("routine report");
            // toMap would throw on a duplicate key. The two payloads differ, and the map ignores
            // the order in which the messages arrive.
            Map<String, Integer> priorities = gw.await(2).stream().collect(Collectors.toMap(
                    m -> (String) m.getPayload().getContent(), Message::getPriority));
            assertEquals(Map.of("URGENT: fire", 8, "routine report", 3), priorities);
        }
    }

    @Test
    public void delaysEachMessage() throws Exception {
        try (ProgrammaticGateway gw = start("delay-ifp.xml")) {
            // Timing starts before send, so the measured time covers the whole path; only a lower
            // bound of one second is checked.
            long start = System.currentTimeMillis();
            gw.send("late");
            assertEquals(1, gw.await(1).size());
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
    }

    /** A file payload becomes a multipart POST and is turned back into the file. */
    @Test
    public void multipartRoundTrip() throws Exception {
        try (ProgrammaticGateway gw = start("multipart-ifp.xml")) {
            gw.send("file body".getBytes(StandardCharsets.UTF_8),
                    Map.of("MIME_Type", "text/plain", "fileName", "note.txt"));
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            Message m = out.get(0);
            assertEquals("file body", new String(m.getPayload().getBytes(), StandardCharsets.UTF_8));
            // Keys prefixed "part 1:" carry the first part's fields: its name is assetfile, and
            // its file name comes from the message's fileName.
            assertEquals("note.txt", m.getMetadata("part 1:fileName"));
            assertEquals("assetfile", m.getMetadata("part 1:name"));
            assertEquals("text/plain", m.getMetadata("MIME_Type"));
            assertEquals(true, m.getMetadata("is_multipart_post"));
        }
    }
}
