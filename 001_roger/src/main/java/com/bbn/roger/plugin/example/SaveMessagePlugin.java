/*
 * Stores every message it handles in a DataStore utility plugin. configure looks up that DataStore
 * by the configured name, and handleMessage writes each message under its message ID string.
 * isApplicableTo accepts every message, so configure must succeed before messages arrive, because
 * it is the only place dataStore is set.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SaveMessagePlugin implements BasePlugin {

  public static final String DATASTORE_PLUGIN_NAME = "datastorePluginName";

  public static final String QUERY_PREFIX = "DSQLQuery=";

  /**
   * Set only by a successful configure; handleMessage uses it without checking for null.
   */
  private DataStore dataStore;

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

  static {
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription(DATASTORE_PLUGIN_NAME,
            "name of DataStore Plugins",
            true, String.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    try {
      // A missing key yields a null name, which is passed on to the lookup. A value that is not a
      // String, or a found plugin that is not a DataStore, throws ClassCastException; it is
      // reported below together with any NullPointerException.
      String dataStorePluginName = (String) configurationOptions.get(DATASTORE_PLUGIN_NAME);
      dataStore = (DataStore) context.getUtilityPluginManager()
          .getPluginByName(dataStorePluginName);
      // A lookup that finds nothing returns null here rather than throwing, so that case is
      // checked separately.
      if (dataStore == null) {
        throw new InsufficientConfigurationException(
            "Datastore plugin with name " + dataStorePluginName + " is null.");
      }
    } catch (ClassCastException | NullPointerException e) {
      throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public boolean isApplicableTo(com.bbn.roger.message.Message message)
      throws MalformedMetadataException {
    // Accepts every message, including ones without any particular attributes.
    return true;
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
  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.STORAGE};
  }

  @Override
  public void handleMessage(com.bbn.roger.message.Message message) {
    try {
      // Messages with equal IDs use the same key string. On DataStoreException the trace is
      // printed and the method returns normally, so the caller is not told the store failed.
      this.dataStore.put(message.getMessageID().toString(), message);
    } catch (DataStoreException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    /** TODO THIS IS ALL PLACE HOLDERS PLUGIN DESIGN NEEDS TO UPDATE*/

    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Declares a single mapping from Payload to itself.
    map.put(Payload.class, Payload.class);
    return map;
  }

}
