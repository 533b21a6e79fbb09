/*
 * Builds an HTTP 1.1 GET request for the TAK Server subscription listing and hands it to the
 * orchestrator each time execute runs. configure must run before execute, because it stores the
 * orchestrator and the https URI on port 8443 that execute uses as the destination. The scheduling
 * mode, period, initial delay, start date and date format are only stored by their setters and
 * returned unchanged by their getters; no other code in the class reads them.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.background.SchedulingMode;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a message to get a listing of Subscriptions connected to TAK server.
 * 
 */
@Plugin(
		author = "Jordan Blake",
		description = "Periodically generates a HTTP(S) request for TAK Server to obtain list of contacts connected to TAK Server"
		)
public class GenerateGetTAKContactsPlugin implements ScheduledBackgroundPlugin{
	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateGetTAKContactsPlugin.class);
	
	/**
	 * Shared by every instance and filled once by the static block below;
	 * getConfigurationAttributes returns this same set.
	 */
	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	public static final String TAK_IP = "TAK IP";
	
	static {
        // Registers the single TAK IP attribute; the description asks for the bare address because
        // configure adds the scheme and port itself.
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                    TAK_IP, 
                    "ip address (only) of TAK Server. ex 192.168.0.1",
                    true,
                    String.class,
                    false
                )
        );
    }
	private Orchestrator orchestrator;
	private URI takURI;
	
	/**
	 * DateFormat to use when creating the trigger time
	 */
	private DateFormat dateformat;
	
	/**
	 * The initial delay, in milliseconds, to wait before executing the first
	 * event
	 */
	private long initialDelay;

	/**
	 * The wall clock time of the first execution
	 */
	private Date date;
	
	/**
	 * The period in ms for scheduled recurring events
	 */
	private long period;

	/**
	 * The scheduling mode for this plugin
	 */
	private SchedulingMode mode;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(Map<String, Object> configurationOptions,
			PluginContext context) throws InsufficientConfigurationException {

		this.orchestrator = context.getOrchestrator();
		
		final String takIP = (String) configurationOptions.get(TAK_IP);
		
		takURI = URI.create("https://" + takIP + ":" + 8443);
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() throws RogerInstantiationException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}
	@Override
	public void execute() {
		Message req = new Message();
		
		
		req.setMetadataValue(HttpMetadata.VERSION.toString(), "1.1");
		req.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), "GET");
		req.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), "/Marti/api/subscriptions/all");
		
		// Lists, under the http_headers key, the names of the three metadata keys just set, so
		// that whatever reads http_headers can find the version, method and URI values.
		String[] httpHeaders = {HttpMetadata.VERSION.toString(), HttpRequestMetadata.HTTP_METHOD.toString(), HttpRequestMetadata.HTTP_REQUEST_URI.toString()};

		
		req.setMetadataValue("http_headers", httpHeaders);
		
		
		
		// The destination is the URI built in configure; calling execute before configure would
		// pass a null takURI here.
		req.addDestination((new AddressableEntity(takURI)));
		// The request is generated locally and has no inbound connection, so its source is the
		// empty marker.
		req.setSource(RogerConnection.getEmptyMarker());

		LOGGER.trace("Sending message to orchestrator: {}", req);
		// Handed off with the EXTERNAL_INTERFACE action; any reply is handled outside this class.
		orchestrator.messageGenerated(req,
				GeneratedMessageAction.EXTERNAL_INTERFACE);
		
	}

	@Override
	public boolean isHighPriority() {
		return false;
		}


	@Override
	public SchedulingMode getMode() {
		return this.mode;
	}

	@Override
	public long getPeriod() {
		return this.period;
	}

	@Override
	public long getInitialDelay() {
		return this.initialDelay;
	}

	@Override
	public Date getDate() {
		return this.date;
	}

	@Override
	public DateFormat getDateFormat() {
		return this.dateformat;
	}



	/**
	 * The setters only store what they are given; nothing checks the values, so a zero or negative
	 * period is kept as passed.
	 */
	@Override
	public void setMode(SchedulingMode mode) {
		this.mode = mode;

	}

	@Override
	public void setPeriod(long period) {
		this.period = period;

	}

	@Override
	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;

	}

	@Override
	public void setDate(Date date) {
		this.date = date;

	}

	@Override
	public void setDateFormat(DateFormat dateFormat) {
		this.dateformat = dateFormat;

	}

}
