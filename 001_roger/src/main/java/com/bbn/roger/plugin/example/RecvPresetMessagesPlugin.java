/*
 * Acts as a receiving network plugin that expects exactly one delivery per configured key and lets
 * the caller wait until all have arrived. configure turns the registry_keys list into
 * AddressableEntity values, using registry_type to pick the conversion. start registers each key
 * with the network plugin registry. send removes each message destination from the pending set and
 * rejects any destination that is not pending. stop blocks on recvdAllMessagesLock until the set
 * is empty or TIMEOUT passes. The expected order is configure, setRegistry, start, then sends,
 * then stop.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the configured keys with the network plugin registry and expects one message for
 * each of them; unexpected destinations make send fail.
 */
public class RecvPresetMessagesPlugin implements NetworkCommunicationPlugin {

  /**
   * Configuration keys for this plugin; toString yields the literal key string, which is used both
   * to read configurationOptions and to name the attribute descriptions.
   */
  public enum RequiredArguments {
    REGISTRY_TYPE("registry_type"), REGISTRY_KEYS("registry_keys");

    private String name;

    RequiredArguments(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  /**
   * Only the two required options are added in the static block; the message-attribute sets below
   * stay empty, so the plugin declares no attributes read from or written to messages.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();

  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

  static {
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription(RequiredArguments.REGISTRY_TYPE.toString(),
            "The type of registry this plugin should use", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(RequiredArguments.REGISTRY_KEYS.toString(),
            "The actual key that this plugin will supply to the registry", true, Object.class,
            false));

  }

  private String registryType;

  /**
   * Keys still waiting for a message: configure fills it, send removes entries, and stop waits for
   * it to become empty. send and stop use it only while holding recvdAllMessagesLock.
   */
  private final Set<AddressableEntity> registryKeys = new HashSet<>();

  private NetworkPluginRegistry registry;

  private boolean started = false;

  /**
   * Monitor shared by send and stop. send notifies it when the last pending key is removed, which
   * wakes a waiting stop.
   */
  private final Object recvdAllMessagesLock = new Object();

  private String name;

  private static final Logger LOGGER =
      LoggerFactory.getLogger(RecvPresetMessagesPlugin.class);

  /**
   * In milliseconds (20 seconds). It is both the length of each wait slice in stop and the total
   * time stop will wait.
   */
  private static final Long TIMEOUT = 20000L;

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext pluginContext) throws InsufficientConfigurationException {
    // Both options are required; if either is missing, nothing is read and configuration fails
    // with "Missing arguments".
    if (configurationOptions.containsKey(RequiredArguments.REGISTRY_KEYS.toString())
        && configurationOptions.containsKey(RequiredArguments.REGISTRY_TYPE.toString())) {
      this.registryType =
          (String) configurationOptions.get(RequiredArguments.REGISTRY_TYPE.toString());
      List<Object> expectedDestinations =
          (List<Object>) configurationOptions.get(RequiredArguments.REGISTRY_KEYS.toString());

      for (Object destination : expectedDestinations) {
        try {
          AddressableEntity addressableEntity;
          // registry_type holds a fully qualified class name. Callsign and URI entries must be
          // Strings. A non-String entry fails the cast with ClassCastException, which is not
          // wrapped.
          if (registryType.equals(Callsign.class.getName())) {
            addressableEntity = new AddressableEntity(new Callsign((String) destination));
          } else if (registryType.equals(URI.class.getName())) {
            addressableEntity = new AddressableEntity(new URI((String) destination));
          } else if (registryType.equals(Float.class.getName())) {
            // Float keys are expected as Double values and narrowed; for example, 2.5 becomes
            // 2.5f.
            addressableEntity = new AddressableEntity(((Double) destination).floatValue());
          } else {
            // Any other registry type wraps the configured object as is.
            addressableEntity = new AddressableEntity(destination);
          }
          this.registryKeys.add(addressableEntity);
        } catch (URISyntaxException e) {
          // Only a malformed URI string is reported this way, with the parse exception as the
          // cause.
          throw new InsufficientConfigurationException("", e);
        }
      }
    } else {
      throw new InsufficientConfigurationException("Missing arguments");
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public String getRegistryType() {
    return this.registryType;
  }

  @Override
  public void setRegistry(NetworkPluginRegistry networkPluginRegistry) {
    this.registry = networkPluginRegistry;
  }

  @Override
  public void start() {
    for (AddressableEntity addressableEntity : registryKeys) {
      try {
        // URI keys are registered as a network identity, not as the URI itself. A key with scheme
        // tcp, some host and port 5000 registers protocol tcp, that host and port 5000. A URI with
        // no port gives -1 from getPort.
        if (registryType.equals(URI.class.getName())) {
          NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
          builder.setProtocol(((URI) addressableEntity.getEntity()).getScheme());
          builder.setIpAddr(((URI) addressableEntity.getEntity()).getHost());
          builder.setPort(((URI) addressableEntity.getEntity()).getPort());
          registry.register(this, builder.getResult());
        } else {
          registry.register(this, addressableEntity.getEntity());
        }
      } catch (RogerInstantiationException e) {
        // The first registration failure aborts start, so later keys are not registered and
        // started stays false.
        throw new RuntimeException(e);
      }
    }
    // Only reached after every key has registered, so isStarted reports true only after successful
    // registration.
    setStarted(true);
  }

  @Override
  public void stop() {
    boolean timedOut = false;
    synchronized (recvdAllMessagesLock) {
      Long startTime = System.currentTimeMillis();
      // The emptiness check is repeated after every wake-up, because notifyAll, a spurious wake-up
      // or a wait that runs out all return to this point.
      while (!this.registryKeys.isEmpty()) {
        // If keys never arrive, the first wait returns after about 20000 ms, this check then
        // fails, and timedOut is set. An interrupt instead leaves timedOut false, so stop returns
        // without throwing even if keys remain.
        if (Math.abs(System.currentTimeMillis() - startTime) < TIMEOUT) {
          try {
            recvdAllMessagesLock.wait(TIMEOUT);
          } catch (InterruptedException e) {
            // An interrupt is logged, the interrupt status is restored and waiting ends.
            LOGGER.error("Interrupted", e);
            Thread.currentThread().interrupt();
            break;
          }
        } else {
          timedOut = true;
          break;
        }

      }

    }
    // Runs whether waiting succeeded, timed out or was interrupted, so the plugin is marked
    // stopped before any timeout exception is thrown.
    setStarted(false);
    if (timedOut) {
      throw new RuntimeException("Timed out waiting to receive all messages");
    }

  }

  @Override
  public boolean isStarted() {
    synchronized (this) {
      return this.started;
    }
  }

  /**
   * Guarded by the instance monitor, not recvdAllMessagesLock. notifyAll wakes any thread waiting
   * on this plugin instance.
   */
  private void setStarted(boolean started) {
    synchronized (this) {
      this.started = started;
      this.notifyAll();
    }
  }

  @Override
  public void send(Message message) throws SendFailedException {
    synchronized (recvdAllMessagesLock) {
      // Each destination must match a still-pending key. A second message to the same key
      // therefore fails. Destinations earlier in the message stay removed when a later one is
      // rejected.
      for (AddressableEntity dest : message.getDestinations()) {
        if (this.registryKeys.contains(dest)) {
          this.registryKeys.remove(dest);
          //Avoid unnecessary notifies
          if (this.registryKeys.isEmpty()) {
            recvdAllMessagesLock.notifyAll();
          }
        } else {
          throw new SendFailedException("Was NOT expecting message: " + message.toStringVerbose());
        }
      }
    }

  }

  /**
   * Exposes the same monitor that send and stop use, so outside code can synchronize or wait on it
   * together with them.
   */
  public Object getReceiveMessageLock() {
    return this.recvdAllMessagesLock;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    LOGGER.warn("This plugin is not disruption-tolerance compatable");

  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
}
