package com.bbn.roger.plugin.core.synchronization;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.ReplacementGroupManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A replacement group manager (utility plugin) for FuzzyLogicMessageSyncPlugin's "replacement
 * group plugin": the group of a message is the value of one of its metadata entries, so held
 * messages with the same value replace one another. A message without that entry is in no group.
 */
@Plugin(
    author = "ROGER",
    description = "Puts a message in the replacement group named by the value of a configured "
        + "metadata key"
)
public class MetadataReplacementGroupManager implements ReplacementGroupManager<Object> {

  public static final String METADATA_KEY_ATTR = "metadata key";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(METADATA_KEY_ATTR,
        "The metadata key whose value names a message's replacement group", true, String.class,
        false));
  }

  private String metadataKey;

  @Override
  public Object getGroup(Message message) {
    return message.getMetadata(metadataKey);
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public void configure(Map<String, Object> values, PluginContext context)
      throws InsufficientConfigurationException {
    metadataKey = (String) values.get(METADATA_KEY_ATTR);
  }

  @Override
  public void initialize() throws RogerInstantiationException {
  }
}
