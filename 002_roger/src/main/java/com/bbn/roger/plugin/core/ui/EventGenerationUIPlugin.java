/*
 * Turns HTTP GET requests into connectivity events on the plugin context's default event manager,
 * so they can be fired by hand. The raw query string picks the event by matching one id from
 * SupportedEvents. An established event creates a new endpoint URI from a shared counter, queues
 * it, and publishes it. Each of the three ending events takes the oldest queued endpoint and
 * publishes its own event for it. configure must run before any request, because it supplies the
 * event manager and the URL paths that the getters return.
 */
package com.bbn.roger.plugin.core.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.HttpUIPlugin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(description = "Generates events interactively. Useful for testing ROGER", author = "Alex Sample")
public class EventGenerationUIPlugin extends HttpUIPlugin {
  private static final long serialVersionUID = 6485229076678115424L;

  /**
   * Each constant pairs the id that doGet compares with the whole query string (returned by
   * toString) with the event key array it publishes.
   */
  public enum SupportedEvents {
    CONNECTION_ESTABLISHED ("connectivityConfirmed", EventName.CONNECTIVITY_CONFIRMED.getEventKey()),
    CONNECTION_BROKEN ("connectionBroken", EventName.CONNECTIVITY_LOST.getEventKey()),
    GIVEN_UP ("givenUp", EventName.CONNECTIVITY_LOST_PERMANENTLY.getEventKey()),
    CLOSED_GRACEFULLY ("closedGracefully", EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());

    private String queryStringId;
    private String[] eventName;

    SupportedEvents(String queryStringId, String[] eventName) {
      this.queryStringId = queryStringId;
      this.eventName = eventName;
    }

    public String toString() {
      return this.queryStringId;
    }

    public String[] getEventName() {
      return this.eventName;
    }
  }

  /**
   * Keys looked up in the configuration map, through toString, by configure.
   */
  public enum Attributes {
    BASE_URL_ATTR ("base_url"),
    SERVLET_URL_ATTR ("servlet_url"),
    FILES_URL_ATTR("files_url");

    private String name;

    Attributes(String name) {
      this.name = name;
    }

    public String toString() {
      return this.name;
    }
  };

  private final static Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private final static Logger LOGGER = LoggerFactory.getLogger(EventGenerationUIPlugin.class);

  /**
   * Static, so ids stay unique across every instance of this plugin in the JVM. incrementAndGet
   * means the first id generated is 1.
   */
  private final static AtomicLong CONN_GENERATOR = new AtomicLong(0);

