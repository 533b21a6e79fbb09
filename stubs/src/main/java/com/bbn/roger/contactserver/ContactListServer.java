/*
 * Stand-in for the TAK server that the ATAK plug-ins query for its contact list (a host this
 * project does not rebuild). It answers GET /Marti/api/subscriptions/all, the request that
 * GenerateGetTAKContactsPlugin makes, with the contacts it was started with as
 * {"data":[{"callsign":"..."},...]}, the JSON that TakContactEventGenerator reads. It listens on
 * 127.0.0.1, over HTTPS when the javax.net.ssl.keyStore system properties name a key store (the
 * JDK's default SSL context), otherwise over plain HTTP.
 */
package com.bbn.roger.contactserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

public class ContactListServer {

  /** The request path of the contact list. */
  public static final String CONTACTS_PATH = "/Marti/api/subscriptions/all";

  private final List<String> callsigns;
  private HttpServer server;

  public ContactListServer(final List<String> callsigns) {
    this.callsigns = callsigns;
  }

  /**
   * Starts listening on 127.0.0.1 at the given port (0: a free one, see getPort).
   */
  public void start(final int port) throws IOException, NoSuchAlgorithmException {
    final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    if (System.getProperty("javax.net.ssl.keyStore") != null) {
      final HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
      server = https;
    } else {
      server = HttpServer.create(address, 0);
    }
    server.createContext("/", this::answer);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(final HttpExchange exchange) throws IOException {
    if (!"GET".equals(exchange.getRequestMethod())
        || !CONTACTS_PATH.equals(exchange.getRequestURI().getPath())) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    final StringBuilder json = new StringBuilder("{\"data\":[");
    for (int i = 0; i < callsigns.size(); i++) {
      if (i > 0) {
        json.append(',');
      }
      json.append("{\"callsign\":\"").append(escape(callsigns.get(i))).append("\"}");
    }
    json.append("]}");
    final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String escape(final String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Usage: ContactListServer &lt;port&gt; &lt;callsign&gt;...
   */
  public static void main(final String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: ContactListServer <port> <callsign>...");
      System.exit(2);
    }
    final ContactListServer contactServer =
        new ContactListServer(Arrays.asList(Arrays.copyOfRange(args, 1, args.length)));
    contactServer.start(Integer.parseInt(args[0]));
    System.out.println("Contact list server on 127.0.0.1:" + contactServer.getPort() + " with "
        + contactServer.callsigns);
  }
}
