package com.bbn.roger.plugin.core.disruption_tolerance.testing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;
import com.bbn.roger.plugin.disruption_tolerance.NetworkHealthStatus;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPlugin;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPluginCallback;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 *
 * A fake self-scheduling plugin for test
 */
@Plugin(
      author = "ROGER-dev",
      description = "Fake self-scheduling plugin"
)
public class FakeSelfSchedulingPlugin implements SelfSchedulingPlugin
{

   /**
    * Run the task
    */
   @Override
   public void run()
   {

   }

   /**
    * Does nothing, and isStarted() stays false afterwards.
    */
   @Override
   public void start()
   {

   }

   @Override
   public void stop()
   {

   }

   /**
    * @return the goal for which this plugin was instantiated
    */
   @Override
   public NetworkHealthStatus getPurpose()
   {
      // Returns null even after setPurpose(), because the setters keep nothing.
      return null;
   }

   /**
    * @return the endpoint for which this plugin was instantiated
    */
   @Override
   public AddressableEntity getEndpoint()
   {
      // Returns null even after setEndpoint().
      return null;
   }

   /**
    * @param healthStatus set the purpose of this plugin
    */
   @Override
   public void setPurpose(NetworkHealthStatus healthStatus)
   {

   }

   /**
    * @return the action associated with this plugin
    */
   @Override
   public MessageSelectionCriteria getAction()
   {
      // Returns null even after setAction().
      return null;
   }

   /**
    * @param executor set the timer to add this task to
    */
   @Override
   public void setTimer(ScheduledThreadPoolExecutor executor)
   {

   }

   /**
    * @param criteria set the action associated with this task
    */
   @Override
   public void setAction(MessageSelectionCriteria criteria)
   {

   }

   /**
    * @param addressableEntity set the endpoint associated with this task
    */
   @Override
   public void setEndpoint(AddressableEntity addressableEntity)
   {

   }

   @Override
   public boolean isStarted()
   {
      // Always false, whatever start() or stop() were called.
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
      // Returns null rather than an empty set.
      return null;
   }

   @Override
   public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer disruptionTolerancePrioritizer)
   {

   }

   /**
    * The callback is discarded, so this plugin never reports back.
    */
   @Override
   public void setCallback(SelfSchedulingPluginCallback callback)
   {

   }
}
