/*
 * Runs a gateway whose input filter pipeline (IFP) is swapped per test through the IFP placeholder
 * of programmatic-transform.json, sends messages in with send, and collects what leaves with
 * await. Each test then checks the output messages, and sometimes the plug-in context's common
 * store, for the effect of the chosen pipeline file. The gateway is closed by try-with-resources,
 * so each test starts from a fresh store.
 */
package com.bbn.roger.plugin.core.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Metadata, payload and JSON/HTTP transforms, each run by the IFP of a gateway started from
 * gateway/programmatic-transform.json: messages go in through the programmatic input plugin and
 * come out of the programmatic output plugin.
 */
public class TransformGatewayTest {

    @Test
    public void metadataIsAddedCountedAndThePayloadRewrittenAndConverted() throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-transform.json",
                Map.of("IFP", "metadata-payload-ifp.xml"))) {
            // one after the other: the count's first store is not atomic with its later updates
            gw.send("the cat sat on the cot".getBytes(StandardCharsets.UTF_8));
            // await is given the total number of outputs expected so far (1, then 2, later 3), so
            // the second message is sent only after the first has left the pipeline.
            gw.await(1);
            gw.send("no match".getBytes(StandardCharsets.UTF_8));
            List<Message> out = gw.await(2);
            assertEquals(2, out.size());
            // Output order is not assumed: the rewritten message is picked by its payload
            // containing "dog", the replacement of "cat".
            Message m = out.stream().filter(x -> new String(x.getPayload().getBytes(),
                    StandardCharsets.UTF_8).contains("dog")).findFirst().get();
            // The payload class is checked because the rewrite and conversion must still leave a
            // byte-array payload behind.
            assertTrue(m.getPayload() instanceof ByteArrayPayload);
            assertEquals(">> the dog sat on the cot",
                    new String(m.getPayload().getBytes(), StandardCharsets.UTF_8));
            assertEquals("north", m.getMetadata("site"));
            assertEquals(7, m.getMetadata("count"));
            assertArrayEquals(new String[] {"a", "b", "c"}, (String[]) m.getMetadata("tags"));
            // Both messages were counted under site "north", including "no match", so the stored
            // hits are 2 though only one payload was rewritten.
            assertEquals(2, gw.runner().gateway().getPluginContext().getCommonStore()
                    .retrieveValue("hits", "north"));
            // a text payload, the input the find-replace plug-in declares, is rewritten too
            gw.send("the cat as text");
            // The third output is looked for among all three returned, since their order is not
            // fixed.
            assertTrue(gw.await(3).stream().anyMatch(x -> ">> the dog as text".equals(
                    new String(x.getPayload().getBytes(), StandardCharsets.UTF_8))));
        }
    }

    @Test
    public void aMessageWithoutTheCountedMetadataStillPasses() throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-transform.json",
                Map.of("IFP", "count-ifp.xml"))) {
            // The first message has no "site" metadata; both must still come out, and only the
            // second adds to the "south" count, giving 1.
            gw.send("no site");
            gw.send("with site", Map.of("site", "south"));
            assertEquals(2, gw.await(2).size());
            assertEquals(1, gw.runner().gateway().getPluginContext().getCommonStore()
                    .retrieveValue("hits", "south"));
        }
    }

    @Test
    public void thePayloadIsEmptiedThenReplaced() throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-transform.json",
                Map.of("IFP", "replace-payload-ifp.xml"))) {
            gw.send("hello");
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            // getContent is compared with a String, so after replacement the payload's content is
            // text, not bytes.
            assertEquals("Goodbye", out.get(0).getPayload().getContent());
        }
    }

    @Test
    public void jsonFieldsBecomeMetadataHeadersPathParametersAndAForm() throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-transform.json",
                Map.of("IFP", "json-http-ifp.xml"))) {
            // Worked case: the PATHPARAM-id value 42 fills {id} in "/items/{id}", giving
            // "/items/42"; HEADER-X-Trace becomes header X-Trace; token keeps only "abc" as
            // metadata. The remaining fields form the body with spaces as "+":
            // "token=Bearer+abc&name=a+b&size=3".
            gw.send("{\"token\": \"Bearer abc\", \"HEADER-X-Trace\": \"t1\","
                            + " \"PATHPARAM-id\": 42, \"name\": \"a b\", \"size\": 3}",
                    Map.of("http_request_uri", "/items/{id}"));
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            Message m = out.get(0);
            assertEquals("abc", m.getMetadata("token"));
            assertEquals("t1", m.getMetadata("X-Trace"));
            assertEquals("/items/42", m.getMetadata("http_request_uri"));
            assertEquals("application/x-www-form-urlencoded", m.getMetadata("content-type"));
            // The header list keeps this order: the JSON header first, then the content-type added
            // for the form.
            assertEquals(List.of("X-Trace", "content-type"),
                    Arrays.asList((String[]) m.getMetadata("http_headers")));
            assertEquals("token=Bearer+abc&name=a+b&size=3",
                    new String(m.getPayload().getBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aLargeIntegerIsFormEncodedWhole() throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-transform.json",
                Map.of("IFP", "json-http-ifp.xml"))) {
            // 12345678901 is larger than the int maximum 2147483647, so it must pass through as a
            // long, written whole with no exponent.
            gw.send("{\"token\": \"Bearer abc\", \"id\": 12345678901}",
                    Map.of("http_request_uri", "/items"));
            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            assertEquals("token=Bearer+abc&id=12345678901",
                    new String(out.get(0).getPayload().getBytes(), StandardCharsets.UTF_8));
        }
    }
}
