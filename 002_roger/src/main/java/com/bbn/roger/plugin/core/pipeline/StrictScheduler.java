/*
 * Serves messages strictly by bin index, highest first, so a lower bin waits until every higher
 * bin is empty.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;

import java.util.concurrent.Semaphore;

/** A strict scheduler that always gives strict priority to the highest priority */
public class StrictScheduler extends SchedulingAlgorithm {

  public StrictScheduler(int binCount, int initialBinSize) {
    super(binCount, initialBinSize);
  }

  @Override
  public void configure(int[] weights) {
    // Weights are ignored; the semaphore is replaced with a new one that has zero permits.
    blockingSemaphore = new Semaphore(0);
  }

  @Override
  protected Message poll() throws QueueInteractionException {
    // For example, with three bins holding messages in bins 0 and 2, bin 2 is polled first.
    for (int bucket = bins - 1; bucket >= 0; bucket--) {
      if (!queueArray[bucket].isEmpty()) return queueArray[bucket].poll();
    }
    return null;
  }
}
