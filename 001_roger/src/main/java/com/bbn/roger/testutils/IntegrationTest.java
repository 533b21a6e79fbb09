/*
 * Provides integration tests with helpers that run a gateway on a background thread and block
 * until it is started, stopped or shut down. Further helpers cover message hashing and
 * audit-record checks. Each wait holds the gateway's monitor and calls wait on it: a notify on the
 * gateway object ends a wait early, otherwise each wait runs its full timeout, and the state is
 * rechecked after every wakeup. A start that does not finish in time shuts the gateway down and
 * throws. Hashes are SHA-256, rendered as uppercase hex.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.Gateway;
import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.storage.CommonStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for integration tests with generic useful methods.
 */
public class IntegrationTest {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(IntegrationTest.class);

  private static final String INTERRUPTED_EXCEPTION_MESSAGE =
          "Caught interrupted exception";
  /**
   * Starts a gateway on a new thread.
   * @param gateway the gateway to start
   * @param configFile the config file
   * @param timeout the timeout, in milliseconds
   */
  protected void startGateway(final GatewayImpl gateway,
                              final String configFile,
                              final long timeout,
                              final CommonStore commonStore) {
    // Loading, configuring and starting run off the caller's thread. Any exception is only logged,
    // so the caller sees a failure as the start timeout.
    Thread gatewayThread = new Thread() {
      public void run() {
        try {
          LOGGER.info("CURRENT DIRECTORY: {}", System.getProperty("user.dir"));
          gateway.loadConfigurationFile(configFile);
          gateway.configureAndInitializeComponents(commonStore);
          gateway.start();
        } catch (Exception e) {
          LOGGER.error("Gateway exception", e);
        }
      }
    };

    gatewayThread.start();

    synchronized (gateway) {
      Long startTime = System.currentTimeMillis();
      // Each wait can last a whole timeout, so the total can exceed it. With a 5000 ms timeout, a
      // wakeup at 4000 ms without the gateway started leads to another wait of up to 5000 ms.
      while (!gateway.isStarted()) {
        Long currentTime = System.currentTimeMillis();
        // Elapsed time is compared as an absolute value, so a backward clock step still counts
        // toward the timeout.
        if (Math.abs(currentTime - startTime) < timeout) {
          try {
            gateway.wait(timeout);
          } catch (InterruptedException e) {
            LOGGER.error(INTERRUPTED_EXCEPTION_MESSAGE, e);
          }
        } else {
          LOGGER.warn(
                  "Current time: {}, start time: {}, difference: {}, timeout: {}",
                  currentTime, startTime, Math.abs(currentTime - startTime), timeout);
          break;
        }
      }

      if (!gateway.isStarted()) {
        // Stack dumps are gathered only at debug level, listing each thread's name followed by its
        // frames.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Dumping stack trace of all threads:");
          Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
          for (Thread t : threadSet) {
            LOGGER.debug("Thread [" + t.getName() + "]:");
            StackTraceElement[] elements = t.getStackTrace();
            for (StackTraceElement e : elements) {
              LOGGER.debug("\t" + e.toString());
            }
          }
        }

        LOGGER.warn("Shutting down gateway, because gateway start timed out");
        // The gateway is shut down before throwing. If that shutdown also times out, its exception
        // is thrown in place of the start-timeout one.
        shutdownGateway(gateway, timeout);
        throw new RuntimeException("Timed out waiting for gateway to start");
      }
    }

