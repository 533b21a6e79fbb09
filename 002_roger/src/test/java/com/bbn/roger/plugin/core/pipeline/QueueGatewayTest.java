package com.bbn.roger.plugin.core.pipeline;

import static org.junit.Assert.assertEquals;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Each 002 queue serves as the orchestrator's queue plugin, named by class in the configuration's
 * orchestratorQueuePlugin and loaded from the plug-in container: every message passes the IFP
 * (two nodes, so it goes through the queue twice) and comes out of the programmatic output.
 */
public class QueueGatewayTest {

    private static List<String> passThree(String queueClass) throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-queue.json",
                Map.of("QUEUE", queueClass, "IFP", "urgent-ifp.xml"))) {
            gw.send("URGENT one");
            gw.send("two");
            gw.send("three");
            List<String> payloads = new ArrayList<>();
            for (Message m : gw.await(3)) {
                payloads.add(m.getPayload().getContent() + "@" + m.getPriority());
            }
            payloads.sort(null);
            return payloads;
        }
    }

    @Test
    public void priorityBlockingQueue() throws Exception {
        assertEquals(List.of("URGENT one@8", "three@1", "two@1"),
                passThree(PriorityBlockingQueuePlugin.class.getName()));
    }

    @Test
    public void binnedPriorityQueue() throws Exception {
        assertEquals(List.of("URGENT one@8", "three@1", "two@1"),
                passThree(BinnedPriorityQueueWithSchedulerPlugin.class.getName()));
    }

    @Test
    public void stack() throws Exception {
        assertEquals(List.of("URGENT one@8", "three@1", "two@1"),
                passThree(StackPlugin.class.getName()));
    }

    /**
     * UnzipPlugin splits a zip of three files into three messages; the aggregate queue holds them
     * until the third arrives and hands on one message that ZipCombiner made of all three.
     */
    @Test
    public void aggregateQueueEmitsOneCombinedMessageAfterAllParts() throws Exception {
        Map<String, String> files = Map.of("a.txt", "alpha", "b.txt", "bravo", "c.txt", "charlie");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> f : new TreeMap<>(files).entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                out.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        try (ProgrammaticGateway gw = new ProgrammaticGateway("programmatic-queue.json",
                Map.of("QUEUE", QueueAggregatePlugin.class.getName(), "IFP", "unzip-ifp.xml"))) {
            gw.send(zip.toByteArray(), Map.of("MIME_Type", "application/zip", "fileName", "abc.zip"));
            gw.await(1);
            List<Message> out = gw.collect(500);
            assertEquals(1, out.size());
            Map<String, String> entries = new TreeMap<>();
            try (ZipInputStream in = new ZipInputStream(
                    new ByteArrayInputStream(out.get(0).getPayload().getBytes()))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals(files, entries);
            assertEquals("abc.zip", out.get(0).getMetadata("fileName"));
        }
    }
}
