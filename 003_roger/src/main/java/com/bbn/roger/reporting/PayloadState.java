/*
 * Records a payload's type and hash at a pipeline position, to be appended to a message's metric
 * history. The hash and position are fixed at construction; only the type can be changed
 * afterwards.
 */
package com.bbn.roger.reporting;

/**
 * Metric tracking the payload state.
 */
public class PayloadState {

  private String payloadType;
  private final String payloadHash;
  private final int spotInPipeline;

  public PayloadState(String payloadType, String payloadHash, int spotInPipeline) {
    this.payloadType = payloadType;
    this.payloadHash = payloadHash;
    this.spotInPipeline = spotInPipeline;
  }

  /**
   * The two-argument form fixes the position at 0.
   */
  public PayloadState(String payloadType, String payloadHash) {
    this.payloadType = payloadType;
    this.payloadHash = payloadHash;
    this.spotInPipeline = 0;
  }

  public String getPayloadType() {
    return payloadType;
  }

  public void setPayloadType(String payloadType) {
    this.payloadType = payloadType;
  }

  public String getPayloadHash() {
    return payloadHash;
  }

  public int getSpotInPipeline() {
    return spotInPipeline;
  }
}
