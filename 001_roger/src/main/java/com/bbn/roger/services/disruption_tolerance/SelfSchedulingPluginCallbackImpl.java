package com.bbn.roger.services.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPluginCallback;

/**
 * Implements the callback necessary for self-scheduling plugins to return
 * control to the {@link com.bbn.roger.services.disruption_tolerance.DisruptionToleranceService}
 * which starts them
 *
 */
public class SelfSchedulingPluginCallbackImpl implements SelfSchedulingPluginCallback {

  private final DisruptionToleranceService service;
  /**
   * Constructor that takes in the reference to this service
   * @param service
   */
  public SelfSchedulingPluginCallbackImpl(DisruptionToleranceService service) {
    this.service = service;
  }

  @Override
  public void onTaskComplete(AddressableEntity endpoint) {
    // The service takes the endpoint's lock before removing anything. If the endpoint has no lock,
    // the call does nothing.
    service.onTaskComplete(endpoint);
  }
}
