/*
 * Maps each scheduling algorithm name to its class and builds instances of that class on request.
 */
package com.bbn.roger.plugin.core.pipeline;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** This enum and class is needed for factory behavior on the scheduling algorithms. */
public enum SchedulingAlgorithmEnum {
  Strict(StrictScheduler.class),
  WeightedFair(WeightedFairScheduler.class);

  private Class<? extends SchedulingAlgorithm> algorithmClass;

  private SchedulingAlgorithmEnum(Class<? extends SchedulingAlgorithm> algorithmClass) {
    this.algorithmClass = algorithmClass;
  }

 /**
  * The class's public (int, int) constructor is found by reflection and given bins and
  * initialBinSize; any reflection failure is thrown to the caller.
  */
 public SchedulingAlgorithm newInstance(int bins, int initialBinSize)
      throws NoSuchMethodException, SecurityException, InstantiationException,
          IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Constructor<? extends SchedulingAlgorithm> constructor =
        this.algorithmClass.getConstructor(int.class, int.class);
    return constructor.newInstance(bins, initialBinSize);
  }

  /**
   * Strict is used when no algorithm is chosen.
   */
  public static SchedulingAlgorithmEnum getDefault() {
    return Strict;
  }
}
