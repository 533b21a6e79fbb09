package com.bbn.roger.plugin;

import java.util.Locale;

/**
 * Contains the high-level and low-level goals associated with various types of plugins. Can be extended to store custom, gateway
 * specific goals that do not fit in any high-level goals.
 *
 */
public class PluginGoal {

  // HIGH LEVEL ROGER GOALS

  public static final PluginGoal ADD_METADATA = new PluginGoal("ADD_METADATA"); // -> mutate metadata
  public static final PluginGoal SUBJECT_VALIDATION = new PluginGoal("SUBJECT_VALIDATION"); // -> validation
  public static final PluginGoal AUTHORIZE = new PluginGoal("AUTHORIZE"); // -> authorization

  // FLOW ORIENTED HIGH LEVEL GOALS

  public static final PluginGoal COPY_MESSAGE = new PluginGoal("COPY_MESSAGE"); // -> for flow between pipes
  public static final PluginGoal SEND = new PluginGoal("SEND");
  public static final PluginGoal RETRY_SEND = new PluginGoal("RETRY_SEND");
  public static final PluginGoal SEND_RECEIVE = new PluginGoal("SEND_RECEIVE"); // -> send and hand the response back
  public static final PluginGoal TIMELY_DELIVERY = new PluginGoal("TIMELY_DELIVERY"); // -> bulk/retry/custom

  // BUSINESS ORIENTED HIGH LEVEL GOALS

  public static final PluginGoal FILTER_CONTENT = new PluginGoal("FILTER_CONTENT"); // -> content filtering / information retention
  public static final PluginGoal ACCESS_PRIORITY = new PluginGoal("ACCESS_PRIORITY");
  public static final PluginGoal PRIORITIZATION = new PluginGoal("PRIORITIZATION");
  public static final PluginGoal SHRINK_MESSAGE_SIZE = new PluginGoal("SHRINK_MESSAGE_SIZE"); // -> (take low and high resolution images)
  public static final PluginGoal TRANSFORM_DATA_TYPE = new PluginGoal("TRANSFORM_DATA_TYPE"); // -> (Original/index type of format)
  public static final PluginGoal TRANSFORM_PAYLOAD = new PluginGoal("TRANSFORM_PAYLOAD"); // -> (generic transform)
  public static final PluginGoal ROUTING = new PluginGoal("ROUTING"); // -> (metadata based routing)

  // TACTICAL/BACKEND HIGH LEVEL GOALS

  public static final PluginGoal STORAGE = new PluginGoal("STORAGE"); // -> (store/long-haul transfer, replicated storage across gateways)
  public static final PluginGoal LOGGING = new PluginGoal("LOGGING"); // -> (flooding/multicasting, SA sharing, reporting, statistics)
  public static final PluginGoal QUEUE_IT_UP = new PluginGoal("QUEUE_IT_UP"); // -> general queueing / out of order delivery
  public static final PluginGoal QUERY_DATASTORE = new PluginGoal("QUERY_DATASTORE"); // -> query capabilities
  public static final PluginGoal MESSAGE_DISPOSAL = new PluginGoal("MESSAGE_DISPOSAL"); // -> message disposal (the capability of throwing away messages)

  // LOWER LEVEL THINGS
  public static final PluginGoal API_CALL = new PluginGoal("API_CALL"); // -> for data plugin APIs
  public static final PluginGoal MESSAGE_SYNC = new PluginGoal("MESSAGE_SYNC"); // -> synchronization
  public static final PluginGoal DISRUPTION_TOLERANCE = new PluginGoal("DISRUPTION_TOLERANCE"); // -> (queuing, buffering, DATC)
  public static final PluginGoal GATEWAY_CHAINING = new PluginGoal("GATEWAY_CHAINING");

  // END DEFAULT GOALS

  private final String goal;

  /**
   * Upper-cased with Locale.US so the result does not depend on the default locale; e.g. new
   * PluginGoal("filter_content") equals FILTER_CONTENT. A null goal throws here, so goal is never
   * null.
   */
  public PluginGoal(String goal) {
    this.goal = goal.toUpperCase(Locale.US);
  }

  public String getGoal() {
    return goal;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // goal is never null, so this is 31 * 1 + goal.hashCode().
    result = prime * result + ((goal == null) ? 0 : goal.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // isAssignableFrom accepts subclasses, so a custom PluginGoal subclass with the same goal text
    // equals the default constant.
    if (PluginGoal.class.isAssignableFrom(obj.getClass())) {
      PluginGoal other = (PluginGoal) obj;
      // goal is never null, so only the equalsIgnoreCase check decides. Both sides are already
      // upper-cased, so it agrees with hashCode.
      if (goal == null) {
        if (other.goal != null) {
          return false;
        }
      } else if (!goal.equalsIgnoreCase(other.goal)) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return goal;
  }

}
