/*
 * HTTP UI plugin that lists stored mission packages as JSON and deletes them on request. configure
 * reads four string options and keeps the utility plugin manager. initialize, which therefore has
 * to run after configure, looks up the data store plugin by the configured name. service sends GET
 * to doGet, which writes every stored message with priority above -1 as one row, and sends DELETE
 * to doDelete, which removes that same set when the query asks for it. Static files are served
 * from a class-path resource directory resolved when the class loads.
 */
package com.bbn.roger.plugin.atak.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.HttpUIPlugin;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI plugin for displaying mission packages
 *
 */
@Plugin(
		author = "Sam Rivers",
		description = "Displays mission packages and allows you to delete them")
public class MissionPackageUIPlugin extends HttpUIPlugin
{
	/**
	 * Each constant's toString returns its configuration key. The same keys are used both to
	 * declare the options and to read them in configure.
	 */
	public enum Attributes
	{
		BASE_URL_ATTR                   ("base_url"),
		SERVLET_URL_ATTR                ("servlet_url"),
		FILES_URL_ATTR                  ("files_url"),
		DB_PLUGIN_NAME                  ("db_plugin");

		private String name;
		
		private Attributes(String name) {this.name = name;}
		@Override
		public String toString() {return name;}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(MissionPackageUIPlugin.class.getName());
	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	private static final String AUTHOR = "ROGER-dev";

	private String dbPluginName;
	private DataStorePlugin dbPlugin;
	private UtilityPluginManager utilityPluginManager;
	private String baseUrl;
	private String servletUrl;
	private String filesUrl;
	/**
	 * Resolved once, at class initialization. If the resource directory is absent, getResource
	 * returns null and toExternalForm throws, which makes the class fail to load.
	 */
	private static final String FILES_URL = MissionPackageUIPlugin.class.getClassLoader().getResource("ui-plugins/MissionPackageUIPlugin/www").toExternalForm();
	
	static
	{
		// All four options are declared with the same flags and type, String.
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.BASE_URL_ATTR.toString(), "The url from which servlet and file references will be relative",true,String.class,false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.SERVLET_URL_ATTR.toString(), "The url at which the servlet should register",true,String.class,false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.FILES_URL_ATTR.toString(), "The url at which files are served",true,String.class,false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(Attributes.DB_PLUGIN_NAME.toString(), "The database plugin name", true,String.class,false));
	}

	/* UIPlugin implementation */

	@Override
	public String getBaseURLPath()
	{
		return baseUrl;
	}

	@Override
	public String getFilesURLPath()
	{
		return filesUrl;
	}

	@Override
	public String getServletURLPath()
	{
		return servletUrl;
	}

	@Override
	public String getFilesBaseDirectory()
	{
		// Returns the class-path URL string resolved at load time, not a configured value.
		return FILES_URL;
	}

	/* BasePlugin implementation */

	@Override
	public void configure(Map<String, Object> map, PluginContext pluginContext)
			throws InsufficientConfigurationException
	{
		// Only the context is null-checked. An option missing from the map leaves its field null.
		Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
		baseUrl = (String) map.get(Attributes.BASE_URL_ATTR.toString());
		filesUrl = (String) map.get(Attributes.FILES_URL_ATTR.toString());
		servletUrl = (String) map.get(Attributes.SERVLET_URL_ATTR.toString());
		dbPluginName = (String) map.get(Attributes.DB_PLUGIN_NAME.toString());
		// The manager is kept because the data store lookup happens later, in initialize.
		utilityPluginManager = pluginContext.getUtilityPluginManager();
	}

	@Override
	public void initialize() throws RogerInstantiationException
	{
		// The cast comes before the null check. A plugin of another type fails with
		// ClassCastException, and an unknown name fails with NullPointerException carrying the
		// given message.
		dbPlugin = Objects.requireNonNull((DataStorePlugin) utilityPluginManager.getPluginByName(dbPluginName), "Data store plugin cannot be null");
	}

