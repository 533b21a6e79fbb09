package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;
import com.bbn.roger.plugin.core.KeyStores;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TLS with mutual authentication on both sides of the gateway: TcpNettyServerPlugin takes lines
 * from clients that present a trusted certificate, TcpNettyClientPlugin presents its own when it
 * connects to the destination. The key stores are made at test time.
 */
public class TlsGatewayTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static KeyStores stores;

    @BeforeClass
    public static void makeKeyStores() throws Exception {
        stores = new KeyStores(TMP.getRoot());
    }

    @Test
    public void linesCrossTheGatewayOverMutualTlsAndUncertifiedClientsAreRefused() throws Exception {
        int in = freePort();
        int out = freePort();
        SSLServerSocket listener = (SSLServerSocket) stores.context(true).getServerSocketFactory()
                .createServerSocket(out, 50, InetAddress.getLoopbackAddress());
        listener.setNeedClientAuth(true);
        try (TcpSink sink = new TcpSink(listener);
             GatewayRunner gw = new GatewayRunner("tls.json", Map.of("IN", "" + in, "OUT", "" + out,
                     "KEYSTORE", stores.keyStore.getPath(), "TRUSTSTORE", stores.trustStore.getPath(),
                     "PASS", KeyStores.PASS))) {
            try (SSLSocket client = (SSLSocket) stores.context(true).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), in)) {
                client.getOutputStream().write(bytes("secret line\n"));
                client.getOutputStream().flush();
                assertEquals("secret line\n", sink.awaitText("secret line\n"));
            }

            // a client without a certificate gets no line through
            try (SSLSocket client = (SSLSocket) stores.context(false).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), in)) {
                client.setSoTimeout(5000);
                client.getOutputStream().write(bytes("anonymous line\n"));
                client.getOutputStream().flush();
                client.getInputStream().read();
            } catch (IOException e) {
                // the handshake or the read fails: refused
            }
            Thread.sleep(500);
            assertFalse(sink.text().contains("anonymous"));
        }
    }
}
