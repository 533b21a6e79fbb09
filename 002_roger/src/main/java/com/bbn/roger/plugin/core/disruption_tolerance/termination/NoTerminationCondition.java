/*
 * Implements the termination-condition contract without ever terminating anything. Configuration,
 * initialization and the three setters are all ignored. The only state kept is a started flag that
 * start and stop flip, so a connection watched by this condition is never reported as lost.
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
import java.util.Set;

/**
 *
 * A connection termination condition that does nothing.
 */
@Plugin(
      author = "Alex Marlow",
      description = "A No-op termination condition"
)
public class NoTerminationCondition implements TerminationCondition
{
   /**
    * Reported by isStarted; it is false until start is called and false again after stop.
    */
   private boolean started = false;

   @Override
   public void configure(Map<String, Object> config, PluginContext context) throws InsufficientConfigurationException
   {

   }

   @Override
   public void initialize() throws RogerInstantiationException
   {

   }

   @Override
   public void start()
   {
      // Sets the flag only; no timer or thread is created, so nothing will ever fire.
      started = true;
   }

   @Override
   public void stop()
   {
      started = false;
   }

   @Override
   public boolean isStarted()
   {
      return started;
   }

   @Override
   public void setCallback(MessageStatusMonitor messageStatusMonitor)
   {
      // NOOP
   }

   @Override
   public void setEndpoint(AddressableEntity addressableEntity)
   {
      // NOOP
   }

   @Override
   public void setCleanupMode(DisruptionToleranceCleanup disruptionToleranceCleanup)
   {
      // NOOP
   }

   @Override
   public Set<AttributeDescription> getConfigurationAttributes()
   {
      // Returns a fresh empty set on every call, so the plugin declares no configuration keys and
      // a caller can modify the result without affecting later calls.
      return new HashSet<>();
   }
}
