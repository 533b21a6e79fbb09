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
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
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
 * The server test feeds the client from a live source instead (see {@link #liveSource()}).
 */
public class RTPTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /** Where RTPPerformanceMonitorEgressPlugin writes, relative to the working directory. */
    private static final File MONITOR_CSV = new File("src/test/resources/output_rtp.csv");

    /** The client's chunk size. */
    private static final int CHUNK = 2048;
    /** The client's chunk size with the live source: more than the 64 KB a pipe holds. */
    private static final int LIVE_CHUNK = 1 << 17;

    private static final List<Message> CHUNKS = new CopyOnWriteArrayList<>();
    private static String ffmpeg;
    private static String source;
    private DatagramSocket rtpReceiver;
    private ServerSocket liveSource;
    private final CountDownLatch gatewayStarted = new CountDownLatch(1);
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

    /**
     * A live source on a free loopback port for the client's ffmpeg (tcp://127.0.0.1:port): once
     * the gateway has started, it sends uncompressed YUV4MPEG frames of random grey noise, one
     * every 40 ms, then ends the stream. Each frame becomes a JPEG of over 4 KB, which the client,
     * reading up to {@link #LIVE_CHUNK} bytes at a time, passes on whole as one chunk.
     * <p>
     * The gateway's worker threads hand the chunks to the server in any order, and the server
     * writes them to its ffmpeg as they come. That ffmpeg names no input format and guesses it from
     * the first bytes: it recognises JPEG at once only if they are the start of a frame larger than
     * its first 2 KB look; otherwise it waits for megabytes of input and streams nothing. The test
     * card file's chunks all arrive at once and cut frames (the first frame, the only one over
     * 2 KB, into three), so the outcome depended on which chunk a worker thread delivered first.
     */
    private String liveSource() throws IOException {
        liveSource = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread feeder = new Thread(() -> {
            try (Socket client = liveSource.accept(); OutputStream out = client.getOutputStream()) {
                gatewayStarted.await();
                out.write("YUV4MPEG2 W160 H120 F10:1 Ip A1:1 C420jpeg\n".getBytes(StandardCharsets.US_ASCII));
                Random random = new Random(1);
                byte[] frame = new byte[160 * 120 * 3 / 2];
                for (int i = 0; i < 80; i++) {
                    random.nextBytes(frame);
                    // no colour: the chroma planes after the luma are mid grey
                    Arrays.fill(frame, 160 * 120, frame.length, (byte) 128);
                    out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(frame);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (IOException | InterruptedException e) {
                // the test is over
            }
        }, "live-source");
        feeder.setDaemon(true);
        feeder.start();
        return "tcp://127.0.0.1:" + liveSource.getLocalPort();
    }

    /** Starts the gateway of rtp.json with the given IFP. */
    private void startGateway(String ifp) throws Exception {
        startGateway(ifp, source, CHUNK);
    }

    /**
     * Starts the gateway of rtp.json with the given IFP, the client reading the given source in
     * chunks of at most the given size.
     */
    private void startGateway(String ifp, String source, int chunkSize) throws Exception {
        rtpReceiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        rtpReceiver.setSoTimeout(500);
        String config = new String(Files.readAllBytes(Path.of("src/test/resources/gateway/rtp.json")),
                StandardCharsets.UTF_8)
                .replace("${IFP}", ifp)
                .replace("${FFMPEG}", ffmpeg)
                .replace("${SOURCE}", source)
                .replace("${CHUNK}", "" + chunkSize)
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
        gatewayStarted.countDown();
    }

    @After
    public void stopGateway() throws IOException {
        if (gateway != null) {
            gateway.shutdown();
        }
        rtpReceiver.close();
        if (liveSource != null) {
            liveSource.close();
        }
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

    /**
     * Waits until the chunk count has not changed for a second and no chunk is still on its way
     * through the worker threads (the numbers run from 0 to the count less one): the stream has
     * ended. Returns the chunks in number order.
     */
    private static List<Message> awaitStreamEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 3 * GatewayRunner.WAIT_MILLIS;
        int last = -1;
        List<Message> chunks = List.of();
        while (System.currentTimeMillis() < end && (chunks.isEmpty() || chunks.size() != last
                || (Integer) chunks.get(chunks.size() - 1).getMetadata("sequenceNumber") != chunks.size() - 1)) {
            last = chunks.size();
            Thread.sleep(1000);
            chunks = new ArrayList<>(CHUNKS);
            chunks.sort(Comparator.comparingInt(m -> (Integer) m.getMetadata("sequenceNumber")));
        }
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
            assertTrue(bytes.length > 0 && bytes.length <= CHUNK);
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
        startGateway("rtp-send-ifp.xml", liveSource(), LIVE_CHUNK);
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
            assertTrue(row, size > 0 && size <= LIVE_CHUNK);
        }
        assertEquals(rows.size(), ids.size());
    }
}
