/*
 * Collects one message's history: its source peer, the ordered plugin audit records, and the
 * payload and destination snapshots appended as the message moves along, plus its latest status.
 * Each add method appends to a linked list, and the getters return those same lists, so callers
 * see later additions.
 */
package com.bbn.roger.reporting;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;

import java.util.LinkedList;
import java.util.List;

/**
 * Metric which tracks the state of an individual message.
 */
public class RogerMessageMetric {

  private final List<PluginExecutionAuditRecord> pluginProvenance;
  private final List<PayloadState> payloadState;
  private final AddressableEntity source;
  private final List<DestinationState> destinationStates;
  /**
   * Null until setMessageStatus is first called, since the constructor does not set it.
   */
  private MessageStatus messageStatus;

  public RogerMessageMetric(Message message) {
    // Only the source's peer id is kept, not the message itself.
    this.source = message.getSource().getPeerId();
    this.pluginProvenance = new LinkedList<>();
    this.destinationStates = new LinkedList<>();
    this.payloadState = new LinkedList<>();
  }

  public MessageStatus getMessageStatus() {
    return messageStatus;
  }

  /**
   * Updates the message status.
   */
  public void setMessageStatus(MessageStatus messageStatus) {
    this.messageStatus = messageStatus;
  }

  public List<PluginExecutionAuditRecord> getPluginProvenance() {
    return pluginProvenance;
  }

  public void addPluginProvenance(PluginExecutionAuditRecord pluginProvenance) {
    this.pluginProvenance.add(pluginProvenance);
  }

  public List<PayloadState> getPayloadState() {
    return payloadState;
  }

  public void addPayloadState(PayloadState payloadState) {
    this.payloadState.add(payloadState);
  }

  public AddressableEntity getSource() {
    return source;
  }

  public List<DestinationState> getDestinationStates() {
    return destinationStates;
  }

  public void addDestinationState(DestinationState destinationState) {
    this.destinationStates.add(destinationState);
  }

  /**
   * The count of provenance records so far, so a message that has passed through three plugins
   * reports position 3.
   */
  public int getCurrentPosition() {
    return pluginProvenance.size();
  }

}