	/* Servlet implementation */

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		//nothing to do
	}

	@Override
	public ServletConfig getServletConfig()
	{
		return null;
	}

	@Override
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException
	{
		LOGGER.debug("Request sent to servlet url");
		HttpServletRequest request = (HttpServletRequest)req;

		// The method name is compared as an exact, case-sensitive string. Any method other than
		// GET or DELETE, such as POST or HEAD, raises ServletException.
		if (request.getMethod().equals("GET"))
			doGet(request,(HttpServletResponse)res);
		else if(request.getMethod().equals("DELETE"))
			doDelete(request,(HttpServletResponse)res);
		else
			throw new ServletException("Method '"+request.getMethod()+"' is not supported");

	}

	/**
	 * GET means this is a request for the list of mission packages
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		LOGGER.debug("Handling GET request for resource");
		LOGGER.debug("Query: {}",req.getQueryString());

		JsonFactory factory = new JsonFactory();

		// JSON is streamed in UTF-8 straight to the response body, so rows are written as they are
		// read and nothing is buffered in a list.
		JsonGenerator generator = factory.createGenerator(resp.getOutputStream(), JsonEncoding.UTF8);
		generator.writeStartObject();

		// The output shape is {"mpTable":[{"name":...,"source":...,"sourceType":...}, ...]}.
		generator.writeArrayFieldStart("mpTable");
		try
		{
			// This filter matches every message whose priority exceeds -1. The map's keys are
			// ignored; only the messages are read.
			Map<String,Message> messages = dbPlugin.query("GREATER_THAN(priority,-1)");
			for(Message m : messages.values())
			{
				// fill out response
				String source = m.getSource() != null && m.getSource().getPeerId() != null && m.getSource().getPeerId().getEntity() != null ? m.getSource().getPeerId().getEntity().toString() : "-";
				// Each link in the source chain is null-checked in turn. Any null link gives "-"
				// for source or sourceType.
				String sourceType = m.getSource() != null && m.getSource().getPeerId() != null && m.getSource().getPeerId().getType() != null ? m.getSource().getPeerId().getType() : "-";
				// The cast throws ClassCastException if "fileName" holds a non-String value. An
				// absent value becomes "(no name)".
				String missionPackageName = (String)m.getMetadata("fileName");
				if(missionPackageName == null)
					missionPackageName = "(no name)";
				generator.writeStartObject();
				generator.writeFieldName("name");
				generator.writeString(missionPackageName);
				generator.writeFieldName("source");
				generator.writeString(source);
				generator.writeFieldName("sourceType");
				generator.writeString(sourceType);
				generator.writeEndObject();
			}

		} catch (DataStoreException | DataStoreQueryGrammarException e)
		{
			LOGGER.error("Caught instance of exception: ",e);
			// The exception is wrapped with its cause. By this point the array has already been
			// opened on the output stream.
			throw new ServletException("Unable to list mission packages", e);
		}
		generator.writeEndArray();
		generator.writeEndObject();

		// Flushing pushes the buffered JSON to the response stream.
		generator.flush();
	}

	/**
	 * DELETE means this is a request to delete mission packages
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		String query = req.getQueryString();
		
		LOGGER.info("Deleting resource {}",query);
		
		// Matching is by substring, so "deleteAll", "a=1&deleteAll" or "x=deleteAllNow" all
		// trigger the delete. A null query takes the warning branch.
		if(query != null && query.contains("deleteAll"))
		{
			try {
				// Uses the same filter as doGet, so it removes exactly the set that the listing
				// shows.
				dbPlugin.removeByFilter("GREATER_THAN(priority,-1)");
			} catch (DataStoreException | DataStoreQueryGrammarException e)
			{
				LOGGER.error("Caught instance of exception: ",e);
				throw new ServletException("Unable to delete mission packages", e);
			}
		} else {
			// An unmatched query is logged and the method returns normally, without deleting
			// anything.
			LOGGER.warn("Unrecognized query '{}', doing nothing.",query);
		}
	}



	/* BasePlugin implementation */
	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public String getServletInfo() {
		// Reports the class name and the AUTHOR constant, not the @Plugin annotation's author.
		return "name: "+MissionPackageUIPlugin.class.getName()+", author: "+AUTHOR;
	}

	@Override
	public void destroy() {/* nothing to do here */}

}
