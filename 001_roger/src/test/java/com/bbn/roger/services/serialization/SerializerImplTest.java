/*
 * Starts one gateway for the whole class and takes its serializer from the plugin context. The
 * gateway is built from an IFP and a configuration written into a class-level temporary folder,
 * with a single logging plugin configured. Each round-trip test builds a Message, runs it through
 * toBytes and then fromBytes, and compares the copy with the original field by field. Another test
 * checks that an unsupported metadata type makes toBytes throw SerializationException. The gateway
 * is shut down once, after all tests.
 */
package com.bbn.roger.services.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.ListWrapper;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.SetWrapper;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.activation.MimeType;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages through the serializer of a running gateway (SerializationService with the built-in
 * serialization plugins), to bytes and back.
 */
public class SerializerImplTest {

  /**
   * A class rule, so the files written in startGateway stay for every test and are deleted after
   * the class.
   */
  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  /**
   * Shared by all tests; it stays null if startGateway fails before it is assigned, which
   * stopGateway checks for.
   */
  private static GatewayImpl gateway;
  private static Serializer serializer;

  @BeforeClass
  public static void startGateway() throws Exception {
    // The IFP has one start node whose request task names the plugin "logger", which the
    // configuration below defines.
    final File ifp = FOLDER.newFile("ifp.xml");
    Files.write(ifp.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\"><action><request>\n"
        + "    <task taskType=\"plugin name\" value=\"logger\"/>\n"
        + "  </request></action></startNode>\n"
        + "</ifp>\n").getBytes(StandardCharsets.UTF_8));
    final File config = FOLDER.newFile("config.json");
    // The configuration refers to the IFP by absolute path, so it does not depend on the working
    // directory.
    Files.write(config.toPath(), ("{\n"
        + "  \"name\": \"serialization-test\",\n"
        + "  \"loadPluginsFromClasspath\": true,\n"
        + "  \"ifpConfigurationFile\": \"" + ifp.getAbsolutePath() + "\",\n"
        + "  \"serviceConfigurations\": [\n"
        + "    { \"serviceType\": \"BaseService\", \"pluginConfigurations\": [\n"
        + "      { \"name\": \"logger\", \"className\": \"com.bbn.roger.plugin.example.LoggingPlugin\" } ] }\n"
        + "  ]\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));

    gateway = new GatewayImpl();
    gateway.loadConfigurationFile(config.getAbsolutePath());
    gateway.configureAndInitializeComponents();
    gateway.start();
    // The serializer is read from the running gateway and reused by every test.
    serializer = gateway.getPluginContext().getSerializer();
  }

  @AfterClass
  public static void stopGateway() {
    if (gateway != null) {
      gateway.shutdown();
    }
  }

  /**
   * One message carrying a value of every built-in metadata type, with both payload kinds (the
   * raw ByteArrayPayload and any other Payload class), survives toBytes/fromBytes.
   */
  @Test
  public void messageWithEveryMetadataTypeSurvivesTheRoundTrip() throws Exception {
    final Certificate certificate;
    // Try-with-resources closes the classpath stream once the certificate is parsed.
    try (InputStream in = getClass().getResourceAsStream("/serialization/sender-cert.pem")) {
      certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    // A writable subject with one principal and the certificate as its only public credential.
    // Private credentials are empty, and only principals and public credentials are compared after
    // the copy.
    final Subject subject = new Subject(false,
        Collections.singleton(new X500Principal("CN=sender,O=Example")),
        Collections.singleton(certificate), Collections.emptySet());
    final RogerConnection source = new RogerConnection(URI.create("tcp://127.0.0.1:9000"),
        URI.create("tcp://127.0.0.1:40000"));
    final AddressableEntity<URI> destination =
        new AddressableEntity<>(URI.create("tcp://127.0.0.1:9001"));
    final Group<String> group = new Group<>("team-blue");
    // A zoned time with fractional seconds and a region zone. ZonedDateTime.equals compares
    // date-time, offset and zone ID, so the round trip must keep all three.
    final ZonedDateTime created = ZonedDateTime.parse("2024-05-01T12:30:15.250+02:00[Europe/Paris]");
    final UUID correlation = UUID.randomUUID();
    final MimeType mimeType = new MimeType("text/plain; charset=UTF-8");
    // The element type name is carried by the wrapper and asserted separately after the copy.
    final ListWrapper<Object> list = new ListWrapper<>(String.class.getName(), Arrays.asList("a", "b"));
    final SetWrapper<Object> set = new SetWrapper<>(Integer.class.getName(), Arrays.asList(1, 2));
    final PluginExecutionAuditRecord record = new PluginExecutionAuditRecord("logger", 1000L, 1005L);

    final Message message = new Message(new StringPayload("hello"));
    message.setSource(source);
    message.setSubject(subject);
    message.addDestination(destination);
    message.addDestination(group);
    message.setPriority(7);
    // certPath is set as ordinary metadata but read back through getCertPath on the copy.
    message.setMetadataValue("certPath", "/certs/sender.pem");
    message.setMetadataValue("create.timestamp", created);
    message.setMetadataValue("correlation", correlation);
    message.setMetadataValue("origin", URI.create("http://127.0.0.1/origin"));
    message.setMetadataValue("mime", mimeType);
    message.setMetadataValue("names", new String[] {"x", "y"});
    // An empty array must come back as a String[] too; otherwise the cast in its assertion throws
    // ClassCastException.
    message.setMetadataValue("noNames", new String[0]);
    message.setMetadataValue("raw", new byte[] {1, 2, 3});
    message.setMetadataValue("list", list);
    message.setMetadataValue("set", set);
    message.setMetadataValue("lastRun", record);
    // Both payload kinds also appear as metadata values, not only as the message payload.
    message.setMetadataValue("attachment", new ByteArrayPayload(new byte[] {9, 8}));
    message.setMetadataValue("note", new StringPayload("note"));
    message.setMetadataValue("flag", true);
    // The boxed values are compared with assertEquals(Object, Object). A Long that came back as
    // Integer 3, or a Float that came back as Double 0.5, would fail.
    message.setMetadataValue("count", 3L);
    message.setMetadataValue("ratio", 0.5f);
    message.setMetadataValue("weight", 2.25d);
    // A provenance event is kept apart from the metadata and checked through getProvenanceEvents.
    message.recordProvenanceEvent(new PluginExecutionAuditRecord("ingress", 10L, 20L));

    final Message copy = serializer.fromBytes(serializer.toBytes(message));

    assertEquals(StringPayload.class, copy.getPayload().getClass());
    assertEquals("hello", ((StringPayload) copy.getPayload()).getContent());
    // The copy must keep the original message ID, not get a new one.
    assertEquals(message.getMessageID(), copy.getMessageID());
    assertEquals(source, copy.getSource());
    assertEquals(message.getDestinations(), copy.getDestinations());
    // The group destination is checked on its own, besides equality of the whole destination
    // collection.
    assertTrue(copy.getDestinations().contains(group));
    assertEquals(7, copy.getPriority());
    assertEquals("/certs/sender.pem", copy.getCertPath());
    assertEquals(subject.getPrincipals(), copy.getSubject().getPrincipals());
    assertEquals(subject.getPublicCredentials(), copy.getSubject().getPublicCredentials());
    assertEquals(created, copy.getMetadata("create.timestamp"));
    assertEquals(correlation, copy.getMetadata("correlation"));
    assertEquals(URI.create("http://127.0.0.1/origin"), copy.getMetadata("origin"));
    // MimeType is compared by its string form, which includes the charset parameter.
    assertEquals(mimeType.toString(), copy.getMetadata("mime").toString());
    assertArrayEquals(new String[] {"x", "y"}, (String[]) copy.getMetadata("names"));
    assertArrayEquals(new String[0], (String[]) copy.getMetadata("noNames"));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) copy.getMetadata("raw"));
    assertEquals(list, copy.getMetadata("list"));
    assertEquals(String.class.getName(), ((ListWrapper<?>) copy.getMetadata("list")).getElementType());
    assertEquals(set, copy.getMetadata("set"));
    assertEquals(Integer.class.getName(), ((SetWrapper<?>) copy.getMetadata("set")).getElementType());
    final PluginExecutionAuditRecord copiedRecord =
        (PluginExecutionAuditRecord) copy.getMetadata("lastRun");
    assertEquals("logger", copiedRecord.getPluginName());
    assertEquals(1000L, copiedRecord.getProcessStartTime());
    assertEquals(1005L, copiedRecord.getProcessEndTime());
    assertArrayEquals(new byte[] {9, 8}, ((ByteArrayPayload) copy.getMetadata("attachment")).getBytes());
    assertEquals("note", ((StringPayload) copy.getMetadata("note")).getContent());
    assertEquals(true, copy.getMetadata("flag"));
    assertEquals(3L, copy.getMetadata("count"));
    assertEquals(0.5f, copy.getMetadata("ratio"));
    assertEquals(2.25d, copy.getMetadata("weight"));
    // The copy must have exactly the original metadata keys, none added and none lost.
    assertEquals(message.getMetadataKeys(), copy.getMetadataKeys());
    final List<PluginExecutionAuditRecord> events = copy.getProvenanceEvents();
    assertEquals(1, events.size());
    assertEquals("ingress", events.get(0).getPluginName());
    assertEquals(10L, events.get(0).getProcessStartTime());
    assertEquals(20L, events.get(0).getProcessEndTime());

    // A message made from a map and raw bytes carries a ByteArrayPayload, which must come back as
    // that exact class.
    final Message raw = serializer.fromBytes(serializer.toBytes(new Message(
        Collections.emptyMap(), new byte[] {4, 5, 6})));
    assertEquals(ByteArrayPayload.class, raw.getPayload().getClass());
    assertArrayEquals(new byte[] {4, 5, 6}, ((ByteArrayPayload) raw.getPayload()).getBytes());
  }

