/*
 * Stand-in for the remote plug-in host: the separate program (any language) that a gateway reaches
 * for plug-ins configured with deploymentModel OUT_OF_HOST. It answers the RogerRemotePlugin Avro
 * protocol over HTTP by running plug-in classes of this project that are on its class path, in its
 * own process. Avro IPC (avro-ipc-jetty) serves the protocol; the runtime's serializer turns the
 * messages it receives into Messages and back.
 */
package com.bbn.roger.remotehost;

import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.avro.remotePlugin.RogerRemotePlugin;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.CorePluginContext;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.serialization.AddressableEntitySerializationPlugin;
import com.bbn.roger.plugin.serialization.ArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ByteArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ListSerializationPlugin;
import com.bbn.roger.plugin.serialization.MimeTypeSerializationPlugin;
import com.bbn.roger.plugin.serialization.PayloadSerializationPlugin;
import com.bbn.roger.plugin.serialization.PluginExecutionRecordSerializationPlugin;
import com.bbn.roger.plugin.serialization.RogerConnectionSerializationPlugin;
import com.bbn.roger.plugin.serialization.SerializationPlugin;
import com.bbn.roger.plugin.serialization.SetSerializationPlugin;
import com.bbn.roger.plugin.serialization.SubjectSerializationPlugin;
import com.bbn.roger.plugin.serialization.UUIDSerializationPlugin;
import com.bbn.roger.plugin.serialization.UriSerializationPlugin;
import com.bbn.roger.plugin.serialization.ZonedDateTimeSerializationPlugin;
import com.bbn.roger.services.serialization.SerializerImpl;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.ipc.jetty.HttpServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts plug-in instances by name and answers the gateway's calls for them.
 *
 * <p>Start: {@code RemotePluginHost <port> [<address>]} (address 127.0.0.1 by default); the
 * gateway names this host in {@code remoteHosts} with the same address and port.
 */
public class RemotePluginHost implements RogerRemotePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemotePluginHost.class);

  private final SerializerImpl serializer = new SerializerImpl();
  private final PluginContext pluginContext;
  private final Map<String, Plugin> pluginsByName = new ConcurrentHashMap<>();
  private HttpServer server;

  public RemotePluginHost() {
    final List<SerializationPlugin> plugins = Arrays.asList(new ArraySerializationPlugin(),
        new ByteArraySerializationPlugin(), new ListSerializationPlugin(), new SetSerializationPlugin(),
        new MimeTypeSerializationPlugin(), new RogerConnectionSerializationPlugin(),
        new SubjectSerializationPlugin(), new UriSerializationPlugin(), new UUIDSerializationPlugin(),
        new ZonedDateTimeSerializationPlugin(), new AddressableEntitySerializationPlugin(),
        new PayloadSerializationPlugin(), new PluginExecutionRecordSerializationPlugin());
    pluginContext = new CorePluginContext(null, null, null, null, null, serializer, null, null, null,
        "remote-plugin-host", new HashMap<>());
    try {
      for (final SerializationPlugin plugin : plugins) {
        plugin.configure(new HashMap<>(), pluginContext);
        plugin.initialize();
        serializer.register(plugin);
      }
    } catch (final Exception e) {
      throw new IllegalStateException("Unable to set up the serializer", e);
    }
  }

  /**
   * Serves the protocol on the given address and port (0 picks a free port).
   */
  public void start(final String address, final int port) throws Exception {
    server = new HttpServer(new SpecificResponder(RogerRemotePlugin.class, this),
        new InetSocketAddress(address, port));
    server.start();
    LOGGER.info("Remote plug-in host listening on {}:{}", address, server.getPort());
  }

  public int getPort() {
    return server.getPort();
  }

  public void stop() {
    pluginsByName.values().forEach(plugin -> {
      if (plugin instanceof StartablePlugin) {
        ((StartablePlugin) plugin).stop();
      }
    });
    server.close();
  }

  @Override
  public List<String> getGoals(final String className) {
    final List<String> goals = new ArrayList<>();
    for (final PluginGoal goal : ((MessageProcessingPlugin) newPlugin(className)).getGoals()) {
      goals.add(goal.getGoal());
    }
    return goals;
  }

  @Override
  public String getImplementingInterface(final String className) {
    return classDescriptor(className).getImplementingInterface().getName();
  }

  @Override
  public boolean configureAndCreateNewPluginInstance(final String pluginName,
      final Map<String, Object> params) {
    final Map<String, Object> options = new HashMap<>(params);
    final String className = (String) options.remove("className");
    final Plugin plugin = newPlugin(className);
    try {
      plugin.configure(options, pluginContext);
    } catch (final Exception e) {
      throw new AvroRuntimeException("Unable to configure " + pluginName + ": " + e.getMessage(), e);
    }
    pluginsByName.put(pluginName, plugin);
    LOGGER.info("Created plug-in {} ({})", pluginName, className);
    return true;
  }

  @Override
  public boolean initializePluginInstance(final String pluginName) {
    try {
      plugin(pluginName).initialize();
    } catch (final Exception e) {
      throw new AvroRuntimeException("Unable to initialize " + pluginName + ": " + e.getMessage(), e);
    }
    return true;
  }

  @Override
  public boolean startPluginInstance(final String pluginName) {
    final Plugin plugin = plugin(pluginName);
    if (plugin instanceof StartablePlugin) {
      ((StartablePlugin) plugin).start();
    }
    return true;
  }

  @Override
  public boolean stopPluginInstance(final String pluginName) {
    final Plugin plugin = plugin(pluginName);
    if (plugin instanceof StartablePlugin) {
      ((StartablePlugin) plugin).stop();
    }
    return true;
  }

  @Override
  public AvroMessage handleMessage(final AvroMessage avroMessage, final String pluginName) {
    try {
      final Message message = serializer.fromAvro(avroMessage);
      ((BasePlugin) plugin(pluginName)).handleMessage(message);
      LOGGER.info("Plug-in {} handled message {}", pluginName, message.getMessageID());
      return serializer.toAvro(message);
    } catch (final Exception e) {
      throw new AvroRuntimeException("Plug-in " + pluginName + " failed: " + e.getMessage(), e);
    }
  }

  private Plugin plugin(final String pluginName) {
    final Plugin plugin = pluginsByName.get(pluginName);
    if (plugin == null) {
      throw new AvroRuntimeException("No plug-in named " + pluginName + " on this host");
    }
    return plugin;
  }

  @SuppressWarnings("unchecked")
  private InProcessJavaPluginClassDescriptor classDescriptor(final String className) {
    try {
      return new InProcessJavaPluginClassDescriptor(
          (Class<? extends Plugin>) Class.forName(className), null, null, null, null, null, null, null);
    } catch (final ClassNotFoundException | InstantiationException e) {
      throw new AvroRuntimeException("No plug-in class " + className + " on this host", e);
    }
  }

  private Plugin newPlugin(final String className) {
    try {
      return new PluginDescriptor(classDescriptor(className), className).newInstance();
    } catch (final InstantiationException | IllegalAccessException e) {
      throw new AvroRuntimeException("Unable to create " + className + ": " + e.getMessage(), e);
    }
  }

  public static void main(final String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: RemotePluginHost <port> [<address>]");
      System.exit(1);
    }
    final RemotePluginHost host = new RemotePluginHost();
    host.start(args.length > 1 ? args[1] : "127.0.0.1", Integer.parseInt(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    host.server.join();
  }
}
