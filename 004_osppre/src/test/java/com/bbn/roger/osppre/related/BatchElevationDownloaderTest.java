/*
 * Runs the downloader's main against a local elevation server and checks what it writes to disk.
 * Two configuration files are copied from test resources with their placeholders filled, and the
 * WorldWind configuration property is pointed at the second. The downloader's static bounding box
 * and directory are then set, and the .bil files found after main are counted against the server's
 * map request count.
 */
package com.bbn.roger.osppre.related;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.elevationhost.ElevationServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BatchElevationDownloader's main fetches the elevation tiles of its bounding box from the
 * elevation server that the WorldWind configuration names (here the stand-in on 127.0.0.1) into
 * its file store.
 */
public class BatchElevationDownloaderTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void tilesOfTheBoxAreDownloaded() throws Exception {
        // Binding port 0 lets the system choose a free loopback port, and getPort gives the port
        // actually bound so it can be written into the elevations file.
        try (ElevationServer server = new ElevationServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            Path elevations = fill("elevations.xml", "${PORT}", "" + server.getPort());
            // The worldwind file names the elevations file by its path, so it can only be filled
            // after that file has been written.
            Path worldwind = fill("worldwind.xml", "${ELEVATIONS}", elevations.toString());
            // Set before main runs, so that the configuration WorldWind reads is the one just
            // written.
            System.setProperty("gov.nasa.worldwind.app.config.document", worldwind.toString());
            BatchElevationDownloader.minLatitude = 44.0;
            BatchElevationDownloader.maxLatitude = 44.5;
            BatchElevationDownloader.minLongitude = -71.5;
            BatchElevationDownloader.maxLongitude = -71.0;
            BatchElevationDownloader.dirpath = work.getRoot().getAbsolutePath() + File.separator + "tiles";

            BatchElevationDownloader.main(new String[0]);

            List<Path> tiles;
            try (Stream<Path> files = Files.walk(Path.of(BatchElevationDownloader.dirpath))) {
                tiles = files.filter(p -> p.toString().endsWith(".bil")).collect(Collectors.toList());
            }
            assertTrue("tiles: " + tiles, !tiles.isEmpty());
            // One map request per tile file: a fetch that was repeated or skipped would make these
            // counts differ.
            assertEquals(tiles.size(), server.getMapRequestCount());
            ByteBuffer tile = ByteBuffer.wrap(Files.readAllBytes(tiles.get(0))).order(ByteOrder.LITTLE_ENDIAN);
            // 150 by 150 samples at two bytes each gives 45000 bytes per tile.
            assertEquals(150 * 150 * 2, tile.capacity());
            // The buffer was set to little-endian, so the first two bytes read as one signed
            // 16-bit sample.
            short first = tile.getShort(0);
            assertTrue("elevation " + first, first >= 500 && first <= 1500);
        }
    }

    /**
     * Reads a resource from the source tree, replaces every occurrence of the placeholder, and
     * writes the result under the same name in the temporary folder. The path is relative, so the
     * test must run from the module directory.
     */
    private Path fill(String resource, String placeholder, String value) throws Exception {
        String text = new String(Files.readAllBytes(Path.of("src/test/resources/elevation", resource)), StandardCharsets.UTF_8);
        Path file = work.getRoot().toPath().resolve(resource);
        Files.write(file, text.replace(placeholder, value).getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