    LOGGER.info("Gateway has started.");
  }

  /**
   * Starts a gateway on a new thread.
   * @param gateway the gateway to start
   * @param configFile the config file
   * @param timeout the timeout, in milliseconds
   */
  protected void startGateway(final Gateway gateway, final String configFile,
    final long timeout) {
    // Works like the CommonStore overload, but calls the no-argument
    // configureAndInitializeComponents and skips the stack dump on timeout.
    Thread gatewayThread = new Thread() {
      public void run() {
        try {
          LOGGER.info("CURRENT DIRECTORY: {}", System.getProperty("user.dir"));
          gateway.loadConfigurationFile(configFile);
          gateway.configureAndInitializeComponents();
          gateway.start();
        } catch (Exception e) {
          LOGGER.error("Gateway exception", e);
        }
      }
    };

    gatewayThread.start();

    synchronized (gateway) {
      Long startTime = System.currentTimeMillis();
      // The loop condition combines the started check and the elapsed check, so on timeout control
      // falls through to the check below.
      while (!gateway.isStarted()
        && Math.abs(System.currentTimeMillis() - startTime) < timeout) {
        try {
          gateway.wait(timeout);
        } catch (InterruptedException e) {
          LOGGER.error(INTERRUPTED_EXCEPTION_MESSAGE, e);
        }
      }

      if (!gateway.isStarted()) {
        LOGGER.warn("Shutting down gateway, because gateway start timed out");
        shutdownGateway(gateway, timeout);
        throw new RuntimeException("Timed out waiting for gateway to start");
      }
    }

    LOGGER.info("Gateway has started.");
  }

  /**
   * Shuts down a gateway.
   * @param gateway the gateway to shut down
   * @param timeout the timeout, in milliseconds
   */
  protected void shutdownGateway(final Gateway gateway, final long timeout) {
    // Shutdown is requested before taking the monitor, and the loop then waits for isShutdown.
    gateway.shutdown();
    synchronized (gateway) {
      Long startTime = System.currentTimeMillis();
      while (!gateway.isShutdown()
        && Math.abs(System.currentTimeMillis() - startTime) < timeout) {
        try {
          gateway.wait(timeout);
        } catch (InterruptedException e) {
          LOGGER.error(INTERRUPTED_EXCEPTION_MESSAGE, e);
        }
      }

      if (!gateway.isShutdown()) {
        throw new RuntimeException("Timed out waiting for gateway to shut down");
      }
    }

    LOGGER.warn("Gateway has shut down.");
  }

  /**
   * Stops a gateway (puts it back into initialized mode).
   * @param gateway the gateway to shut down
   * @param timeout the timeout, in milliseconds
   */
  protected void stopGateway(final Gateway gateway, final long timeout) {
    // Stopping returns the gateway to its initialized state. The wait ends once isStarted turns
    // false.
    gateway.stop();
    synchronized (gateway) {
      Long startTime = System.currentTimeMillis();
      while (gateway.isStarted()
        && Math.abs(System.currentTimeMillis() - startTime) < timeout) {
        try {
          gateway.wait(timeout);
        } catch (InterruptedException e) {
          LOGGER.error(INTERRUPTED_EXCEPTION_MESSAGE, e);
        }
      }

      if (gateway.isStarted()) {
        throw new RuntimeException("Timed out waiting for gateway to stop");
      }
    }

    LOGGER.warn("Gateway has stopped.");
  }

  protected String getMessageHash(String message) throws NoSuchAlgorithmException {
    //Get message hash
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
    // getBytes uses the platform default charset, so a non-ASCII string can hash differently on
    // JVMs configured with different charsets.
    messageDigest.update((message.getBytes()));
    return toHex(messageDigest.digest());
  }

  protected boolean findProvenanceEvent(List<PluginExecutionAuditRecord> provenanceEvents, String name) {
    boolean found = false;
    for (PluginExecutionAuditRecord record : provenanceEvents) {
      // Returns true on the first record whose plugin name equals name, and false for an empty
      // list.
      if (record.getPluginName().equals(name)) {
        found = true;
        break;
      }
    }
    return found;
  }

  protected List<String> getMessageHashesToExpect(List<byte[]> messages) throws NoSuchAlgorithmException {
    List<String> messageHashes = new ArrayList<>();
    for (byte[] message : messages) {
      //Get message hash
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(message);
      messageHashes.add(toHex(messageDigest.digest()));
    }
    return messageHashes;
  }

  public void assertProcessedByExpectedNumberOfPlugins(int num,
                                                       List<PluginExecutionAuditRecord> record) {
    StringBuilder sBuilder = new StringBuilder();
    // The plugin names are collected only for the failure message. The assertion itself compares
    // num with the number of records.
    record.forEach(item -> sBuilder.append(item.getPluginName()).append(' '));
    Assert.assertEquals("Expecting "+num+" plugins to process this message. Processed by: "+sBuilder.toString(),
            num, record.size());
  }

  public static String toHex(byte[] bytes) {
    // Produces uppercase hex, two characters per byte: for example, bytes 0x0a and 0xff become
    // 0AFF.
    return Hex.encodeHexString(bytes).toUpperCase();
  }
}