  /**
   * An array whose elements are of different classes survives toBytes/fromBytes.
   */
  @Test
  public void arrayOfMixedNumbersSurvivesTheRoundTrip() throws Exception {
    final Message message = new Message();
    // A Number[] holding an Integer and a Double.
    message.setMetadataValue("numbers", new Number[] {1, 2.5d});

    final Message copy = serializer.fromBytes(serializer.toBytes(message));

    // The copy is compared as Object[], so the element classes and values must match, but not the
    // array's component type. For example, Integer 1 coming back as Long 1 would fail.
    assertArrayEquals(new Object[] {1, 2.5d}, (Object[]) copy.getMetadata("numbers"));
  }

  /**
   * A metadata value of a type no serialization plugin handles makes the whole message fail with
   * SerializationException.
   */
  @Test
  public void valueOfAnUnsupportedTypeFails() throws Exception {
    final Message message = new Message();
    // No serialization plugin handles java.awt.Point.
    message.setMetadataValue("position", new java.awt.Point(1, 2));
    try {
      serializer.toBytes(message);
      // Reached only if toBytes returns normally.
      fail("a java.awt.Point has no serialization plugin");
    } catch (final SerializationException e) {
      // The exception text must name the class; it is also the assertion message, so a failure
      // shows it.
      assertTrue(e.getMessage(), e.getMessage().contains("java.awt.Point"));
    }
  }
}
