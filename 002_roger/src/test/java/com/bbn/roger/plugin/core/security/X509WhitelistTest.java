/*
 * The certificates, the TLS-in gateway and the TCP sink are created once and shared by both tests.
 * Each test connects over TLS with one user's certificate and sends a line; alice's CA is on the
 * whitelist, mallory's is trusted only by the TLS server.
 */
package com.bbn.roger.plugin.core.security;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.net.InetAddress;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS server requiring client certificates (it trusts both test CAs), the SecurityService's
 * SUBJECT_VALIDATION goal with X509WhitelistPlugin (whose trust store holds only the trusted CA),
 * then TCP out.
 */
public class X509WhitelistTest {

    private static TestCertificates certs;
    private static int in;
    private static TcpSink sink;
    private static GatewayRunner gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        certs = new TestCertificates();
        in = freePort();
        int out = freePort();
        sink = new TcpSink(out);
        // CERTS points the gateway config at the folder holding the generated key and trust
        // stores.
        gateway = new GatewayRunner("security-x509.json",
                Map.of("IN", "" + in, "OUT", "" + out, "CERTS", certs.dir().toString()));
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // Null checks cover a @BeforeClass that failed part way through.
        if (gateway != null) {
            gateway.close();
        }
        if (sink != null) {
            sink.close();
        }
    }

    private static void sendOverTls(String user, String line) throws Exception {
        try (SSLSocket socket = (SSLSocket) certs.clientContext(user).getSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), in)) {
            // An explicit handshake makes a TLS failure surface here rather than at the first
            // write.
            socket.startHandshake();
            socket.getOutputStream().write(bytes(line));
            socket.getOutputStream().flush();
            // Waits 300 ms before the socket is closed.
            Thread.sleep(300);
        }
    }

    @Test
    public void aChainFromTheWhitelistedCaPasses() throws Exception {
        sendOverTls("alice", "from alice\n");
        assertTrue(sink.awaitText("from alice\n").contains("from alice\n"));
    }

    @Test
    public void aChainTheTlsServerAcceptsButTheWhitelistDoesNotTrustIsRefused() throws Exception {
        // the handshake succeeds (the server trusts the other CA too), so refusal is the whitelist's
        sendOverTls("mallory", "from mallory\n");
        // Absence cannot be awaited, so the test waits a fixed 1.5 s before looking.
        Thread.sleep(1500);
        // The sink is shared and may hold alice's line, so only mallory's text is checked for.
        assertFalse(sink.text().contains("mallory"));
    }
}
