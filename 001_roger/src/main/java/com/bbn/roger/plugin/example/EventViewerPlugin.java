package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This plugin listens to all ROGER events and dumps the last event received per topic to the
 * browser as key/value pairs.
 */
public class EventViewerPlugin implements ServletUIPlugin, EventListener {


	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

	private static final String BASE_URL_PATH = "/EventViewer/";

	/**
	 * Static, so it is shared by all instances; its value equals the base path.
	 */
	private static String servletURLPath = BASE_URL_PATH;

	private static final String FILE_PATH = EventViewerPlugin.class.getClassLoader()
			.getResource("www")
			.toExternalForm();
	private static final String FILE_URL_PATH = BASE_URL_PATH + "files/";
	private static final String DEFAULT_TITLE = "ROGER Gateway Event Viewer";

	public static final String VIEWER_TITLE_ATTR_NAME = "title";

	private EventManager eventManager;

	private String title;

	public EventViewerPlugin() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// there is no servlet used here, the configuration happens through the configure method
	}

	@Override
	public ServletConfig getServletConfig() {
		return null;
	}

	/**
	 * Keyed by the topic's contents (arrays hash and compare by identity), so an entry is replaced
	 * when the same topic arrives again.
	 */
	private final Map<List<String>, Object> allEvents = new ConcurrentHashMap<>();

	@Override
	public void eventReceived(String[] topic, Object event) {
		// ConcurrentHashMap rejects nulls, so a null topic or event throws NullPointerException.
		allEvents.put(Arrays.asList(topic.clone()), event);
	}

	/**
	 * Utility method to convert the EventTopic array into a String representation delimited with periods.
	 * 
	 * @param array
	 * @return
	 */
	private static String escapeHtml(String text) {
		// Replaces the five HTML-significant characters, e.g. "<a>" becomes "&lt;a&gt;"; null text
		// throws NullPointerException.
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '&':
				escaped.append("&amp;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Joins the parts with periods, e.g. ("com", "bbn", "roger") gives "com.bbn.roger"; a null
	 * part appears as "null".
	 */
	public static String arrayToString(String... array) {
		StringBuilder builder = new StringBuilder();
		for (String val : array) {
			builder.append(val)
					.append('.');
		}
		// Drops the trailing period. With no parts the builder is empty and this throws
		// StringIndexOutOfBoundsException.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * Simple service method that dumps all received events into an HTML page.
	 */
	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (!allEvents.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder(1000);
			// String.valueOf turns a null title into "null" instead of failing inside escapeHtml.
			stringBuilder.append("<html>\n" + "\t<body>\n" + " <h1>" + escapeHtml(String.valueOf(title)) + "</h1>\n");
			// Iteration order is unspecified, and events arriving during the loop may or may not
			// appear.
			for (Map.Entry<List<String>, Object> entryObject : allEvents.entrySet()) {
				stringBuilder.append("<p>")
						.append(escapeHtml(arrayToString(entryObject.getKey().toArray(new String[0]))))
						.append(" = ")
						.append(escapeHtml(entryObject.getValue()
								.toString()))
						.append("</p>\n");
			}
			stringBuilder.append("\n" + "\t</body>\n" + "</html>");
			res.getWriter()
					.write(stringBuilder.toString());
		} else {
			StringBuilder stringBuilder = new StringBuilder(100);
			stringBuilder.append("<html>\n" + "\t<body>\n" + "There is no value stored in CommonStore\n" + "\t</body>\n" + "</html>");
			res.getWriter()
					.write(stringBuilder.toString());
		}

	}

	@Override
	public String getServletInfo() {
		return EventViewerPlugin.class.getName();
	}

	@Override
	public void destroy() {
		// nothing to do here
	}

	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {
		eventManager = context.getDefaultEventManager();
		if (configurationOptions.containsKey(VIEWER_TITLE_ATTR_NAME)) {
			title = (String) configurationOptions.get(VIEWER_TITLE_ATTR_NAME);
		} else {
			title = DEFAULT_TITLE;
		}
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		// Listening starts here, so nothing is recorded before initialize; configure must run
		// first to set eventManager.
		eventManager.registerListener(this, EventName.ALL_ROGER.getEventKey());
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public String getServletURLPath() {
		return servletURLPath;
	}

	@Override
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
}
