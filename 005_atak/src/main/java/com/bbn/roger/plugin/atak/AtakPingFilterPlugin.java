package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers ATAK pings by injecting a CoT pong back to the pinging peer, and drops the ping itself.
 */
@Plugin(author = "Alex Sample",
    description = "This plugin allows ROGER to pong ATAKs in response to pings")
public class AtakPingFilterPlugin implements FilterPlugin {
  private Orchestrator orchestrator;

  /**
   * Regex pattern the filter uses to detect "pings" from ATAK devices: a uid attribute whose
   * value ends in "-ping".
   */
  private static final String PATTERN_STR =
      ".*uid" // the uid attribute, anywhere in the event
      + "=\""
      + ".*-ping" // The UID ends in -ping
      + "\".*"; // all the rest of the tags
  /**
   * DOTALL lets .* cross newlines, and matches() requires the whole payload to fit. So any uid
   * attribute followed later by text ending in -ping" matches. For example, uid="abc-ping" matches
   * but uid="abc-ping2" alone does not.
   */
  private static final Pattern PATTERN =
      Pattern.compile(PATTERN_STR, Pattern.DOTALL);

  /**
   * Every pong carries this same event UID.
   */
  private static final String UID = "takPong";

  private static final Logger LOGGER = LoggerFactory.getLogger(AtakPingFilterPlugin.class);

  private static final int PONG_PRIORITY = 1;

  @Override
  public void configure(final Map<String, Object> configMap, final PluginContext pluginContext)
      throws InsufficientConfigurationException {
    Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
    this.orchestrator =
        Objects.requireNonNull(pluginContext.getOrchestrator(), "Orchestrator cannot be null");
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // No initialization required
  }

  /**
   * Every message that reaches filter triggers a pong, and filter always returns false, so pings
   * are never forwarded.
   */
  @Override
  public boolean filter(final Message msg) {
    LOGGER.debug("Filtering message");
    // Start of the provenance audit window recorded on the pong.
    final long startTime = System.currentTimeMillis();

    // Send a pong response to the peer
    // The UID is hard-coded.

    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // The format ends in a literal 'Z', so the times must be rendered in GMT.
    final TimeZone timeZone = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(timeZone);
    // Time and start are the same instant, and stale is 20 s later. For example, 12:00:00Z gives a
    // stale time of 12:00:20Z.
    final Date date = new Date(System.currentTimeMillis());
    // Stale time is 20 seconds from now.
    final Date staleDate = new Date(System.currentTimeMillis() + 20000);

    // @formatter:off
    final String cotEvent =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        // Necessary header information
        + "<event version=\"2.0\" "
           + "uid=\"" // Fixed event UID of the pong
           + UID
           + "\" type=\"t-x-c-t-r\""
           + " how=\"h-g-i-g-o\" "  // Always 'h-g-i-g-o`
           + "time=\"" + dateFormat.format(date) + "\""  // this is the time the event occurs
           + " start=\"" + dateFormat.format(date) + "\"" // this is the start time of the event
           + " stale=\"" + dateFormat.format(staleDate)
           + "\"> "
        // coordinates, values included are standard ones
        +  " <point ce=\"9999999\" le=\"9999999\" hae=\"0\" lat=\"0\" lon=\"0\"/>"
        // No detail block necessary
        +  "</event>";
    // @formatter:on

    final StringPayload payload = new StringPayload(cotEvent);

    // The pong is addressed to the ping sender's peer ID, not to the ping's destinations.
    final Message takPongMessage = new Message(payload);

    // The pong is generated here, so it has no source.
    takPongMessage.setSource(RogerConnection.getEmptyMarker());

    // Address message directly to the ping source
    takPongMessage.addDestination(msg.getSource().getPeerId());

    // Give the pong a special priority
    takPongMessage.setPriority(PONG_PRIORITY);

    // Mark the pong as a single-shot message
    takPongMessage.setMetadataValue("single_shot_message", true);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("NEW MESSAGE: {}", takPongMessage.toStringVerbose());
    }

    // The audit record covers the time from entering filter until the pong was built.
    takPongMessage.recordProvenanceEvent(new PluginExecutionAuditRecord(
        AtakPingFilterPlugin.class.getSimpleName(), startTime, System.currentTimeMillis()));

    // Inject this message directly into the pipeline
    orchestrator.messageGenerated(takPongMessage, GeneratedMessageAction.PIPELINE_START);

    //This plugin doesn't forward anything on, so always return false
    return false;
  }

  @Override
  public boolean isApplicableTo(final Message msg) throws MalformedMetadataException {
    // The regex check needs string content, so other payload types are rejected before matching.
    if (!(msg.getPayload() instanceof StringPayload)) {
      LOGGER.debug("Not applicable. Payload must be String Payload");
      return false;
    }

    final String cotEvent = ((StringPayload) msg.getPayload()).getContent();
    final Matcher matcher = PATTERN.matcher(cotEvent);

    // Only messages matching the ping pattern reach filter.
    if (!matcher.matches()) {
      LOGGER.debug("Not applicable. Payload did not match format of atak ping: {}",
          msg.getPayload());
      return false;

    } else {
      return true;
    }
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    final Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();

    map.put(StringPayload.class, StringPayload.class);

    return map;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
