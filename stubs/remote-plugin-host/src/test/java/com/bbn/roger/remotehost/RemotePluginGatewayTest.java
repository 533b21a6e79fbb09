package com.bbn.roger.remotehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A gateway whose IFP runs a plug-in configured OUT_OF_HOST: each message goes to the stand-in host
 * over Avro IPC/HTTP on a free loopback port, and the gateway carries on with the message the host
 * returns.
 */
public class RemotePluginGatewayTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private RemotePluginHost host;
  private GatewayImpl gateway;

  @After
  public void stop() {
    if (gateway != null) {
      gateway.shutdown();
    }
    if (host != null) {
      host.stop();
    }
  }

  @Test
  public void gatewayCarriesOnWithTheMessageTheRemotePluginReturns() throws Exception {
    host = new RemotePluginHost();
    host.start("127.0.0.1", 0);

    final File ifp = folder.newFile("ifp.xml");
    Files.write(ifp.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\"><action>\n"
        + "    <request><task taskType=\"plugin name\" value=\"upper\"/></request>\n"
        + "    <request><task taskType=\"plugin name\" value=\"out\"/></request>\n"
        + "  </action></startNode>\n"
        + "</ifp>\n").getBytes(StandardCharsets.UTF_8));
    final File config = folder.newFile("config.json");
    Files.write(config.toPath(), ("{\n"
        + "  \"name\": \"remote-test\",\n"
        + "  \"loadPluginsFromClasspath\": true,\n"
        + "  \"ifpConfigurationFile\": \"" + ifp.getAbsolutePath() + "\",\n"
        + "  \"remoteHosts\": [ { \"hostID\": \"host1\", \"remoteHostAddress\": \"127.0.0.1\",\n"
        + "    \"remotePort\": \"" + host.getPort() + "\", \"language\": \"java\" } ],\n"
        + "  \"serviceConfigurations\": [\n"
        + "    { \"serviceType\": \"BaseService\", \"pluginConfigurations\": [\n"
        + "      { \"name\": \"upper\", \"className\": \"" + UpperCasePayloadPlugin.class.getName() + "\",\n"
        + "        \"deploymentModel\": \"OUT_OF_HOST\", \"hostID\": \"host1\", \"mark\": \"seen by host1\" } ] },\n"
        + "    { \"serviceType\": \"ProgrammaticService\", \"pluginConfigurations\": [] }\n"
        + "  ]\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));

    final BlockingQueue<Message> out = new LinkedBlockingQueue<>();
    final List<String> provenance = new CopyOnWriteArrayList<>();
    gateway = new GatewayImpl();
    gateway.loadConfigurationFile(config.getAbsolutePath());
    gateway.addInputPlugin("in", (String text) -> new Message(new StringPayload(text)));
    gateway.addOutputPlugin("out", m -> {
      m.getProvenanceEvents().forEach(event -> provenance.add(event.getPluginName()));
      out.add(m);
    });
    gateway.configureAndInitializeComponents();
    gateway.start();

    gateway.addMessage("in", "hello remote");

    final Message result = out.poll(10, TimeUnit.SECONDS);
    assertNotNull("no message left the gateway", result);
    assertEquals("HELLO REMOTE", new String(result.getPayload().getBytes(), StandardCharsets.UTF_8));
    assertEquals("seen by host1", result.getMetadata("remoteMark"));
    // the records made before the output plug-in, each once: the remote call adds no copies
    assertEquals(Arrays.asList("in", "upper"), provenance);
  }
}
