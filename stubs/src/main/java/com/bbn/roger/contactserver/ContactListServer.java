/*
 * Stand-in for the TAK server that the ATAK plug-ins query for its contact list (a host this
 * project does not rebuild). It answers GET /Marti/api/subscriptions/all, the request that
 * GenerateGetTAKContactsPlugin makes, with the contacts it was started with as
 * {"data":[{"callsign":"..."},...]}, the JSON that TakContactEventGenerator reads. It listens on
 * 127.0.0.1, over HTTPS when the javax.net.ssl.keyStore system properties name a key store (the
 * JDK's default SSL context), otherwise over plain HTTP. The answer names its header
 * "Content-Type" in that spelling, as a web server does (the plug-ins compare the name exactly).
 */
package com.bbn.roger.contactserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;

public class ContactListServer {

  /** The request path of the contact list. */
  public static final String CONTACTS_PATH = "/Marti/api/subscriptions/all";

  private final List<String> callsigns;
  private ServerSocket server;

  public ContactListServer(final List<String> callsigns) {
    this.callsigns = callsigns;
  }

  /**
   * Starts listening on 127.0.0.1 at the given port (0: a free one, see getPort).
   */
  public void start(final int port) throws IOException, NoSuchAlgorithmException {
    final InetAddress address = InetAddress.getLoopbackAddress();
    if (System.getProperty("javax.net.ssl.keyStore") != null) {
      server = SSLContext.getDefault().getServerSocketFactory().createServerSocket(port, 50, address);
    } else {
      server = new ServerSocket(port, 50, address);
    }
    final Thread acceptor = new Thread(this::acceptLoop, "contact-list-server");
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void stop() {
    try {
      server.close();
    } catch (IOException e) {
      // closing anyway
    }
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try (Socket connection = server.accept()) {
        answer(connection);
      } catch (IOException e) {
        // a closed server ends the loop; a failed connection is dropped
      }
    }
  }

  /** Reads one request (request line and headers) and answers it; the connection then closes. */
  private void answer(final Socket connection) throws IOException {
    final BufferedReader in = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
    final String requestLine = in.readLine();
    String header = in.readLine();
    while (header != null && !header.isEmpty()) {
      header = in.readLine();
    }
    final String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
    final OutputStream out = connection.getOutputStream();
    if (parts.length < 2 || !"GET".equals(parts[0])
        || !CONTACTS_PATH.equals(parts[1].split("\\?")[0])) {
      out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
          .getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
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
    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json;charset=UTF-8\r\n"
        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
        .getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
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
