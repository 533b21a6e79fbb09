package com.bbn.roger.plugin.core.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.IFPManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.HttpUIPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a small plugin used to generate
 * <code>Message</code>s. This is useful during testing to interactively
 * generate <code>Message</code>s.
 *
 */
@Plugin(description = "Generates messages interactively. Useful for testing ROGER.")
public class MessageGenerationUIPlugin extends HttpUIPlugin {

    private static final long serialVersionUID = 8416672171422521042L;

    /**
     * a map of param value to generated message action
     */
    private static final Map<String, GeneratedMessageAction> actions = new HashMap<>();

    /**
     * The name of the message contents form field
     */
    private static final String messageContentsFormField = "message content";

    /**
     * The name of the generation action form field
     */
    private static final String generationActionFormField = "generation action";

    /**
     * The name of the IFP node form field
     */
    private static final String IFP_NODE_FORM_FIELD = "IFP node";

    /**
     * The name of the metadata keys form field
     */
    private static final String METADATA_KEYS_FORM_FIELD = "key";

    /**
     * The name of the metadata value form field
     */
    private static final String METADATA_VALUES_FORM_FIELD = "val";

    /**
     * The key for the base url to serve
     */
    public static final String BASE_URL_ATTR = "base_url";
    /**
     * The key for the servlet url to serve
     */
    public static final String SERVLET_URL_ATTR = "servlet_url";
    /**
     * The key for the files url to serve
     */
    public static final String FILES_URL_ATTR = "files_url";

    static {
	// These keys must match the radio button values in FORM_HTML exactly, case included; a
	// submitted value with no entry here is rejected with 400 in doPost.
	actions.put("send", GeneratedMessageAction.EXTERNAL_INTERFACE);
	actions.put("retry send", GeneratedMessageAction.RETRY_SEND);
	actions.put("specify IFP node", GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE);
	actions.put("receive", GeneratedMessageAction.PIPELINE_START);
    }

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    static {
	CONFIGURATION_ATTRIBUTES
		.add(new AttributeDescription(SERVLET_URL_ATTR,
			"The url at which the servlet should register",
			true, String.class, false));
    }

    /**
     * A logger for this class
     */
    private static final Logger LOGGER = LoggerFactory
	    .getLogger(MessageGenerationUIPlugin.class);

    /**
     * Resolved for each instance; if the directory is not on the classpath, getResource returns
     * null and construction fails with a NullPointerException.
     */
    private final String FILES_URL = MessageGenerationUIPlugin.class
	    .getClassLoader()
	    .getResource("ui-plugins/MessageGenerationUIPlugin/www")
	    .toExternalForm();

    /**
     * The base url of this page
     */
    private String baseUrl;
    /**
     * The url of the servlet
     */
    private String servletUrl;

    /**
     * Transient fields are skipped by serialization, so after deserialization this and ifpManager
     * stay null until configure runs again.
     */
    private transient Orchestrator orchestrator;

    private transient IFPManager ifpManager;

    /**
     * The html of the header
     */
    private static final String HTML_HEADER = "<!DOCTYPE html>"
	    + "<html lang=\"en\">"
	    + "<head><meta charset='UTF-8'>"
	    + "<title>Message Generation UI</title>"
	    + "<script src='jquery-3.1.1.min.js'></script> "
	    + "<script src='eventui.js'></script>" +
	    // add the bootstrap css
	    "<link rel='stylesheet' href='bootstrap.min.css'>" +
	    // add the bootstrap js
	    "<script src='https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js'></script>"
	    + "</head>";

    /**
     * The html of the body before the form is displayed
     */
    private static final String HTML_BODY_BEFORE_FORM = "<body><div id=\"container\"> "
	    + "<h1>Message Generation UI</h1>"
	    + "<p>Use this interface to test how plug-ins act on messages and how messages flow through ROGER</p>";

    /**
     * The html of the form
     */
    private static final String FORM_HTML = "<h2>Generate Message Form</h2>"
	    + "<form method=\"post\">" + "<table cellspacing=\"10\">"
	    + "<tr> " + "<td>Message Contents</td> "
	    + "<td><textarea name=\"" + messageContentsFormField + "\">"
	    + "</textarea></td>" + "  </tr> "
	    + "<tr>  <td>Message Generation Type</td> <td> "
	    + "<input type=\"radio\" name=\"generation action\" value=\"send\" onchange=\"enableIfChecked('specify IFP node', 'ifp node input');\" required='true'/> send "
	    + "<input type=\"radio\" name=\"generation action\" value=\"retry send\" onchange=\"enableIfChecked('specify IFP node', 'ifp node input');\" required='true'/> retry send "
	    + "<input type=\"radio\" name=\"generation action\" value=\"specify IFP node\" id=\"specify IFP node\" onchange=\"enableIfChecked('specify IFP node', 'ifp node input');\" required='true'/> specify IFP node "
	    + "<input type=\"radio\" name=\"generation action\" value=\"receive\" onchange=\"enableIfChecked('specify IFP node', 'ifp node input');\" required='true'/> receive "
	    + "</td> </tr> "
	    + " <tr> <td>IFP Node (name or UUID)</td><td> "
	    + "<input type=\"text\" id=\"ifp node input\" name=\"IFP node\" disabled='true'/>"
	    + " </td> </tr> " + "</table>"
	    + "<h3>Message Metadata</h3>"
	    + "<button type=\"button\" class=\"btn btn-primary btn-lg btn-block\" onclick=\"addMetadata('metadata');\">Add Metadata</button>"
	    + "<div id=\"metadata\"></div>"
	    + "<input type=\"submit\" value=\"Generate Message\"/>"
	    + "</form>";

