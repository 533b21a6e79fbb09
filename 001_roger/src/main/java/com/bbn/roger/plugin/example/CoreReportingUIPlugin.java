/*
 * Answers HTTP requests for core reporting data, choosing what to do from the "action" query
 * parameter. Each request first publishes an access event. "status" (any case) returns a fixed
 * text line, "event-dump" streams a JSON table built from the reporting manager's meters, and any
 * other or missing action writes nothing. configure must run first, since it may replace the
 * servlet path from the "urlPath" option and captures the managers that service uses.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.bbn.roger.reporting.ReportingManager;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Provides a simple reporting plugin that reports core metrics in Google Charts format
 * for rendering.
 */
public class CoreReportingUIPlugin implements ServletUIPlugin {

	private static final String URL_PATH_KEY = "urlPath";

	public final static String STATUS_OK = "Reporting UI Plugin Status = OK";

	private static final String BASE_URL_PATH = "/core/reporting/";

	/**
	 * Instance default; configure replaces it only when the "urlPath" option is present.
	 */
	private String servletURLPath = "/core/reporting/services";

	private static final String FILE_PATH = CoreReportingUIPlugin.class.getClassLoader()
			.getResource("www")
			.toExternalForm();
	private static final String FILE_URN_PATH = "/core/reporting/files/";

	private ReportingManager repMan;
	private EventManager eventMan;

	public void init(ServletConfig config) throws ServletException {
		// nothing to do here
	}

	@Override
	public ServletConfig getServletConfig() {

		return null;
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		eventMan.publishEvent("Reporting service accessed", new String[] { "com", "bbn", "roger", "ui" });
		// The cast assumes the container passes an HttpServletRequest; any other ServletRequest
		// fails with ClassCastException.
		String action = ((HttpServletRequest) req).getParameter("action");
		if (action != null) {
			if ("status".equalsIgnoreCase(action)) {
				res.getWriter()
						.write(STATUS_OK);
			} else if ("event-dump".equalsIgnoreCase(action)) {
				// Output has a "cols" array describing a string column "Event Name" and a number
				// column "Occurrence Count", then a "rows" array with one entry per meter.
				// Example: a meter "x" with value 3 becomes
				// {"c":[{"v":"x","f":null},{"v":3,"f":null}]}.
				JsonFactory factory = new JsonFactory();
				// The generator writes straight to the response's byte stream rather than building
				// the JSON as a string first.
				JsonGenerator jsonGenerator = factory.createGenerator(res.getOutputStream());
				jsonGenerator.writeStartObject();
				jsonGenerator.writeArrayFieldStart("cols");
				jsonGenerator.writeStartObject();
				jsonGenerator.writeFieldName("id");
				jsonGenerator.writeString("");
				jsonGenerator.writeFieldName("label");
				jsonGenerator.writeString("Event Name");
				jsonGenerator.writeFieldName("pattern");
				jsonGenerator.writeString("");
				jsonGenerator.writeFieldName("type");
				jsonGenerator.writeString("string");
				jsonGenerator.writeEndObject();
				jsonGenerator.writeStartObject();
				jsonGenerator.writeFieldName("id");
				jsonGenerator.writeString("");
				jsonGenerator.writeFieldName("label");
				jsonGenerator.writeString("Occurrence Count");
				jsonGenerator.writeFieldName("pattern");
				jsonGenerator.writeString("");
				jsonGenerator.writeFieldName("type");
				jsonGenerator.writeString("number");
				jsonGenerator.writeEndObject();
				jsonGenerator.writeEndArray();
				jsonGenerator.writeArrayFieldStart("rows");
				// Each value is fetched by name as its row is written, so the values are read one
				// after another, not as a single snapshot.
				for (String eventName : this.repMan.getMeterNames()) {
					jsonGenerator.writeStartObject();
					jsonGenerator.writeArrayFieldStart("c");
					jsonGenerator.writeStartObject();
					jsonGenerator.writeFieldName("v");
					jsonGenerator.writeString(eventName);
					jsonGenerator.writeFieldName("f");
					jsonGenerator.writeNull();
					jsonGenerator.writeEndObject();
					jsonGenerator.writeStartObject();
					jsonGenerator.writeFieldName("v");
					jsonGenerator.writeNumber(this.repMan.getMeterValue(eventName));
					jsonGenerator.writeFieldName("f");
					jsonGenerator.writeNull();
					jsonGenerator.writeEndObject();
					jsonGenerator.writeEndArray();
					jsonGenerator.writeEndObject();
				}
				jsonGenerator.writeEndArray();
				jsonGenerator.writeEndObject();
				// Pushes out whatever the generator still holds in its buffer; without it the
				// client may receive a truncated document.
				jsonGenerator.flush();
			}
		}
	}

	@Override
	public String getServletInfo() {
		return CoreReportingUIPlugin.class.getName();
	}

	@Override
	public void destroy() {
		// do nothing

	}

	@Override
	public void configure(Map<String, Object> globalConfigurationOptions, PluginContext pluginContext)
			throws InsufficientConfigurationException {
		// Presence alone decides whether the option applies; once present, a null or empty value
		// is rejected, and the key is reported as the offending attribute.
		if (globalConfigurationOptions.containsKey(URL_PATH_KEY)) {
			servletURLPath = (String) globalConfigurationOptions.get(URL_PATH_KEY);
			if (servletURLPath == null || servletURLPath.isEmpty()) {
				throw new InsufficientConfigurationException(URL_PATH_KEY + ", if provided, must be non-null/empty",
						new String[] { URL_PATH_KEY });
			}
		}

		// Reached only when the urlPath check passes.
		repMan = pluginContext.getReportingManager();
		eventMan = pluginContext.getDefaultEventManager();
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		// nothing to do here

	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return null;
	}

	@Override
	public String getServletURLPath() {
		return servletURLPath;
	}

	@Override
	public String getFilesBaseDirectory() {
		return FILE_PATH;
	}

	@Override
	public String getBaseURLPath() {
		return BASE_URL_PATH;
	}

	@Override
	public String getFilesURLPath() {
		return FILE_URN_PATH;
	}

}
