package com.bbn.roger.plugin.disruption_tolerance;

import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.StartablePlugin;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A class which can self-schedule.
 */
public interface SelfSchedulingPlugin extends StartablePlugin, Runnable {
  /**
   * Gets the reason for starting the plugin.
   * @return the automatic status this job was intended to change
   */
  NetworkHealthStatus getPurpose();

  /**
   * Gets the action for the plugin.
   * @return the action this job is planned to take
   */
  MessageSelectionCriteria getAction();

  /**
   * Gets the endpoint for the action
   * @return the endpoint being acted upon
   */
  AddressableEntity getEndpoint();

  /**
   * A setter for the timer.
   * <p>
   * <b>Note: This method does not update the prioritizer with the task</b>
   * @param timer the timer
   */
  void setTimer(ScheduledThreadPoolExecutor timer);

  /**
   * A setter for the purposes, typically used for calculating whether to notify the endpoint
   * @param purpose the purpose
   */
  void setPurpose(NetworkHealthStatus purpose);

  /**
   * A setter for the action
   * @param action the action
   */
  void setAction(MessageSelectionCriteria action);

  /**
   * A setter for the prioritizer. This is done to allow for a callback from the plugin when it's done
   * @param disruptionTolerancePrioritizer the prioritizer
   */
  void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer disruptionTolerancePrioritizer);

  /**
   * A setter for the endpoint being acted upon.
   * @param ep the endpoint
   */
  void setEndpoint(AddressableEntity ep);

  /**
   * A setter for a callback to call when execution is done
   * @param callback the callback
   */
  void setCallback(SelfSchedulingPluginCallback callback);
}
