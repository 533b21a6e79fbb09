/*
 * A queue plugin that puts each message into a bin chosen by its priority's offset from the range
 * minimum and leaves storage and dequeue order to a SchedulingAlgorithm chosen by name. configure
 * reads the priority range (Integer or numeric String, default 0 to 9), the scheduler type,
 * optional int[] weights and an initial bin size. initialize must run next: it builds the
 * scheduler with one bin per discrete priority value and passes it the weights. put clamps
 * out-of-range priorities into the first or last bin; take and clear go straight to the scheduler.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.PriorityRange;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Sam Taylor",
        description = "A queue plug-in based on several 'bin' queues" +
                " with a customizable scheduler. Configuration: "
                + "schedulerType (String): either 'Strict' (Default) or " +
                "'WeightedFair'. When using weightedFair, must specify" +
                " 'schedulerBinWeights', an array of ints representing" +
                " weights for bins in priority range.")
public class BinnedPriorityQueueWithSchedulerPlugin implements QueuePlugin {


  public static final String PRIORITY_RANGE_MIN_ATTR_NAME =
          "PriorityRangeMin";
  public static final String PRIORITY_RANGE_MAX_ATTR_NAME =
          "PriorityRangeMax";
  public static final String SUPPORTING_Q_ATTR_NAME =
          "supportingQueueType";
  public static final String INITIAL_SIZE_BINNED_Q_ATTR_NAME =
          "initialSizeOfBinnedSubQueues";

  public static final String SCHEDULER_TYPE_ATTR_NAME =
          "schedulerType";
  /**
   * Read as an int[]; the weights are handed to the scheduler as they are, without any check here.
   */
  public static final String BIN_WEIGHTS_ATTR_NAME =
          "schedulerBinWeights";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
          new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES =
          new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES =
          new HashSet<AttributeDescription>();

  private static final Logger LOGGER = LoggerFactory.getLogger(
          BinnedPriorityQueueWithSchedulerPlugin.class);

  public static final int default_priorityrange_min = 0;
  public static final int default_priorityrange_max = 9;
  /**
   * Static and not final, so the value is shared by all instances.
   */
  private static int default_initial_bin_size = 1000;

  private PriorityRange priorityRange;
  /**
   * Set in initialize from the range's discrete value count; put uses bins - 1 as the highest bin
   * index.
   */
  private int bins;
  private int initialBinSize;
  /**
   * Null when no weights are configured; the scheduler's own configure receives it either way.
   */
  private int[] weights;
  private SchedulingAlgorithm scheduler;
  private SchedulingAlgorithmEnum schedulerType;



  static {

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            PRIORITY_RANGE_MIN_ATTR_NAME, "int representing lowest priority" +
            " range, inclusive" + default_priorityrange_min,
            false, int.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            PRIORITY_RANGE_MAX_ATTR_NAME, "int representing highest priority" +
            " range, inclusive" + default_priorityrange_max,
            false, int.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            SCHEDULER_TYPE_ATTR_NAME, "String representing SchedulingAlgorithms" +
            " enum. Default is " + SchedulingAlgorithmEnum.getDefault()+ " Options: " +
            Arrays.toString(SchedulingAlgorithmEnum.values()),
            false, String.class, false));

    // The declared type is Array.class, while configure casts the value to int[].
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            BIN_WEIGHTS_ATTR_NAME, "int[] representing weights" +
            " for bins in priority range, required for WeightedFair scheduler.",
            false, Array.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            INITIAL_SIZE_BINNED_Q_ATTR_NAME, "initial queue" +
            " size (int). Default is " + default_initial_bin_size,
            false, int.class, false));

  }


  @Override
  public void configure(Map<String, Object> configuration,
                        PluginContext context)
          throws InsufficientConfigurationException {

    try {

      Integer min;
      // The value may be an Integer or a numeric String such as "3". Any other type raises
      // ClassCastException, and a null value makes parseInt throw NumberFormatException; both are
      // turned into a configuration failure below.
      if (configuration.containsKey(PRIORITY_RANGE_MIN_ATTR_NAME)) {
        Object value = configuration.get(PRIORITY_RANGE_MIN_ATTR_NAME);

        if (value instanceof Integer) {
          min = (Integer) value;
        } else {
          min = Integer.parseInt((String) value);
        }
      } else {
        min = default_priorityrange_min;
      }

      Integer max;
      if (configuration.containsKey(PRIORITY_RANGE_MAX_ATTR_NAME)) {
        Object value = configuration.get(PRIORITY_RANGE_MAX_ATTR_NAME);

        if (value instanceof Integer) {
          max = (Integer) value;
        } else {
          max = Integer.parseInt((String) value);
        }
      } else {
        max = default_priorityrange_max;
      }

      // Equal bounds are rejected too, so with min 5 and max 5 configuration fails; a valid range
      // spans at least two priority values.
      if (max <= min) {
        throw new InsufficientConfigurationException(
                "PriorityRange max must be greater than priorityrange min",
                new String[]{PRIORITY_RANGE_MIN_ATTR_NAME,
            PRIORITY_RANGE_MAX_ATTR_NAME } );
      }
      priorityRange = new PriorityRange(min, max);

      if (configuration.containsKey(SCHEDULER_TYPE_ATTR_NAME)) {
        // The configured text must exactly match the name of an enum constant.
        schedulerType = SchedulingAlgorithmEnum.valueOf(
                configuration.get(SCHEDULER_TYPE_ATTR_NAME).toString());
      } else {
        schedulerType = SchedulingAlgorithmEnum.getDefault();
      }

      if (configuration.containsKey(BIN_WEIGHTS_ATTR_NAME)) {
        // The value must be an int[] itself; an Integer[] or a List raises ClassCastException,
        // which is wrapped below.
        weights = (int[])configuration.get(BIN_WEIGHTS_ATTR_NAME);
      } else {
        weights = null;
      }

      if (configuration.containsKey(INITIAL_SIZE_BINNED_Q_ATTR_NAME)) {
        // Unlike the range bounds, this must be an Integer; a String such as "500" raises
        // ClassCastException.
        initialBinSize = (Integer)configuration.
                get(INITIAL_SIZE_BINNED_Q_ATTR_NAME);
      } else {
        initialBinSize = default_initial_bin_size;
      }

    } catch (ClassCastException | NumberFormatException e) {
      // Cast and parse errors from any of the steps above end up as a single configuration failure
      // that keeps the cause.
      throw new InsufficientConfigurationException("Failed to Configure plugin" +
              " due to exception",e);
    }

  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Depends on configure having set priorityRange; calling initialize first would dereference
    // null.
    bins = priorityRange.getDiscreteValueCount();

    try {
      // The scheduler is created through reflection, so reflection errors are logged and rethrown
      // as RogerInstantiationException.
      scheduler = schedulerType.newInstance(bins, initialBinSize);
      scheduler.configure(weights);
    } catch (NoSuchMethodException | InstantiationException |
            SecurityException | IllegalAccessException |
            IllegalArgumentException | InvocationTargetException e) {
      LOGGER.error("Initialization Error", e);
      throw new RogerInstantiationException(e);
    }

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_INPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return RUNTIME_OUTPUT_ATTRIBUTES;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>>
            getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
          new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }

  @Override
  public boolean isApplicableTo(Message message) {
    // Only a null message is refused; every priority is accepted, because put clamps it.
    if (message != null) {
      return true;
    }
    return false;
  }


  @Override
  public void clear() throws QueueInteractionException {
    scheduler.clear();
  }


  @Override
  public void put(Message msg) throws QueueInteractionException {

    final int priority = msg.getPriority();
    // Bin index is the offset from the range minimum, e.g. with range 2 to 9 a priority of 5 goes
    // to bin 3.
    int bucket = priority - this.priorityRange.getMin();


    // Example with bins = 10 and min 0: priority 12 gives bucket 12, which is clamped to 9;
    // priority -1 gives bucket -1, which is clamped to 0.
    if ((bucket > (bins -1)) || (bucket < 0)) {
      LOGGER.debug("unexpected bucket. bucket out"
              + " of range. Bucket=" + bucket);
      LOGGER.debug("Message has priority={} likely outside" +
                      " of priority range: {}, {} ",
              priority, this.priorityRange.getMin(),
              this.priorityRange.getMax());

      // clamp out-of-range priorities to the nearest bin
      if (bucket > (bins-1)) {
        bucket = (bins-1);
      } else {
        bucket = 0;
      }
    }

    try {
      // InterruptedException from the scheduler's put is wrapped as QueueInteractionException.
      scheduler.put(bucket, msg);
    } catch (InterruptedException e) {
      throw new QueueInteractionException(e);
    }

  }


  @Override
  public Message take() throws QueueInteractionException {
    // Dequeue order is whatever the configured scheduler chooses among its bins.
    return scheduler.take();
  }


  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] { PluginGoal.PRIORITIZATION, PluginGoal.QUEUE_IT_UP };
  }



}
