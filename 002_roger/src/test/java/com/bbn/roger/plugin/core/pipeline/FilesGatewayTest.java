/*
 * Checks a files.json gateway end to end. The test writes two text files into a temporary input
 * folder, starts the gateway with the IN and OUT folders substituted, and polls until two files
 * appear in the output folder. It then inflates each written file and compares the names and
 * contents with the originals.
 */
package com.bbn.roger.plugin.core.pipeline;

import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReadFromFilePlugin turns every file of a folder into a message; the IFP compresses and
 * prioritises it and WriteToFilePlugin writes it under its file name into another folder.
 */
public class FilesGatewayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesOfAFolderAreReadCompressedAndWrittenOut() throws Exception {
        Path in = tmp.newFolder("in").toPath();
        Path out = tmp.newFolder("out").toPath();
        Map<String, String> files = Map.of("one.txt", "first file, first file, first file",
                "two.csv", "a,b,c\n1,2,3\n1,2,3\n");
        for (Map.Entry<String, String> f : files.entrySet()) {
            Files.write(in.resolve(f.getKey()), f.getValue().getBytes(StandardCharsets.UTF_8));
        }
        try (GatewayRunner gw = new GatewayRunner("files.json",
                Map.of("IN", in.toString(), "OUT", out.toString()))) {
            long end = System.currentTimeMillis() + GatewayRunner.WAIT_MILLIS;
            // The loop ends on two files or on the deadline without failing, so a timeout shows up
            // as the map mismatch below.
            while (countFiles(out) < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // A file counts as soon as it exists, so the pause gives the writer time to finish its
            // bytes before they are read.
            Thread.sleep(300);
            Map<String, String> written = new TreeMap<>();
            try (var list = Files.list(out)) {
                // Casting the method reference to Iterable lets a for-each walk the Stream, which
                // the enclosing try block closes.
                for (Path p : (Iterable<Path>) list::iterator) {
                    written.put(p.getFileName().toString(), inflate(Files.readAllBytes(p)));
                }
            }
            assertEquals(new TreeMap<>(files), written);
        }
    }

    private static long countFiles(Path dir) throws Exception {
        try (var list = Files.list(dir)) {
            return list.count();
        }
    }

    private static String inflate(byte[] bytes) throws Exception {
        // A default Inflater expects the zlib header and checksum, so each written file must be a
        // zlib stream rather than raw deflate or gzip.
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!inflater.finished()) {
            out.write(buf, 0, inflater.inflate(buf));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
