/*
 * Reports an endpoint as permanently disconnected once a configured delay has passed after start.
 * configure reads the delay and its unit and converts the delay to milliseconds, and the three
 * setters supply the monitor, endpoint and cleanup mode. start then schedules a one-shot task on a
 * new java.util.Timer, and stop cancels that timer, so the report is dropped if stop comes first.
 * The endpoint and cleanup mode must be set before start, and the monitor before the delay ends.
 */
package com.bbn.roger.plugin.core.disruption_tolerance.termination;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.disruption_tolerance.TerminationCondition;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The timeout status rule notifies the disruption tolerance ROGER detection component which then may take some action.
 */
@Plugin(
      author = "Alex Marlow",
      description = "Notifies ROGER when a particular connection should be considered 'dead'"
)
public class TimeoutTerminationCondition implements TerminationCondition
{
   private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;

   /**
    * Configuration key for the timeout, expressed in the configured time unit.
    */
   public static final String TIMEOUT_ATTR = "timeout";

   /**
    * These are the accepted values of the time_unit setting. Each constant's toString gives the
    * lowercase string that configure compares, case-sensitively, with the configured text.
    */
   public enum SupportedTimeUnits
   {
      HOURS("hours"),
      MINUTES("minutes"),
      SECONDS("seconds"),
      MILLISECONDS("milliseconds");
      private SupportedTimeUnits(String name)
      {
         this.name = name;
      }

      private String name;

      @Override
      public String toString()
      {
         return name;
      }
   }

   /**
    * Holds milliseconds once configure has converted it; it stays zero until configure is called.
    */
   private long timeout;

   public static final String TIMEOUT_UNIT_ATTR = "time_unit";

   private String timeUnit = SupportedTimeUnits.MILLISECONDS.toString();

   private boolean started = false;

   /**
    * start replaces this with a new Timer each time, and stop cancels the current one.
    */
   private Timer timer;

   private MessageStatusMonitor monitor;

   private DisruptionToleranceCleanup cleanupMode = null;

   private AddressableEntity endpoint = null;

   private static final Logger LOGGER;

   static
   {
      CONFIGURATION_ATTRIBUTES = new HashSet<>();
      CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(
                  TIMEOUT_ATTR,
                  "The maximum period allowable for a given connection to be disconnected " +
                        "before clean up actions are taken",
                  true,
                  int.class,
                  false
            )
      );
      CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(
                  TIMEOUT_UNIT_ATTR,
                  "The time unit for the timeout. If not set, defaults to milliseconds",
                  false,
                  String.class,
                  false
            )
      );
      LOGGER = LoggerFactory.getLogger(TimeoutTerminationCondition.class);
   }

   /**
    * One-shot task that fires after the delay; as an inner class it reads the enclosing
    * condition's endpoint, cleanupMode and monitor.
    */
   private class TimeoutTask extends TimerTask
   {
      private TimeoutTask()
      {
         super();
         LOGGER.debug("Instantiating timeout task");
         // Throws NullPointerException inside start if setEndpoint or setCleanupMode has not been
         // called, rather than later on the timer thread.
         Objects.requireNonNull(endpoint, "Endpoint cannot be null");
         Objects.requireNonNull(cleanupMode, "Clean-up mode cannot be null");
      }

      @Override
      public void run()
      {
         LOGGER.warn("Terminating {} for reason {}", endpoint, cleanupMode);
         monitor.connectivityLostPermanently(endpoint, cleanupMode);
      }
   }

   @Override
   public void configure(Map<String, Object> config, PluginContext context) throws InsufficientConfigurationException
   {
      // The timeout must be an Integer in the map. A missing key gives null, which fails when
      // unboxed, and any other type fails the cast.
      this.timeout = (int) config.get(TIMEOUT_ATTR);

      // A key that is present but mapped to null is rejected with the message below. An absent key
      // keeps the millisecond default.
      if (config.containsKey(TIMEOUT_UNIT_ATTR))
      {
         timeUnit = Objects.requireNonNull(
               (String) config.get(TIMEOUT_UNIT_ATTR),
               "Timeout unit attribute cannot be null"
         );
      }

      // Translate
      if (timeUnit.equals(SupportedTimeUnits.HOURS.toString()))
      {
         // For example, a timeout of 2 in "hours" becomes 2 * 3,600,000 = 7,200,000 milliseconds;
         // the product is computed on the long field, so it does not wrap at int range.
         timeout *= (3600 * 1000);
      }
      else if (timeUnit.equals(SupportedTimeUnits.MINUTES.toString()))
      {
         // For example, 5 minutes becomes 5 * 60,000 = 300,000 milliseconds.
         timeout *= (60 * 1000);
      }
      else if (timeUnit.equals(SupportedTimeUnits.SECONDS.toString()))
      {
         timeout *= (1000);
      }
      else if (timeUnit.equals(SupportedTimeUnits.MILLISECONDS.toString()))
      {
         LOGGER.info("Configured with a timeout of {} milliseconds", timeout);
      }
      else
      {
         // Any other spelling, including different letter case such as "Seconds", ends up here.
         throw new InsufficientConfigurationException(
               "Unrecognized time unit of {}",
               timeUnit
         );
      }
   }

   @Override
   public void initialize() throws RogerInstantiationException
   {
   }

   @Override
   public void start()
   {
      LOGGER.warn("Starting new timeout termination condition for endpoint {} and purpose {}. Timer will sound in {} " +
                        "milliseconds", endpoint, cleanupMode, timeout
      );
      started = true;
      timer = new Timer();
      // Schedules a single run after timeout milliseconds; a negative timeout makes Timer.schedule
      // throw IllegalArgumentException.
      timer.schedule(new TimeoutTask(), timeout);
   }

   @Override
   public void stop()
   {
      // Cancelling drops the pending task if it has not yet run and ends the timer's thread, so
      // the next start needs its new Timer.
      timer.cancel();
      started = false;
   }

   @Override
   public boolean isStarted()
   {
      return started;
   }

   @Override
   public Set<AttributeDescription> getConfigurationAttributes()
   {
      return CONFIGURATION_ATTRIBUTES;
   }

   @Override
   public void setCallback(MessageStatusMonitor messageStatusMonitor)
   {
      monitor = messageStatusMonitor;
   }

   @Override
   public void setEndpoint(AddressableEntity addressableEntity)
   {
      endpoint = addressableEntity;
   }

   @Override
   public void setCleanupMode(DisruptionToleranceCleanup disruptionToleranceCleanup)
   {
      cleanupMode = disruptionToleranceCleanup;
   }
}
