/*
 * Serves an HTML page that lists the values held in the plugin context's CommonStore as
 * "dotted.key = value" lines. configure must run before service, because it captures the context
 * and store and sets the page title from the "title" option or a default. service publishes an
 * access event and walks the store's key tree depth-first from the empty root through
 * listRecursively. It collects the entries into a sorted map and writes one escaped paragraph per
 * entry, or a fixed message when nothing was found.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.bbn.roger.storage.CommonStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin simply dumps to browser the configuration parameters as key/value pairs stored in
 * {@link CommonStore}.
 */
public class CommonStoreViewerPlugin implements ServletUIPlugin {

	/** SLF4J Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonStoreViewerPlugin.class);

	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

	private static final String BASE_URL_PATH = "/CommonStoreViewer/";

	private static String servletURLPath = "/CommonStoreViewer/query";

	/**
	 * Resolved once at class load; if no "www" resource is on the classpath, getResource returns
	 * null and class initialization fails.
	 */
	private static final String FILE_PATH = CommonStoreViewerPlugin.class.getClassLoader()
			.getResource("www")
			.toExternalForm();
	private static final String FILE_URL_PATH = "/CommonStoreViewer/files/";
	private static final String DEFAULT_TITLE = "ROGER Gateway Common Store Viewer";

	public static final String VIEWER_TITLE_ATTR_NAME = "title";

	private PluginContext pluginContext;
	private CommonStore commonStore;

	private String title;

	public CommonStoreViewerPlugin() {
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
	 * Copies the list into an array of the same length because the CommonStore lookups take String
	 * arrays; an empty list gives an empty array.
	 */
	private static String[] fromStringArrayListToStringArray(List<String> keys) {
		String[] newArray = new String[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			newArray[i] = keys.get(i);
		}
		return newArray;
	}

	/**
	 * Replaces the five HTML-significant characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". A null argument throws NullPointerException.
	 */
	private static String escapeHtml(String text) {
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
	 * Records the value at keys, then recurses into each child with keys extended by one segment.
	 * The root (empty keys) is never recorded, even if it holds a value. Example: keys [a] holding
	 * 5 with sub-key b holding 7 adds "a" -> 5 and "a.b" -> 7. A null sub-key list ends the
	 * descent at that node, and that case is only logged.
	 */
	private void listRecursively(Map<String, Object> allKeysToValues, List<String> keys) {
		Object object = commonStore.retrieveValue(fromStringArrayListToStringArray(keys));
		if (object != null && !keys.isEmpty()) {
			// Joining with '.' can map different paths to one key, e.g. ["a.b"] and ["a", "b"]
			// both give "a.b", and the later visit replaces the earlier entry.
			allKeysToValues.put(String.join(".", keys), object);
		}
		List<String> shortSubKeys = commonStore.getSubKeys(fromStringArrayListToStringArray(keys));
		if (shortSubKeys != null) {
			for (String shortSubKey : shortSubKeys) {
				// Each child gets a new list, so sibling branches never share or change the
				// parent's path.
				ArrayList<String> longSubKey = new ArrayList<>();
				longSubKey.addAll(keys);
				longSubKey.add(shortSubKey);
				listRecursively(allKeysToValues, longSubKey);
			}
		} else {
			LOGGER.debug("Cannot find value for key {}", keys.toString());
		}
	}

	/**
	 * Simple service method that allows dumping the entire content of the {@link CommonStore}
	 * into an HTML page.
	 */
	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		pluginContext.getDefaultEventManager()
				.publishEvent("Reporting service accessed",
						new String[] { "com", "bbn", "roger", "ui", "commonStoreViewer" });
		// The skip-list map keeps keys in natural string order, so the page lists entries
		// alphabetically by dotted key.
		Map<String, Object> allKeysToValues = new ConcurrentSkipListMap<>();
		ArrayList<String> keys = new ArrayList<>(Arrays.asList(new String[0]));
		listRecursively(allKeysToValues, keys);
		if (!allKeysToValues.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder(1000);
			// String.valueOf turns a null title, from an option present with a null value, into
			// "null" instead of throwing inside escapeHtml.
			stringBuilder.append("<html>\n" + "\t<body>\n" + " <h1>" + escapeHtml(String.valueOf(title)) + "</h1>\n");
			for (Map.Entry<String, Object> entryObject : allKeysToValues.entrySet()) {
				stringBuilder.append("<p>")
						.append(escapeHtml(entryObject.getKey()))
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
		return CommonStoreViewerPlugin.class.getName();
	}

	@Override
	public void destroy() {
		// nothing to do here
	}

	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {
		pluginContext = context;
		commonStore = context.getCommonStore();
		// The test is containsKey, not a null check: a present key with a null value gives a null
		// title, and a non-String value fails the cast with ClassCastException.
		if (configurationOptions.containsKey(VIEWER_TITLE_ATTR_NAME)) {
			title = (String) configurationOptions.get(VIEWER_TITLE_ATTR_NAME);
		} else {
			title = DEFAULT_TITLE;
		}
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		// nothing to do here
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
