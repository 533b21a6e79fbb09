/*
 * Builds one message with a configured text payload each time execute is called and hands it to
 * the orchestrator as a locally generated message. configure must run before execute, because it
 * captures the orchestrator and may replace the default payload text. The mode, period and initial
 * delay are whatever the scheduler stored through the setters, and getters echo them back.
 * Date-based scheduling is not kept: getDate and getDateFormat return null and their setters
 * discard their argument.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.background.SchedulingMode;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin generates one non-empty message periodically.
 *
 */
public class PeriodicMessageGeneratorPlugin implements ScheduledBackgroundPlugin {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(PeriodicMessageGeneratorPlugin.class);
  /**
   * Declares one optional String attribute, payloadText, which configure uses to override the
   * payload text.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
      new HashSet<AttributeDescription>();
  private static final String PAYLOAD_TEXT_KEY = "payloadText";
  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PAYLOAD_TEXT_KEY,
        "An attribute providing the content of the payloads of the generated messages",
        false, String.class, false));
  }

  private Orchestrator orchestrator;
  /**
   * Used as the payload text when the configuration map has no payloadText key.
   */
  private String payload = "Example Payload";
  private long initialDelay;
  private long period;
  private SchedulingMode mode;

  /**
   * Captures the orchestrator from the context. It replaces the payload only when the key is
   * present, and the cast makes a non-String value fail here with ClassCastException.
   */
  @Override
  public void configure(Map<String, Object> configOptions, PluginContext context)
      throws InsufficientConfigurationException {
    this.orchestrator = context.getOrchestrator();
    if (configOptions.containsKey(PAYLOAD_TEXT_KEY)) {
      this.payload = (String) configOptions.get(PAYLOAD_TEXT_KEY);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
  }

  @Override
  public void execute() {
    // Each call builds a fresh message, so no message state is carried between runs.
    Message message = new Message();
    // This is a locally-generated message
    message.setSource(RogerConnection.getEmptyMarker());
    message.setPayload(new StringPayload(payload));
    // The guard skips building the verbose string when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Generating a new message");
      LOGGER.debug(message.toStringVerbose());
    }
    orchestrator.messageGenerated(message);
  }

  @Override
  public boolean isHighPriority() {
    return false;
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public SchedulingMode getMode() {
    // Until setMode is called this returns null, and period and initialDelay read 0 until their
    // setters run.
    return mode;
  }

  @Override
  public long getPeriod() {
    return period;
  }

  @Override
  public long getInitialDelay() {
    return initialDelay;
  }

  @Override
  public Date getDate() {
    return null;
  }

  public DateFormat getDateFormat() {
    return null;
  }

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
  }

  @Override
  public void setDateFormat(DateFormat format) {
  }

  @Override
  public Set<SchedulingMode> getSupportedModes() {
    // Builds a new set on each call, holding only FIXED_RATE and FIXED_DELAY.
    Set<SchedulingMode> ret = new HashSet<>();
    ret.add(SchedulingMode.FIXED_RATE);
    ret.add(SchedulingMode.FIXED_DELAY);
    return ret;
  }

}