    /**
     * The html after the form
     */
    private static final String AFTER_FORM_HTML = "</div></body></html>";

    /**
     * This configures the plugin
     */
    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext)
	    throws InsufficientConfigurationException {
	// Both checks run before any field is assigned, so a failed configure leaves earlier settings
	// in place.
	if (pluginContext == null) {
	    throw new InsufficientConfigurationException(
		    "Plugin context cannot be null");
	}

	if (pluginContext.getDefaultEventManager() == null) {
	    throw new InsufficientConfigurationException(
		    "Event manager cannot be null");
	}

	this.orchestrator = pluginContext.getOrchestrator();
	this.ifpManager = pluginContext.getIFPManager();

	// Missing keys leave the URL null; a non-String value fails here with ClassCastException.
	baseUrl = (String) map.get(BASE_URL_ATTR.toString());

	servletUrl = (String) map.get(SERVLET_URL_ATTR);

    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public void init() throws ServletException {
    }

    @Override
    public void service(ServletRequest req, ServletResponse res)
	    throws ServletException, IOException {
	LOGGER.debug("service. req: {}", req);
	HttpServletRequest httpRequest = (HttpServletRequest) req;
	// Only POST and GET are dispatched; any other method returns without writing to the response.
	if (httpRequest.getMethod().equals("POST")) {
	    doPost(httpRequest, (HttpServletResponse) res);
	} else if (httpRequest.getMethod().equals("GET")) {
	    doGet(httpRequest, (HttpServletResponse) res);
	}

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException {
	LOGGER.debug("request: {}", req);

	final String pathInfo = req.getPathInfo();

	// Only the exact path "/" is rendered inline; any other path, including a null path info, goes
	// to the superclass.
	if ("/".equals(pathInfo)) {
	    // the inline page
	    ServletOutputStream responseOutput = resp.getOutputStream();
	    responseOutput.write(HTML_HEADER.getBytes());
	    responseOutput.write(HTML_BODY_BEFORE_FORM.getBytes());
	    responseOutput.write(FORM_HTML.getBytes());
	    responseOutput.write(AFTER_FORM_HTML.getBytes());
	    responseOutput.flush();
	    responseOutput.close();
	    return;
	}

	super.doGet(req, resp);
    }

    /**
     * A helper function that will send a and error response
     *
     * @param statusCode
     *            the error code
     * @param resp
     *            the response to write to
     * @param errorMessage
     *            the error message
     * @throws IOException
     *             exception while writing to the servletoutputstream
     */
    private void createErrorResponse(final int statusCode,
	    final HttpServletResponse resp, final String errorMessage)
		    throws IOException {
	// sendError commits the response, so every caller returns right after this call and writes
	// nothing further.
	resp.sendError(statusCode, errorMessage);
    }

    /**
     * Escapes characters that have a special meaning in html
     */
    private static String escapeHtml(final String text) {
	// '&' must be replaced first; otherwise the '&' in "&lt;" produced by a later step would be
	// escaped again, giving "&amp;lt;" for a single '<'.
	return text.replace("&", "&amp;").replace("<", "&lt;")
		.replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A helper function that will write an html response representing that a
     * Message was successfully generated
     *
     * @param resp
     *            the response to write to
     * @param message
     *            the message that was generated
     * @throws IOException
     *             if there is an error writing
     */
    private void createSuccessfulResponse(final HttpServletResponse resp,
	    final Message message) throws IOException {
	ServletOutputStream responseOutput = resp.getOutputStream();
	responseOutput.write(HTML_HEADER.getBytes());
	responseOutput.write(HTML_BODY_BEFORE_FORM.getBytes());
	responseOutput
	.write("<div id=results><h3>Successfully generated message:</h3>"
		.getBytes());
	// Escaping runs before the newline replacement, so the inserted <br> tags stay markup while
	// any '<' or '>' in the message text is shown literally.
	responseOutput.write(escapeHtml(message.toStringWithPayLoadAsString())
		.replaceAll("\n", "<br>").getBytes());
	responseOutput.write("</div>".getBytes());
	responseOutput.write(FORM_HTML.getBytes());
	responseOutput.write(AFTER_FORM_HTML.getBytes());
	responseOutput.flush();
	responseOutput.close();
    }

    /**
     * This is very dependent upon how doGet formats the form
     */

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException {
	// Each field may carry several values; for action, IFP node and contents only the first is
	// used. 'key' and 'val' are not in FORM_HTML and arrive only if the page adds such inputs.
	final Map<String, String[]> parameters = req.getParameterMap();

	LOGGER.debug("Parameters: {}", parameters);

	final String[] actionArray = parameters.get(generationActionFormField);

	if ((actionArray == null) || (actionArray.length == 0)) {
	    createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, resp,
		    generationActionFormField + " is required!");
	    return;
	}
	final GeneratedMessageAction action = actions.get(actionArray[0]);

	if (action == null) {
	    createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, resp,
		    actionArray[0] + " is not a valid "
			    + generationActionFormField);
	    return;
	}

	Message message = new Message();
	message.setSource(RogerConnection.getEmptyMarker());
	// parse IFP node
	final String[] ifpNode = parameters.get(IFP_NODE_FORM_FIELD);
	// The IFP node field is read only for CONTINUE_FROM_NEXT_NODE; for every other action it is
	// ignored even if filled in.
	if (GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE.equals(action)) {
	    if ((ifpNode == null) || (ifpNode.length < 1)) {
		createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, resp,
			"IFP node is required for this generation action");
		return;
	    }
	    final String ifpNodeInput = ifpNode[0];
	    try {
		// Input is tried as a UUID first and as a node name only when it does not parse. A
		// well-formed UUID that names no node is rejected without a name lookup.
		final UUID ifpNodeID = UUID.fromString(ifpNodeInput);
		if (!this.ifpManager.isValidNodeID(ifpNodeID)) {
		    createErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
			    resp, "'" + ifpNodeInput
			    + "' is not a valid IFP Node");
		    return;
		}
		message.setIFPnodeID(ifpNodeID);
	    } catch (final IllegalArgumentException e) {
		final UUID ifpNodeID = this.ifpManager
			.getUUIDFromNamedNode(ifpNodeInput);
		if (ifpNodeID == null) {
		    createErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
			    resp, "'" + ifpNodeInput
			    + "' is not a valid IFP Node");
		    return;
		}
		message.setIFPnodeID(ifpNodeID);
	    }
	}

	// parse message contents
	final String[] messageContents = parameters
		.get(messageContentsFormField);
	// With no contents field the payload is left unset.
	if (messageContents != null) {
	    message.setPayload(new StringPayload(messageContents[0]));
	}

	// parse metadata keys and values
	final String[] keys = parameters.get(METADATA_KEYS_FORM_FIELD);
	final String[] values = parameters.get(METADATA_VALUES_FORM_FIELD);
	// Metadata is applied only when both 'key' and 'val' are present; keys without values, or
	// values without keys, are dropped. Pairs are formed by index, so key[i] goes with val[i].
	if ((keys != null) && (values != null)) {
	    // A count mismatch is rejected before any metadata is set or the message is sent anywhere.
	    if (keys.length != values.length) {
		createErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
			resp, "Must have the same number of keys and values.");
		return;
	    }

	    for (int i = 0; i < keys.length; i++) {
		message.setMetadataValue(keys[i], values[i]);
	    }
	}

	// The audit record spans exactly one millisecond, e.g. a start of 1000 gives an end of 1001.
	long timeStamp = System.currentTimeMillis();
	message.recordProvenanceEvent(new PluginExecutionAuditRecord(
		this.getClass().getSimpleName(), timeStamp, timeStamp + 1));

	LOGGER.debug("generated message with uuid: {}",
		message.getMessageID());
	// The message is handed to the orchestrator before the success page is written, so an
	// IOException while writing the page does not undo the generation. The orchestrator gets a
	// copy, so its workers do not change the message while the page prints it.
	this.orchestrator.messageGenerated(new Message(message), action);

	// write result as html
	createSuccessfulResponse(resp, message);
    }

    @Override
    public String getServletURLPath() {
	return this.servletUrl;
    }

    @Override
    public String getBaseURLPath() {
	return this.baseUrl;
    }

    @Override
    public String getFilesBaseDirectory() {
	return FILES_URL;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
	return CONFIGURATION_ATTRIBUTES;
    }

    /**
     * Returns the base url.
     */
    @Override
    public String getFilesURLPath() {
	// Returns the base url, not FILES_URL.
	return this.baseUrl;
    }

}
