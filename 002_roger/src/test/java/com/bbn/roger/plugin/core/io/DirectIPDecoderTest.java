package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * An Iridium DirectIP MO frame sent to a TCP server whose custom decoder is DirectIPDecoder
 * becomes a message with the frame's payload and its header numbers as metadata.
 */
public class DirectIPDecoderTest {

    private static final byte[] PAYLOAD = bytes("position 44N 71W");

    /** An MO frame of PAYLOAD whose header numbers are above the signed ranges of their fields. */
    private static byte[] frame() {
        ByteBuffer frame = ByteBuffer.allocate(34 + 3 + PAYLOAD.length);
        frame.put((byte) 1).putShort((short) (frame.capacity() - 3));
        frame.put((byte) 0x01).putShort((short) 28);          // MO header, length 28
        frame.putInt((int) 3_000_000_000L);                    // CDR reference, above 2^31
        frame.put(bytes("300234010753370"));                   // IMEI
        frame.put((byte) 0);                                   // status OK
        frame.putShort((short) 300).putShort((short) 40_000);  // MOMSN, MTMSN (above 2^15)
        frame.putInt(1_700_000_000);                           // session time
        frame.put((byte) 0x02).putShort((short) PAYLOAD.length).put(PAYLOAD);
        return frame.array();
    }

    @Test
    public void headerNumbersAreReadWholeAndUnsigned() throws Exception {
        int port = GatewayRunner.freePort();
        try (ProgrammaticGateway gw = new ProgrammaticGateway("directip.json", Map.of("IN", "" + port))) {
            GatewayRunner.sendTcp(port, frame());

            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            Message m = out.get(0);
            assertArrayEquals(PAYLOAD, m.getPayload().getBytes());
            assertEquals(3_000_000_000L, m.getMetadata("cdr"));
            assertEquals(300, m.getMetadata("momsn"));
            assertEquals(40_000, m.getMetadata("mtmsn"));
            assertEquals(300234010753370L, m.getMetadata("imei"));
        }
    }

    @Test
    public void aFrameArrivingInPiecesIsDecodedWhole() throws Exception {
        int port = GatewayRunner.freePort();
        try (ProgrammaticGateway gw = new ProgrammaticGateway("directip.json", Map.of("IN", "" + port))) {
            byte[] data = frame();
            // one connection, the frame in three writes: within the header, within the payload, the rest
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                OutputStream out = s.getOutputStream();
                for (int[] piece : new int[][] {{0, 20}, {20, 45}, {45, data.length}}) {
                    out.write(Arrays.copyOfRange(data, piece[0], piece[1]));
                    out.flush();
                    Thread.sleep(300);
                }
            }

            List<Message> out = gw.await(1);
            assertEquals(1, out.size());
            assertArrayEquals(PAYLOAD, out.get(0).getPayload().getBytes());
        }
    }
}
