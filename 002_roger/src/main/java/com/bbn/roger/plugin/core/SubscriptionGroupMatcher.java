package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.plugin.MatchEndpointToGroupsPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an endpoint-to-groups lookup from a JSON policy file during configure. getGroups then
 * only reads that lookup.
 */
@Plugin(
    author = "Chris Placeholder",
    description = "This plugin matches an endpoint with a subscription group. Supports sync-without-disruption",
    dependencies = {"gson-2.8.2.jar"}
)
public class SubscriptionGroupMatcher implements MatchEndpointToGroupsPlugin { 
  private Map<AddressableEntity<?>, Set<Group<?>>> endpointToGroups = new HashMap<>();
  private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionGroupMatcher.class);
  private static final String SUBSCRIPTION_FILENAME_ATTR = "subscription_policy_file";
  private static final HashSet<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        SUBSCRIPTION_FILENAME_ATTR, "A policy file containing information on the groups that endpoints will subscribe to", true, String.class, false));
  }

  /**
   * A dummy class that is used by the SubscriptionPolicyMap as the groups stored in its underlying Map. GSON
   * will parse the subscription policy file into instances of this Wrapper class.
   */
  private static class Wrapper {
    /**
     * grouptype holds a fully qualified class name such as java.lang.String. group holds the raw
     * value Gson parsed for it.
     */
    String grouptype;
    Object group;

    Wrapper(String grouptype, Object group) {
      this.grouptype = grouptype;
      this.group = group;
    }
  }

  /**
   * A dummy class that is used for storing the subscription policy. GSON will parse the subscription policy file
   * into instances of this Map. 
   */
  private class SubscriptionPolicyMap {
    /**
     * keytype names the class of every endpoint key in map. One type applies to all keys in the
     * file.
     */
    String keytype;
    Map<Object,List<Wrapper>> map;

    SubscriptionPolicyMap(String keytype, Map<Object,List<Wrapper>> map) {
      this.keytype = keytype;
      this.map = map;
    }
  }

  /**
   * Method that returns all groups for the input endpoint
   * 
   * @param endpoint the endpoint
   * @return Set the Set of all groups for the endpoint
   */
  @Override
  public Set<Group<?>> getGroups(AddressableEntity endpoint) {
    // Returns null, not an empty set, for an endpoint absent from the policy. The HashMap lookup
    // depends on AddressableEntity equality and hashing.
    return endpointToGroups.get(endpoint);
  }

  /**
   * Method that parses a subscription policy file and updates the endpoint to group mapping
   * with the parsed file's content.
   * 
   * @param map - The configuration map for this plugin. In this conf map there will 
   * be an entry for the subscription policy file name.
   * @param pluginContext the plugin context
   */
  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
    String subscriptionPolicyFileName = (String) map.get(SUBSCRIPTION_FILENAME_ATTR);
    File subscriptionPolicyFile = new File(subscriptionPolicyFileName);

    try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(subscriptionPolicyFile)))) {
      Gson gson = new Gson();

      // Expected shape: {"keytype": "<class>", "map": {"<key>": [{"grouptype": "<class>", "group":
      // <value>}]}}. JSON field names must match these class fields exactly.
      SubscriptionPolicyMap subscriptionPolicyMap = gson.fromJson(reader, SubscriptionPolicyMap.class);

      // ensure that the policy is parsed correctly
      Objects.requireNonNull(subscriptionPolicyMap.keytype, "The key type cannot be null");

      // The lookup is not cleared first, so endpoints from an earlier configure call stay unless
      // this file lists them again.
      for (Map.Entry<Object, List<Wrapper>> entry : subscriptionPolicyMap.map.entrySet()) {
        LOGGER.info("Key '" + entry.getKey() + "', Value '" + entry.getValue() + "'");
        // For a keytype outside the five scalar types, that class needs a public constructor whose
        // single parameter type is exactly the runtime class of the parsed key. getConstructor
        // does not match supertypes or interfaces.
        Object entity = null;

        // If it is the case that the key for an entry is a Boolean, String, Double, Long, or Integer,
        // explicitly cast it into the type parsed from the file. This parsed type should match the
        // object returned from entry.getKey().getClass() if the policy file is correctly formatted.
        if (subscriptionPolicyMap.keytype.equals(String.class.getName()) || subscriptionPolicyMap.keytype.equals(Integer.class.getName())
          || subscriptionPolicyMap.keytype.equals(Boolean.class.getName()) || subscriptionPolicyMap.keytype.equals(Double.class.getName())
          || subscriptionPolicyMap.keytype.equals(Long.class.getName())) {
          // JSON object keys always parse as String, so for a non-String keytype the key is
          // converted with that type's valueOf(String) before the cast.
          Object rawKey = entry.getKey();
          if (rawKey instanceof String && !subscriptionPolicyMap.keytype.equals(String.class.getName())) {
            rawKey = Class.forName(subscriptionPolicyMap.keytype).getMethod("valueOf", String.class).invoke(null, rawKey);
          }
          entity = Class.forName(subscriptionPolicyMap.keytype).cast(rawKey);

        } else {
          // For all other object types use reflection to construct them from the nested value instance.
          // Gson stores the nested type of any parsed object as a Map.
          entity = Class.forName(subscriptionPolicyMap.keytype).getConstructor(entry.getKey().getClass()).newInstance(entry.getKey()); 
        }

        // create an endpoint from the created entity
        AddressableEntity<?> key = new AddressableEntity(entity);
        // Replaces any earlier group set for this endpoint, so a repeated configure rebuilds that
        // endpoint's groups instead of adding to them.
        endpointToGroups.put(key, new HashSet<>());

        // for each entry in the list of groups for the endpoint
        for (Wrapper wrapper : entry.getValue()) {
          // The same two paths apply to group values as to keys: an exact-type cast, or a
          // constructor taking the exact runtime class of the parsed group.
          Object valueEntity = null;

          // If it is the case that the value for an entry is a Boolean, String, Double, Long, or Integer, 
          // explicitly cast it into the type parsed from the file. Gson parses every number as a
          // Double, so a number for an Integer or Long grouptype is converted before the cast.
          if (wrapper.grouptype.equals(String.class.getName()) || wrapper.grouptype.equals(Integer.class.getName())
            || wrapper.grouptype.equals(Boolean.class.getName()) || wrapper.grouptype.equals(Double.class.getName())
            || wrapper.grouptype.equals(Long.class.getName())) {
            Object group = wrapper.group;
            if (group instanceof Double && wrapper.grouptype.equals(Integer.class.getName())) {
              group = ((Double) group).intValue();
            } else if (group instanceof Double && wrapper.grouptype.equals(Long.class.getName())) {
              group = ((Double) group).longValue();
            }
            valueEntity = Class.forName(wrapper.grouptype).cast(group);
          } else {
            // Gson stores the nested type of any parsed object as a Map, so such a group is given
            // to the constructor that takes a Map.
            valueEntity = Class.forName(wrapper.grouptype).getConstructor(
                wrapper.group instanceof Map ? Map.class : wrapper.group.getClass()).newInstance(wrapper.group);
          }

          // create a group from the created entity
          Group<?> value = new Group(valueEntity);

          // update the endpointToGroups map
          endpointToGroups.get(key).add(value);
        }
      }
    } catch (IOException | ClassNotFoundException | NoSuchMethodException | 
        InvocationTargetException | InstantiationException | IllegalAccessException e) {
        // Missing files and every reflection failure are reported as insufficient configuration.
        throw new InsufficientConfigurationException("Unable to configure plugin", e);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // nothing to initialize for this plugin
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }
}
