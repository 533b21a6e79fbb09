package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin provides a scheduling algorithm that does a weighted random selection between buckets.  A
 * bucket is selected with probability Wb/Wt, where Wb is the weight of that bucket, and Wt is the
 * sum of all the weights
 */
public class WeightedFairScheduler extends SchedulingAlgorithm {

  private static final Logger LOGGER = LoggerFactory.getLogger(WeightedFairScheduler.class);

  private int[] weights;

  private int weightSum;

  private Random random;

  /**
   * Create a new WeightedFairScheduler
   *
   * @param binCount the number of bins this algorithm is scheduling
   * @param initialBinSize the initial size of each bin
   */
  public WeightedFairScheduler(int binCount, int initialBinSize) {
    super(binCount, initialBinSize);
    random = new Random();
  }

  /**
   * Configure this algorithm with weights for each bin.  Cannot be null
   *
   * @param weights the weights associated with this algorithm.  Length must equal the number of bins
   */
  @Override
  public void configure(int[] weights) throws RogerInstantiationException {

    // The semaphore is replaced with zero permits on every call, before validation, so a failed
    // configure still leaves a fresh semaphore in place.
    blockingSemaphore = new Semaphore(0);

    if (weights == null) {
      throw new RogerInstantiationException("Can't configure WeightedFairScheduler with null weights");
    }

    if (weights.length != this.bins) {
      LOGGER.error("Weights length should equal number of bins. Weights has length {}, number of bins is {}.",
          weights.length, this.bins);
      throw new RogerInstantiationException("Given weights has length unequal to number of bins");
    }

    // A copy is kept so later changes to the caller's array cannot alter selection. weightSum is
    // summed from the same values. poll needs weightSum > 0, or Random.nextInt throws
    // IllegalArgumentException; all-zero weights or an int overflow of the sum break it.
    this.weights = Arrays.copyOf(weights, weights.length);
    weightSum = 0;
    for (int i = 0; i < this.bins; i++) {
      weightSum += weights[i];
    }
  }

  /**
   * Picks a bin with probability weight/weightSum. If that bin is empty, it falls back to
   * lower-index bins first, then higher ones. Returns null only when every bin is empty.
   */
  @Override
  protected Message poll() throws QueueInteractionException {
    // First get a random number.
    int randInt = random.nextInt(weightSum);
    // Then find that random number if you laid them out in a row
    int startBucket = getBinFromRandInt(randInt);
    // Then begin searching for a non empty bin
    // Search from the chosen bin down to the first bin.
    for (int bucket = startBucket; bucket >= 0; bucket--) {
      if (!queueArray[bucket].isEmpty()) {
        return queueArray[bucket].poll();
      }
    }
    // Now search from the bin after the chosen one to the last
    for (int bucket = startBucket + 1; bucket < this.bins; bucket++) {
      if (!queueArray[bucket].isEmpty()) {
        return queueArray[bucket].poll();
      }
    }
    // Then there is nothing on the queue, return null.
    return null;
  }

  /**
   * Given a randInt, get the bucket that the randInt represents.
   *
   * @param randInt the randInt to look up
   * @return the bucket that corresponds to that location
   */
  private int getBinFromRandInt(int randInt){
    // Lays the weights out from the last bin down. Example: weights {1,2,3}, weightSum 6: randInt
    // 0-2 gives bin 2, 3-4 gives bin 1, 5 gives bin 0.
    int rInt = randInt;
    for (int i = this.bins - 1; i >= 0; i--) {
      rInt -= weights[i];
      if (rInt < 0){
        return i;
      }
    }

    // With non-negative weights and randInt below weightSum, the loop always returns, so this
    // point is reached only when the weights do not cover randInt.
    LOGGER.error("No bin for randInt: %d", randInt);
    return this.bins - 1;
  }

}
