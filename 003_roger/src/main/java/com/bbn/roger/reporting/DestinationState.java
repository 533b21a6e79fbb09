/*
 * Pairs the set of destinations a message had with the pipeline position at which that set was
 * recorded; both fields are final, and the set kept is the same instance passed in.
 */
package com.bbn.roger.reporting;

import com.bbn.roger.message.AddressableEntity;

import java.util.Set;

/**
 * Metric tracking the destination state of a message.
 */
public class DestinationState {

  private final Set<AddressableEntity<?>> destinationSet;
  private final int spotInPipeline;

  public DestinationState(Set<AddressableEntity<?>> destinationSet, int spotInPipeline) {
    this.destinationSet = destinationSet;
    this.spotInPipeline = spotInPipeline;
  }

  public Set<AddressableEntity<?>> getDestinationSet() {
    return destinationSet;
  }

  public int getSpotInPipeline() {
    return spotInPipeline;
  }
}
