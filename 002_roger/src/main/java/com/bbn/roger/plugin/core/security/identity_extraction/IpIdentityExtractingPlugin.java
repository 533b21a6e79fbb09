/*
 * Adds a principal naming the source host to each applicable message's security subject. The host
 * comes from the URI held by the source connection's peer id. isApplicableTo accepts a message
 * only when it has a source with a peer id and either no subject or a writable one. handleMessage
 * then creates a subject if none exists and adds the principal. There are no configuration or
 * generated attributes, and every payload class maps to itself.
 */
package com.bbn.roger.plugin.core.security.identity_extraction;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        description = "Adds Jan TIM-specific authorization information to the message metadata",
        author = "Sam Rivera"
)
public class IpIdentityExtractingPlugin implements BasePlugin {

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES = new HashSet<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(IpIdentityExtractingPlugin.class);

    /**
     * Registers source, a RogerConnection, as the only required message attribute; the
     * configuration and generated sets stay empty.
     */
    static
    {
        REQUIRED_MESSAGE_ATTRIBUTES.add(new AttributeDescription(
                "source",
                "The messagemust have a Source RogerConnection",
                true,
                RogerConnection.class,
                false
        ));

    }

    @Override
    public void handleMessage(Message m) throws AbstractPluginException {
        // The cast assumes the peer id's entity is a URI; any other type throws
        // ClassCastException, because isApplicableTo checks only that source and peer id are
        // non-null.
        URI sourceURI = (URI)m.getSource().getPeerId().getEntity();

        if(m.getSubject() == null){
            m.setSubject(new Subject());
        }

        // A read-only Subject rejects changes to its principal set, so the principal is added only
        // when the subject is writable.
        if(!m.getSubject().isReadOnly()){
            // The anonymous principal has no equals override, so running the plugin twice on one
            // message adds two principals. getName returns null for a URI without a host, such as
            // an opaque URI.
            m.getSubject().getPrincipals().add(new Principal() {
                @Override
                public String getName() {
                    return sourceURI.getHost();
                }
            });
        }
    }

    @Override
    public boolean isApplicableTo(Message m) throws MalformedMetadataException {
        // Both source and peer id must be present because handleMessage dereferences each of them.
        boolean hasSource = m.getSource() != null && m.getSource().getPeerId() != null;


        if(m.getSubject() != null){
            return hasSource && !m.getSubject().isReadOnly();
        }
        else{
            return hasSource;
        }

    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return REQUIRED_MESSAGE_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return GENERATED_MESSAGE_ATTRIBUTES;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[]{PluginGoal.ADD_METADATA};
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {

    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Mapping Payload to Payload accepts any payload and leaves its type unchanged.
        map.put(Payload.class, Payload.class);
        return map;
    }
}
