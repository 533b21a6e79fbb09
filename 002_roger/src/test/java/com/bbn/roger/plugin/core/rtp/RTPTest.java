package com.bbn.roger.plugin.core.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.core.GatewayRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ffmpeg (from the PATH; .ci/run installs it) makes a short test-card video file. RTPClientPlugin
 * takes it in by running ffmpeg, which turns it into MJPEG, and cuts that into chunk messages.
 * The IFP hands every chunk to code (a programmatic output plug-in), routes it to RTPServerPlugin,
 * which streams what it is sent over RTP through another ffmpeg, and to
 * RTPPerformanceMonitorEgressPlugin, which writes a CSV row per message.
 */
public class RTPTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /** Where RTPPerformanceMonitorEgressPlugin writes, relative to the working directory. */
    private static final File MONITOR_CSV = new File("src/test/resources/output_rtp.csv");

    private static final List<Message> CHUNKS = new CopyOnWriteArrayList<>();
    private static String ffmpeg;
    private static String source;
    private DatagramSocket rtpReceiver;
    private GatewayImpl gateway;

    @BeforeClass
    public static void makeVideo() throws Exception {
        ffmpeg = ffmpeg();
        File video = new File(TMP.getRoot(), "testsrc.ts");
        Process make = new ProcessBuilder(ffmpeg, "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=duration=8:size=160x120:rate=10", "-c:v", "mpeg2video", "-f", "mpegts",
                video.getAbsolutePath()).redirectErrorStream(true).start();
        String makeOutput = new String(make.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("ffmpeg did not finish", make.waitFor(30, TimeUnit.SECONDS));
        assertEquals("ffmpeg: " + makeOutput, 0, make.exitValue());
        // a URI with a scheme: the source of the chunk messages
        source = video.toURI().toString();
    }

    /** Starts the gateway of rtp.json with the given IFP. */
    private void startGateway(String ifp) throws Exception {
        rtpReceiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        rtpReceiver.setSoTimeout(500);
        String config = new String(Files.readAllBytes(Path.of("src/test/resources/gateway/rtp.json")),
                StandardCharsets.UTF_8)
                .replace("${IFP}", ifp)
                .replace("${FFMPEG}", ffmpeg)
                .replace("${SOURCE}", source)
                .replace("${DIR}", TMP.getRoot().getAbsolutePath())
                .replace("${RTP}", "" + rtpReceiver.getLocalPort());
        Path file = Files.createTempFile("rtp", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.getBytes(StandardCharsets.UTF_8));
        gateway = new GatewayImpl();
        try {
            gateway.loadConfigurationFile(file.toString());
            gateway.addOutputPlugin("chunks", CHUNKS::add);
            gateway.configureAndInitializeComponents();
            gateway.start();
        } catch (Exception e) {
            gateway.shutdown();
            throw e;
        }
    }

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.shutdown();
        }
        rtpReceiver.close();
        MONITOR_CSV.delete();
    }

    /** The ffmpeg on the PATH. */
    private static String ffmpeg() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File candidate = new File(dir, "ffmpeg");
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        throw new AssertionError("ffmpeg is not on the PATH (apt-get install ffmpeg)");
    }

    /** Waits until the chunk count has not changed for a second: the stream has ended. */
    private static List<Message> awaitStreamEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 3 * GatewayRunner.WAIT_MILLIS;
        int last = -1;
        while (System.currentTimeMillis() < end && (CHUNKS.isEmpty() || CHUNKS.size() != last)) {
            last = CHUNKS.size();
            Thread.sleep(1000);
        }
        List<Message> chunks = new ArrayList<>(CHUNKS);
        chunks.sort(Comparator.comparingInt(m -> (Integer) m.getMetadata("sequenceNumber")));
        return chunks;
    }

    /** Waits until the monitor's CSV has not grown for a second: the stream has ended. */
    private static List<String> awaitRows() throws Exception {
        long end = System.currentTimeMillis() + 3 * GatewayRunner.WAIT_MILLIS;
        int last = -1;
        List<String> rows = List.of();
        while (System.currentTimeMillis() < end && (rows.isEmpty() || rows.size() != last)) {
            last = rows.size();
            Thread.sleep(1000);
            rows = MONITOR_CSV.exists() ? Files.readAllLines(MONITOR_CSV.toPath()) : List.of();
        }
        return rows;
    }

    @Test
    public void theClientTakesInTheStreamAsNumberedMjpegChunks() throws Exception {
        startGateway("rtp-chunks-ifp.xml");
        List<Message> chunks = awaitStreamEnd();
        assertTrue("chunks: " + chunks.size(), chunks.size() > 1);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Set<Object> streams = new HashSet<>();
        for (int i = 0; i < chunks.size(); i++) {
            Message chunk = chunks.get(i);
            assertEquals(i, chunk.getMetadata("sequenceNumber"));
            byte[] bytes = chunk.getPayload().getBytes();
            assertTrue(bytes.length > 0 && bytes.length <= 2048);
            stream.writeBytes(bytes);
            streams.add(chunk.getMetadata("streamUUID"));
            assertEquals(new RogerConnection(new URI(source), new URI(source)), chunk.getMetadata("source"));
        }
        assertEquals(1, streams.size());

        // the chunks in order are MJPEG: JPEG frames of the test card, one after the other
        byte[] mjpeg = stream.toByteArray();
        List<Integer> frameStarts = new ArrayList<>();
        for (int i = 0; i + 2 < mjpeg.length; i++) {
            if ((mjpeg[i] & 0xff) == 0xff && (mjpeg[i + 1] & 0xff) == 0xd8 && (mjpeg[i + 2] & 0xff) == 0xff) {
                frameStarts.add(i);
            }
        }
        assertEquals(0, (int) frameStarts.get(0));
        assertTrue("frames: " + frameStarts.size(), frameStarts.size() > 5);
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(mjpeg, 0, frameStarts.get(1)));
        assertNotNull(frame);
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
    }

    @Test
    public void theServerStreamsWhatItIsSentAsRtpAndTheMonitorRecordsEachMessage() throws Exception {
        startGateway("rtp-send-ifp.xml");
        // RTP version 2, payload type 26 (JPEG)
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        long end = System.currentTimeMillis() + 3 * GatewayRunner.WAIT_MILLIS;
        boolean received = false;
        while (!received && System.currentTimeMillis() < end) {
            try {
                rtpReceiver.receive(packet);
                received = true;
            } catch (SocketTimeoutException e) {
                // keep waiting
            }
        }
        assertTrue("no RTP packet came", received);
        assertEquals(0x80, packet.getData()[0] & 0xc0);
        assertEquals(26, packet.getData()[1] & 0x7f);

        // one row per chunk: message ID, latency in ns, payload size, priority
        List<String> rows = awaitRows();
        assertTrue("rows: " + rows.size(), rows.size() > 1);
        Set<String> ids = new HashSet<>();
        for (String row : rows) {
            String[] cells = row.split(",");
            assertEquals(row, 4, cells.length);
            ids.add(cells[0]);
            assertTrue(row, Long.parseLong(cells[1]) >= 0);
            int size = Integer.parseInt(cells[2]);
            assertTrue(row, size > 0 && size <= 2048);
        }
        assertEquals(rows.size(), ids.size());
    }
}
