/*
 * Collects per-message provenance audit records from the event manager and renders them as an HTML
 * page on each servlet request. configure creates the record map, lock, listener and title, and
 * initialize then registers the listener for MSG_PROVENANCE_EVENT. From then on the listener
 * appends each incoming record under the lock. service takes the same lock to render every message
 * ID with its records and total time, so rendering and recording never interleave. Static files
 * are served from the classpath "www" directory under the files/ path.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageProvenanceEvent;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ui plugin example that subscribes to provenance event and display it.
 *
 */
public class ProvenanceEventViewerPlugin implements ServletUIPlugin {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProvenanceEventViewerPlugin.class);
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  // Base path for all of this viewer's URLs
  private static final String BASE_URL_PATH = "/ProvenanceEventViewer/";

  /**
   * The page is rendered at the query path under the base path, and the static files are served
   * under the files/ path.
   */
  private static String servletURLPath = BASE_URL_PATH + "query";
  // Location of the static files to serve
  private static final String FILE_PATH =
      ProvenanceEventViewerPlugin.class.getClassLoader().getResource("www").toExternalForm();
  private static final String FILE_URL_PATH = BASE_URL_PATH + "files/";
  private static final String DEFAULT_TITLE = "ROGER Gateway Provenance Event Viewer";

  /**
   * Configuration key for the title of the viewer page
   */
  public static final String VIEWER_TITLE_ATTR_NAME = "title";

  private EventManager eventManager;
  private EventListener provenanceEventListener;
  private String title;
  /**
   * A LinkedHashMap, so the page lists messages in the order their first record arrived, and each
   * list keeps its records in arrival order.
   */
  private Map<UUID, List<PluginExecutionAuditRecord>> events;
  /**
   * Shared by the listener thread and servlet threads, guarding both reads and writes of events.
   */
  private Lock lock;

  public void init(ServletConfig servletConfig) throws ServletException {

  }

  /**
   * No ServletConfig is kept, and init and destroy do nothing.
   */
  public ServletConfig getServletConfig() {
    return null;
  }

  public void service(ServletRequest servletRequest, ServletResponse servletResponse)
      throws ServletException, IOException {
    // An access event is published on every request before the lock is taken, whether or not any
    // records exist.
    eventManager.publishEvent("Reporting service accessed",
        new String[] {"com", "bbn", "roger", "ui", "provenanceEventViewer"});
    this.lock.lock();
    try {
      // An empty map yields a fixed placeholder page instead of an empty list.
      if (events.isEmpty() != true) {
        StringBuilder stringBuilder = new StringBuilder(1000);
        stringBuilder.append("<html>\n\t<body>\n <h1>" + title + "</h1>\n");

        for (Map.Entry<UUID, List<PluginExecutionAuditRecord>> entry : events.entrySet()) {
          stringBuilder.append("<p><b>MessageID: ").append(entry.getKey()).append("</b><br />\n");
          for (PluginExecutionAuditRecord pluginRecord : entry.getValue()) {
            stringBuilder.append("\t" + pluginRecord.display()).append("<br />\n");
          }
          // Total time is the first record's start minus nothing but the last record's end, with
          // start subtracted from end. For a first start of 1000 and a last end of 1250 it shows
          // 250. Each list holds at least one record because the listener creates it with one.
          long start = entry.getValue().get(0).getProcessStartTime();
          long end = entry.getValue().get(entry.getValue().size() - 1).getProcessEndTime();
          stringBuilder.append("\ttotal time: " + (end - start)).append("<br />\n</p>\n");
        }

        stringBuilder.append("\n\t</body>\n</html>");

        // The write happens while the lock is held, so incoming records wait until the response is
        // written.
        servletResponse.getWriter().write(stringBuilder.toString());
      } else {
        StringBuilder stringBuilder = new StringBuilder(100).append(
            "<html>\n\t<body>\nThere is no value recorded in Provenance Event\n\t</body>\n</html>");

        servletResponse.getWriter().write(stringBuilder.toString());
      }
    } finally {
      this.lock.unlock();
    }

  }

  public String getServletInfo() {
    return ProvenanceEventViewerPlugin.class.getName();
  }

  public void destroy() {

  }

  /**
   * All state is created here. initialize, service and the listener dereference these fields, so
   * configure must run first, and without the title key the default title is used.
   */
  public void configure(Map<String, Object> configOptions, PluginContext context)
      throws InsufficientConfigurationException {
    this.eventManager = context.getDefaultEventManager();
    this.events = new LinkedHashMap<UUID, List<PluginExecutionAuditRecord>>();
    this.provenanceEventListener = new ProvenanceEventListener();
    this.lock = new ReentrantLock();
    // configure title based on parameter
    if (configOptions.containsKey(VIEWER_TITLE_ATTR_NAME)) {
      this.title = (String) configOptions.get(VIEWER_TITLE_ATTR_NAME);
    } else {
      this.title = DEFAULT_TITLE;
    }
  }

  public void initialize() throws RogerInstantiationException {
    this.eventManager.registerListener(this.provenanceEventListener,
        EventName.MSG_PROVENANCE_EVENT.getEventKey());
  }

  /**
   * Returns the static set, which no code here fills, even though configure reads the title key.
   */
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public String getServletURLPath() {
    return servletURLPath;
  }

  public String getBaseURLPath() {
    return BASE_URL_PATH;
  }

  @Override
  public String getFilesURLPath() {
    return FILE_URL_PATH;
  }

  @Override
  public String getFilesBaseDirectory() {
    return FILE_PATH;
  }

  /**
   * Runs on whatever thread the event manager delivers on, so it takes the same lock as service.
   */
  private class ProvenanceEventListener implements EventListener {
    @Override
    public void eventReceived(String[] topic, Object event) {
      // Any event that is not a MessageProvenanceEvent is logged and dropped.
      if (event instanceof MessageProvenanceEvent) {
        MessageProvenanceEvent messageProvenanceEvent = (MessageProvenanceEvent) event;
        lock.lock();
        try {
          List<PluginExecutionAuditRecord> listOfProvananceEvents =
              events.get(messageProvenanceEvent.getMessageID());

          // The first record for a message ID creates its list, and later records append to it.
          if (listOfProvananceEvents == null) {
            listOfProvananceEvents = new ArrayList<PluginExecutionAuditRecord>();
            listOfProvananceEvents.add(messageProvenanceEvent.getRecord());
            events.put(messageProvenanceEvent.getMessageID(), listOfProvananceEvents);
          } else {
            listOfProvananceEvents.add(messageProvenanceEvent.getRecord());
          }
        } finally {
          lock.unlock();
        }
      } else {
        LOGGER.error("Do not recognize the type of event");
      }
    }
  }
}