  /**
   * Resolved once at class load from a class-loader resource and returned unchanged by
   * getFilesBaseDirectory. It does not depend on configuration.
   */
  private final static String FILES_URL = EventGenerationUIPlugin.class.getClassLoader().getResource(
          "ui-plugins/EventGenerationUIPlugin/www").toExternalForm();

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.BASE_URL_ATTR.toString(),
            "The url from which servlet and file references will be relative", true, String.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.SERVLET_URL_ATTR.toString(),
            "The url at which the servlet should register", true, String.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.FILES_URL_ATTR.toString(),
            "The url at which files are served", true, String.class, false));
  }

  private String baseUrl;
  private String servletUrl;
  private String filesUrl;

  private EventManager eventManager;

  /**
   * Endpoint strings that have been published as established and not yet ended, oldest first. Only
   * the synchronized doGet reads or changes it.
   */
  private Deque<String> connectionEvents = new ArrayDeque<>();

  public EventGenerationUIPlugin() {
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext pluginContext)
          throws InsufficientConfigurationException {
    // The context is checked for null before getDefaultEventManager is called on it.
    if (pluginContext == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null", new String[0]);
    } else if (pluginContext.getDefaultEventManager() == null) {
      throw new InsufficientConfigurationException("Event manager cannot be null", new String[0]);
    }

    this.eventManager = pluginContext.getDefaultEventManager();

    // Missing keys leave these fields null, and a non-String value throws ClassCastException at
    // the cast.
    this.baseUrl = (String) configurationOptions.get(Attributes.BASE_URL_ATTR.toString());

    this.servletUrl = (String) configurationOptions.get(Attributes.SERVLET_URL_ATTR.toString());

    this.filesUrl = (String) configurationOptions.get(Attributes.FILES_URL_ATTR.toString());
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public void init() throws ServletException {

  }

  /**
   * Only GET is dispatched. Other methods return without writing anything to the response.
   */
  @Override
  public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    HttpServletRequest httpRequest = (HttpServletRequest) req;
    if (httpRequest.getMethod().equals("GET")) {
      doGet(httpRequest, (HttpServletResponse) res);
    }
  }

  /**
   * Synchronized because ArrayDeque is not thread-safe, and concurrent requests would otherwise
   * race on connectionEvents.
   */
  @Override
  protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String queryString = req.getQueryString();

    LOGGER.debug("doGet called with query string: '{}'", queryString);

    // A request with no query string fires no event and writes nothing.
    if (queryString == null) {
      return;
    }

    // The whole query string must equal the id exactly. For example, "connectivityConfirmed&x=1"
    // matches no branch and does nothing.
    if (queryString.equals(SupportedEvents.CONNECTION_ESTABLISHED.toString())) {
      try {
        // The id comes from the static counter, so the third established request in the JVM
        // produces an endpoint ending in "id3".
        String eventString = "http://test.ninja:8080/id" + CONN_GENERATOR.incrementAndGet();
        AddressableEntity addressableEntity = new AddressableEntity(new URI(eventString));
        // Queued only after the URI has parsed, so a URISyntaxException leaves the queue
        // unchanged. Queued before publishing, so the endpoint is remembered even if publishEvent
        // throws.
        connectionEvents.addLast(eventString);

        LOGGER.info("Publishing event: Name '{}', Event '{}'", SupportedEvents.CONNECTION_ESTABLISHED.eventName,
                eventString);
        this.eventManager.publishEvent(addressableEntity, SupportedEvents.CONNECTION_ESTABLISHED.eventName);
      } catch (URISyntaxException e) {
        LOGGER.error("Could not instantiate endpoint", e);
      }
    } else if (queryString.equals(SupportedEvents.CONNECTION_BROKEN.toString())) {
      // Ending events remove endpoints in FIFO order. For example, after ids 1 and 2 are
      // established, connectionBroken ends id1 and a following givenUp ends id2.
      if (!connectionEvents.isEmpty()) {
        try {
          String eventString = connectionEvents.removeFirst();
          AddressableEntity addressableEntity = new AddressableEntity(new URI(eventString));

          LOGGER.info("Publishing event: Name '{}', Event '{}'", SupportedEvents.CONNECTION_BROKEN.eventName,
                  eventString);
          this.eventManager.publishEvent(addressableEntity, SupportedEvents.CONNECTION_BROKEN.eventName);
        } catch (URISyntaxException e) {
          LOGGER.error("Could not instantiate endpoint", e);
        }
      } else {
        // Only this branch logs an empty queue. The givenUp and closedGracefully branches silently
        // do nothing when the queue is empty.
        LOGGER.warn("connection queue empty");
      }
    } else if (queryString.equals(SupportedEvents.GIVEN_UP.toString())) {
      if (!connectionEvents.isEmpty()) {
        try {
          String eventString = connectionEvents.removeFirst();
          AddressableEntity addressableEntity = new AddressableEntity(new URI(eventString));

          LOGGER.info("Publishing event: Name '{}', Event '{}'", SupportedEvents.GIVEN_UP.eventName, eventString);
          this.eventManager.publishEvent(addressableEntity, SupportedEvents.GIVEN_UP.eventName);
        } catch (URISyntaxException e) {
          LOGGER.error("Could not instantiate endpoint", e);
        }
      }
    } else if (queryString.equals(SupportedEvents.CLOSED_GRACEFULLY.toString())) {
      if (!connectionEvents.isEmpty()) {
        try {
          String eventString = connectionEvents.removeFirst();
          AddressableEntity addressableEntity = new AddressableEntity(new URI(eventString));

          LOGGER.info("Publishing event: Name '{}', Event '{}'", SupportedEvents.CLOSED_GRACEFULLY.eventName,
                  eventString);
          this.eventManager.publishEvent(addressableEntity, SupportedEvents.CLOSED_GRACEFULLY.eventName);
        } catch (URISyntaxException e) {
          LOGGER.error("Could not instantiate endpoint", e);
        }
      }
    }
  }

  /**
   * Returns null until configure has run, and also when the servlet_url key was absent.
   */
  @Override
  public String getServletURLPath() {
    return this.servletUrl;
  }

  @Override
  public String getBaseURLPath() {
    return this.baseUrl;
  }

  @Override
  public String getFilesURLPath() {
    return this.filesUrl;
  }

  @Override
  public String getFilesBaseDirectory() {
    return FILES_URL;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

}
