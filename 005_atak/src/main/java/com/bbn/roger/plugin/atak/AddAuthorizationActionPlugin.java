/*
 * Tags HTTPS POST messages with a messageAction metadata value of imagePost and leaves every other
 * message unchanged. isApplicableTo accepts every message, so handleMessage sees them all; it
 * reads the URI scheme of the source peer's entity and, only for https, the HTTP method metadata.
 * configure and initialize do nothing, so the plugin keeps no state of its own.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Alex Sample", description = "Adds Jan TIM-specific authorization information to the message metadata")
public class AddAuthorizationActionPlugin implements BasePlugin {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(AddAuthorizationActionPlugin.class);


  @Override
  public void configure(Map<String, Object> config, PluginContext context)
      throws InsufficientConfigurationException {

  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public void handleMessage(Message mess) throws AbstractPluginException {
    // The peer entity is cast to URI, so the source must carry a URI entity; the scheme is
    // compared case-sensitively, so "HTTPS" would not match.
    String protocol = ((URI)mess.getSource().getPeerId().getEntity()).getScheme();
    if(protocol.equals("https")){
      // The HTTP method is read as a String from the metadata key that
      // HttpRequestMetadata.HTTP_METHOD names.
      String method = (String) mess.getMetadata(HttpRequestMetadata.HTTP_METHOD.toString());
      if(method.equals("POST")){
        // Only the https-and-POST combination writes metadata; for example an http POST or an
        // https GET passes through with no messageAction set.
        mess.setMetadataValue("messageAction", "imagePost");
      }

    }
  }

  @Override
  public boolean isApplicableTo(Message mess) throws MalformedMetadataException {
    return true;
  }

  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // The single entry maps the base Payload class to itself, so no narrower payload type is named
    // for input or output.
    map.put(Payload.class, Payload.class);
    return map;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.ADD_METADATA};
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
