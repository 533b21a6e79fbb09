/*
 * Turns transport callbacks about message delivery and endpoint connectivity into events published
 * through the shared EventManager, each under the key of an EventName constant. Send outcomes are
 * also recorded with the ReportingManager when one was supplied, while connectivity callbacks only
 * log and publish. Both managers are fixed at construction and shared by every callback. The
 * four-argument failure and loss methods add the Throwable to what is published; the failure
 * variant then falls through to the plain failure path, so listeners see the same connectivity
 * events either way.
 */
package com.bbn.roger.bridge;

import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.event.ConnectivityEvent;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageStatusMonitorImpl implements MessageStatusMonitor {

  private static final Logger LOGGER = LoggerFactory.getLogger (
      MessageStatusMonitorImpl.class);
  /**
   * Dereferenced without a null check by every publishing callback, so it must be non-null for
   * them to work.
   */
  private final EventManager eventManager;
  /**
   * May be null, in which case send outcomes are still logged and published but not tracked.
   */
  private final ReportingManager reportingManager;

  public MessageStatusMonitorImpl (final EventManager eventManager,
      final ReportingManager reportingManager) {
    this.eventManager = eventManager;
    this.reportingManager = reportingManager;
    LOGGER.debug("Created Message Status Monitor");
  }

  @Override
  public void sendMessageFailed(Message message, PluginType pluginType,
      String pluginName) {
    LOGGER.info("{} send message failed", pluginName);
    if (reportingManager != null) {
      reportingManager.trackMessage(message, MessageStatus.FAILURE);
    }
    // Each destination of the failed message gets its own CONNECTIVITY_LOST event; a message with
    // no destinations publishes nothing.
    for (AddressableEntity<?> dest : message.getDestinations()) {
      eventManager.publishEvent(dest, EventName.CONNECTIVITY_LOST.getEventKey());
    }
  }

  @Override
  public void sendMessageSucceeded(Message message, PluginType pluginType,
      String pluginName) {
    LOGGER.debug("{} send message {} succeeded",
        pluginName, message.getMessageID());
    if (reportingManager != null) {
      reportingManager.trackMessage(message, MessageStatus.SENT);
    }
    // A successful send counts as connectivity to every destination, e.g. a message to three
    // destinations publishes three CONNECTIVITY_CONFIRMED events.
    for (AddressableEntity<?> dest : message.getDestinations()) {
      eventManager.publishEvent(dest,
          EventName.CONNECTIVITY_CONFIRMED.getEventKey());
    }
  }

  /**
   * Indicates that connectivity has been confirmed.
   *
   * @param endpoint the new Endpoint destination
   */
  public void connectivityConfirmed(AddressableEntity endpoint,
      PluginType pluginType, String pluginName) {
    LOGGER.info("Connectivity confirmed");
    // The guard keeps endpoint.toString() from running when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Connection established to endpoint: {}", endpoint.toString());
    }
    eventManager.publishEvent(endpoint, EventName.CONNECTIVITY_CONFIRMED.getEventKey());
  }

  /**
   * Indicates that connectivity has been lost.
   *
   * @param endpoint the old Endpoint destination
   */
  public void connectivityLost(AddressableEntity endpoint, PluginType pluginType, String pluginName) {
    LOGGER.info("Connectivity lost");
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Could not establish connection with endpoint: {}", endpoint.toString());
    }
    eventManager.publishEvent(endpoint, EventName.CONNECTIVITY_LOST.getEventKey());
  }

  /**
   * Both overloads publish the same CONNECTION_CLOSED_GRACEFULLY key with the endpoint as payload;
   * they differ only in what is logged.
   */
  public void connectionClosedGracefully(AddressableEntity endpoint,
      String pluginName) {
    LOGGER.info("Connection closed gracefully: endpoint = {}, plugin name = {}",
        endpoint, pluginName);
    eventManager.publishEvent(endpoint, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
  }

  public void connectionClosedGracefully(AddressableEntity endpoint,
      PluginType pluginType, String pluginName) {
    LOGGER.info("Connection closed gracefully: endpoint = {}, plugin type = {}, plugin name = {}",
        endpoint, pluginType, pluginName);
    eventManager.publishEvent(endpoint, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
  }

  /**
   * Connectivity to the endpoint has been lost permanently.
   * @param endpoint the unreachable endpoint
   * @param disruptionToleranceCleanup the cleanup object
   */
  public void connectivityLostPermanently(AddressableEntity endpoint,
      DisruptionToleranceCleanup disruptionToleranceCleanup) {
    LOGGER.debug("Permanently failed to connect to endpoint: {}", endpoint);
    // A permanent loss asks for the connection to be closed rather than reporting
    // CONNECTIVITY_LOST.
    eventManager.publishEvent(endpoint, EventName.CLOSE_CONNECTION.getEventKey());
  }

  @Override
  public void newConnectivityLink(AddressableEntity dest,
      AddressableEntity source) {
    // Only traced; no event is published for a new link.
    LOGGER.trace("Connectivity link: {} --> {}", dest, source);
  }

  @Override
  public void sendMessageFailed(Message message, PluginType pluginType,
      String pluginName, Throwable throwable) {
    // Published before delegating, so listeners receive the exception event ahead of the FAILURE
    // tracking and the per-destination CONNECTIVITY_LOST events.
    eventManager.publishEvent(new MessageCausedExceptionEvent(message, throwable),
        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
    sendMessageFailed(message, pluginType, pluginName);
  }

  public void connectivityLost(AddressableEntity endpoint,
      PluginType pluginType, String pluginName, Throwable throwable) {
    LOGGER.info("Connectivity lost");
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Could not establish connection with endpoint: {}", endpoint.toString());
    }
    // Unlike the three-argument overload, the payload is a ConnectivityEvent wrapping the endpoint
    // and cause, so CONNECTIVITY_LOST subscribers may receive either an AddressableEntity or a
    // ConnectivityEvent.
    eventManager.publishEvent(new ConnectivityEvent(endpoint, null, throwable),
        EventName.CONNECTIVITY_LOST.getEventKey());
  }
}
