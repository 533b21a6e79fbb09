package com.bbn.roger.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.services.GatewayRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The built-in example plugins, started from configurations as users write them.
 */
public class ExamplePluginsTest {

  private static final String DIR = "src/test/resources/com/bbn/roger/plugin/example/";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private PrintStream stderr;

  @Before
  public void captureLog() {
    stderr = System.err;
    System.setErr(new PrintStream(log, true));
  }

  @After
  public void restoreLog() {
    System.setErr(stderr);
  }

  /**
   * PeriodicMessageIngressAdapter makes three messages; the IFP logs them (LoggingPlugin) and
   * sends them to ExampleClientPlugin, registered for their destination, through the orchestrator
   * queue (ArrayBlockingQueuePlugin).
   */
  @Test
  public void periodicIngressMessagesAreLoggedAndReachTheClient() throws Exception {
    GatewayImpl gateway = GatewayRunner.start(DIR + "periodic-ingress.json",
        Collections.emptyMap(), tmp.getRoot());
    try {
      ExampleClientPlugin client = (ExampleClientPlugin) gateway.getPlugin("egress");
      assertTrue(GatewayRunner.waitFor(() -> client.getMessagesFromROGER().size() == 3, 20000));
      for (Message message : client.getMessagesFromROGER()) {
        assertEquals("marked", message.getMetadata("testMetadata"));
        assertTrue(message.getMetadata("create.timestamp") instanceof Long);
        assertEquals(8, message.getPayload().getBytes().length);
      }
      assertEquals(3, count("\\[ LoggingPlugin \\]"));
    } finally {
      gateway.shutdown();
    }
  }

  /**
   * On gateway start SendPresetMessagesPlugin sends one message per configured destination:
   * callsigns reach RecvPresetMessagesPlugin, whose stop() returns once it got all it expects, and
   * port numbers reach EchoEgressAdapter, which writes them to the log.
   */
  @Test
  public void presetMessagesReachTheirReceivers() throws Exception {
    GatewayImpl gateway = GatewayRunner.start(DIR + "preset-messages.json",
        Collections.emptyMap(), tmp.getRoot());
    try {
      ((RecvPresetMessagesPlugin) gateway.getPlugin("recv")).stop();
      assertTrue(GatewayRunner.waitFor(
          () -> count("EchoEgressAdapter - Sending message") == 1, 20000));
    } finally {
      gateway.shutdown();
    }
  }

  /**
   * The IFP hands each message to MessageDisposalWriteToFilePlugin by name, which writes it to
   * the configured file as an intentional disposal.
   */
  @Test
  public void disposedMessagesAreWrittenToTheConfiguredFile() throws Exception {
    File out = new File(tmp.getRoot(), "disposed.txt");
    GatewayImpl gateway = GatewayRunner.start(DIR + "disposal-file.json",
        Collections.singletonMap("outFile", out.getPath()), tmp.getRoot());
    try {
      assertTrue(GatewayRunner.waitFor(() -> count("\\[ LoggingPlugin \\]") == 2, 20000));
      // the writer runs right after the logger on the same worker thread, but keeps what it
      // writes in a buffer until stop, so nothing shows when it is done: a pause covers the step
      Thread.sleep(1000);
      gateway.stop();
      String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      Matcher matcher = Pattern.compile("Message Intentionally Disposed").matcher(written);
      int entries = 0;
      while (matcher.find()) {
        entries++;
      }
      assertEquals(written, 2, entries);
    } finally {
      gateway.shutdown();
    }
  }

  private int count(String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(log.toString());
    int n = 0;
    while (matcher.find()) {
      n++;
    }
    return n;
  }
}
