/*
 * Test stub termination condition that keeps no state. Every method ignores its arguments,
 * isStarted reports false even after start, and getConfigurationAttributes returns null rather
 * than a set.
 */
package com.bbn.roger.plugin.core.disruption_tolerance.testing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.disruption_tolerance.TerminationCondition;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Map;
import java.util.Set;

/**
 *
 * A termination condition just for tests
 */
@Plugin(
      author = "ROGER-dev",
      description = "Fake termination condition"
)
public class FakeTerminationCondition implements TerminationCondition
{
   @Override
   public void start()
   {
   }

   @Override
   public void stop()
   {
   }

   @Override
   public boolean isStarted()
   {
      // Stays false whatever start and stop are called, because there is no flag for them to
      // change.
      return false;
   }

   @Override
   public void configure(Map<String, Object> config, PluginContext context) throws InsufficientConfigurationException
   {

   }

   @Override
   public void initialize() throws RogerInstantiationException
   {

   }

   @Override
   public Set<AttributeDescription> getConfigurationAttributes()
   {
      // Returns null, so a caller that iterates the attribute set without a null check gets a
      // NullPointerException.
      return null;
   }

   /**
    * The monitor is discarded, so this condition never reports lost connectivity.
    */
   @Override
   public void setCallback(MessageStatusMonitor messageStatusMonitor)
   {

   }

   @Override
   public void setEndpoint(AddressableEntity addressableEntity)
   {

   }

   @Override
   public void setCleanupMode(DisruptionToleranceCleanup disruptionToleranceCleanup)
   {

   }
}
