/*
 * Decides whether a message may reach its destination by checking it against an XACML policy set
 * loaded from a file. configure stores and checks the option map, initialize parses the policy
 * file into a JBossPDP, and authorize then builds one XACML request per principal of the message's
 * subject and asks the PDP for a decision. configure must run before initialize, and initialize
 * before authorize, because they share the option map and the PDP fields. The request's subject
 * attributes come from the source connection URI and from configured metadata keys, its resource
 * from the destination host, its action from metadata or a configured default.
 */
package com.bbn.roger.plugin.core.security.authorization;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.security.AuthenticationFailureException;
import com.bbn.roger.plugin.security.AuthorizationPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.jboss.security.xacml.core.JBossPDP;
import org.jboss.security.xacml.core.model.context.ActionType;
import org.jboss.security.xacml.core.model.context.EnvironmentType;
import org.jboss.security.xacml.core.model.context.RequestType;
import org.jboss.security.xacml.core.model.context.ResourceType;
import org.jboss.security.xacml.core.model.context.SubjectType;
import org.jboss.security.xacml.factories.PolicyFactory;
import org.jboss.security.xacml.factories.RequestAttributeFactory;
import org.jboss.security.xacml.factories.RequestResponseContextFactory;
import org.jboss.security.xacml.interfaces.PolicyLocator;
import org.jboss.security.xacml.interfaces.RequestContext;
import org.jboss.security.xacml.interfaces.ResponseContext;
import org.jboss.security.xacml.interfaces.XACMLPolicy;
import org.jboss.security.xacml.locators.JBossPolicySetLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        author = "Sample Author",
        description = "Decides whether an entity is allowed to perform a specific action",
        dependencies = {"jboss-sunxacml-2.0.9.Final.jar",
                "jboss-xacml-2.0.9.Final.jar"}
)
public class XacmlFileAuthorizationPlugin implements AuthorizationPlugin {

    // Option map kept by reference from configure and read on every authorize call, by getIssuer,
    // addMessageAttributesToSubject and useDefaultAction. It is null until configure runs, so any
    // of those calls made earlier throws NullPointerException.
    private Map<String, Object> configurationOptions;

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    // Nothing fills this set or GENERATED_MESSAGE_ATTRIBUTES, so both stay empty, and the getters
    // return these same shared instances.
    private static final Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES = new HashSet<>();

    protected static final String POLICY_STORE_FILENAME = "policyStoreFileName";
    // The option under this key is expected to be a List of metadata keys; each key found in a
    // message becomes a subject attribute with that key as its id.
    protected static final String MESSAGE_ATTRIBUTES = "subjectAttributes";
    protected static final String ISSUER = "issuer";
    protected static final String DEFAULT_ACTION = "defaultAction";

    // Metadata key whose value, cast to String, becomes the action-id; when absent, the
    // defaultAction option is used instead.
    protected static final String MESSAGE_ACTION = "messageAction";
    protected static final String SUBJECT_IDENTIFIER = "urn:oasis:names:tc:xacml:2.0:subject:subject-id";
    protected static final String RESOURCE_IDENTIFIER = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";
    protected static final String ACTION_IDENTIFIER = "urn:oasis:names:tc:xacml:1.0:action:action-id";
    protected static final String CURRENT_TIME_IDENTIFIER = "urn:oasis:names:tc:xacml:1.0:environment:current-time";

    // attributes taken from the source connection URI
    protected static final String HOST_ATTR = "roger:attributes:host";
    // Sent as an integer attribute; a source URI without an explicit port gives -1, because that
    // is what URI.getPort returns.
    protected static final String PORT_ATTR = "roger:attributes:port";
    protected static final String USER_INFO_ATTR = "roger:attributes:userInfo";


    // A PDP with the XACML policy
    private JBossPDP policyDecisionPoint;

    private static final Logger LOGGER = LoggerFactory.getLogger(XacmlFileAuthorizationPlugin.class);

    static {
        // The third argument is true for exactly the two keys, policyStoreFileName and issuer,
        // that configure refuses to do without.
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(POLICY_STORE_FILENAME, "XACML file to load policy data from",
                true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MESSAGE_ATTRIBUTES, "Attributes to look for in" +
                "metadata to append to xacml request.  Whether or not these are required in the message" +
                "depends on your XACML configuration.",
                false, List.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(ISSUER,
                "Issuer value to append to attributes in the XACML request.",
                true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DEFAULT_ACTION,
                "If set, this will be used as the" +
                        "default action in case no action is set in the message metadata.  If not set, " +
                        "and no action is" +
                        "provided in the message metadata, an exception will be raised.",
                false, String.class, false
        ));
    }

    @Override
    public boolean authorize(Message message, AddressableEntity destination) throws AuthenticationFailureException {
        // Both casts throw ClassCastException if the "subject" metadata is not a Subject or the
        // source peer entity is not a URI.
        Subject sourceSubject = (Subject) message.getMetadata("subject");
        URI sourceConnection = (URI) message.getSource().getPeerId().getEntity();
        // One resource object is built once and shared by every per-principal request; with a null
        // destination it carries no attributes at all.
        ResourceType destinationResource = new ResourceType();
        // The type is compared as a class-name string, so only entities whose type is exactly
        // "java.net.URI" pass.
        if (destination != null && !destination.getType().equals(URI.class.getName())) {
            throw new AuthenticationFailureException("Unable to authorize non-URI destinations");
        } else if (destination != null) {
            URI uri = (URI) destination.getEntity();
            // Only the host becomes the resource-id, so scheme, port and path of the destination
            // cannot be used by policy rules.
            destinationResource.getAttribute().add(RequestAttributeFactory.createStringAttributeType(RESOURCE_IDENTIFIER, getIssuer(), uri.getHost()));
        }

        // The action is resolved before the loop, so a message with no action and no defaultAction
        // fails even if the subject has no principals.
        ActionType action = setActionType(message);
        EnvironmentType environmentType = new EnvironmentType();
        environmentType.getAttribute().add(RequestAttributeFactory.createDateTimeAttributeType(
                CURRENT_TIME_IDENTIFIER, null));

        // XACML only allows 1 sourceSubject, but we can evaluate whether any of the subjects can perform the action
        for (Principal principal : sourceSubject.getPrincipals()) {
            SubjectType source = new SubjectType();
            source.getAttribute().add(RequestAttributeFactory.createStringAttributeType(SUBJECT_IDENTIFIER, getIssuer(), principal.getName()));
            source.getAttribute().add(RequestAttributeFactory.createStringAttributeType(HOST_ATTR, getIssuer(), sourceConnection.getHost()));
            source.getAttribute().add(RequestAttributeFactory.createIntegerAttributeType(PORT_ATTR, getIssuer(), sourceConnection.getPort()));
            source.getAttribute().add(RequestAttributeFactory.createStringAttributeType(USER_INFO_ATTR, getIssuer(), sourceConnection.getUserInfo()));

            // Metadata attributes are read again for each principal, since each iteration builds a
            // new SubjectType.
            addMessageAttributesToSubject(source, message);

            RequestType request = new RequestType();
            request.getSubject().add(source);
            request.getResource().add(destinationResource);
            request.setAction(action);
            request.setEnvironment(environmentType);

            // An IOException during evaluation surfaces as AuthenticationFailureException and
            // stops the loop, so later principals are not tried.
            if (evaluateRequest(request)) {
                LOGGER.debug("AUTHORIZED");
                return true;
            }
        }
        LOGGER.debug("NOT AUTHORIZED");
        return false;
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        // Only null checks are made here; a missing action or a non-URI destination is caught
        // later, inside authorize.
        if (message.getSubject() == null)  {
            return false;
        } else if (message.getSource() == null) {
            // XACML policies might be based on the source entity
            return false;
        } else if (message.getDestinations() == null) {
            // auth engine needs a destination entity
            return false;
        }
        return true;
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
        // A new array is returned on each call, so callers cannot change the plugin's goals.
        return new PluginGoal[]{PluginGoal.AUTHORIZE};
    }

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        // The map is stored before validation, so it stays referenced even when one of the checks
        // below throws.
        this.configurationOptions = map;
        // Checks run in a fixed order: filename present, then the path names a regular file
        // (isFile is false for directories and missing paths), then issuer present.
        // subjectAttributes and defaultAction stay optional.
        if (configurationOptions.containsKey(POLICY_STORE_FILENAME)) {
            File policyFile = new File(configurationOptions.get(POLICY_STORE_FILENAME).toString());
            if (!policyFile.isFile()) {
                throw new InsufficientConfigurationException("Given policy file not found",
                        new String[]{POLICY_STORE_FILENAME});
            }
            if (!configurationOptions.containsKey(ISSUER)) {
                throw new InsufficientConfigurationException("Missing Attribute", new String[]{ISSUER});
            }
        } else {
            throw new InsufficientConfigurationException("Missing Attribute", new String[]{POLICY_STORE_FILENAME});
        }
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // load specified file into PDP
        ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The context class loader is switched to the one that loaded this plugin, so lookups
            // made through it during parsing resolve against that loader; the finally block
            // restores the caller's loader even when parsing fails.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            // Any failure here, including NullPointerException when configure never ran, is
            // wrapped as RogerInstantiationException by the catch below.
            parsePolicy(configurationOptions.get(POLICY_STORE_FILENAME).toString());
        } catch (Exception e) {
            throw new RogerInstantiationException("Could not create JBoss PDP from file", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previousLoader);
        }
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    protected void parsePolicy(String policyFilePath) throws Exception {
        // Try-with-resources closes the file stream once parsing returns or throws.
        try (FileInputStream policyFileStream = new FileInputStream(new File(policyFilePath))) {
            parsePolicy(policyFileStream);
        }
    }

    protected void parsePolicy(InputStream policyInputStream) throws Exception {

        // Each call replaces the PDP wholesale, so reinitializing discards the previously loaded
        // policy.
        policyDecisionPoint = new JBossPDP();

        // Load the Policy
        XACMLPolicy policySet = PolicyFactory.createPolicySet(policyInputStream);
        Set<XACMLPolicy> policies = new HashSet<>();
        policies.add(policySet);
        policyDecisionPoint.setPolicies(policies);

        // Locator for policies
        Set<PolicyLocator> locators = new HashSet<>();
        // The same one-element policy set is given both as the PDP's policies and to its locator.
        locators.add(new JBossPolicySetLocator(policies));
        policyDecisionPoint.setLocators(locators);
    }

    protected boolean evaluateRequest(RequestType request) throws AuthenticationFailureException {

        try {
            // Create Request
            RequestContext requestContext = RequestResponseContextFactory.createRequestCtx();
            requestContext.setRequest(request);

            // Make Evaluations of PDP
            ResponseContext responseContext = policyDecisionPoint.evaluate(requestContext);

            // Contract with SunXACML is 0 defines PERMIT
            return 0 == responseContext.getDecision();
        } catch (IOException ioe) {
            // Only IOException is translated; runtime exceptions from the PDP propagate unchanged.
            throw new AuthenticationFailureException("Could not evaluate XACML request on the given PDP", ioe);
        }
    }

    protected void addMessageAttributesToSubject(SubjectType source, Message message) {
        // A subjectAttributes value that is not a List is ignored without any error.
        if (configurationOptions.containsKey(MESSAGE_ATTRIBUTES) &&
                configurationOptions.get(MESSAGE_ATTRIBUTES) instanceof List) {
            // The elements are cast to String while iterating, so a list holding other types
            // throws ClassCastException at this point.
            for (String attributeKey : (List<String>) configurationOptions.get(MESSAGE_ATTRIBUTES)) {
                Object attributeValue = message.getMetadata(attributeKey);
                // Only String, Integer, Boolean, URI and Double values are mapped; a missing key
                // (null) or any other type, such as Long or Float, is silently left out of the
                // request.
                if (attributeValue instanceof String) {
                    source.getAttribute().add(RequestAttributeFactory.createStringAttributeType(attributeKey, getIssuer(), (String) attributeValue));
                } else if (attributeValue instanceof Integer) {
                    source.getAttribute().add(RequestAttributeFactory.createIntegerAttributeType(attributeKey, getIssuer(), ((Integer) attributeValue).intValue()));
                } else if (attributeValue instanceof Boolean) {
                    source.getAttribute().add(RequestAttributeFactory.createBooleanAttributeType(attributeKey, getIssuer(), ((Boolean) attributeValue).booleanValue()));
                } else if (attributeValue instanceof URI) {
                    source.getAttribute().add(RequestAttributeFactory.createAnyURIAttributeType(attributeKey, getIssuer(), (URI) attributeValue));
                } else if (attributeValue instanceof Double) {
                    source.getAttribute().add(RequestAttributeFactory.createDoubleAttributeType(attributeKey, getIssuer(), ((Double) attributeValue).doubleValue()));
                }
            }
        }
    }

    protected String getIssuer() {
        // Returns null if issuer is absent, though configure rejects a map without it.
        return (String) configurationOptions.get(ISSUER);
    }

    protected ActionType setActionType(Message message) throws AuthenticationFailureException {
        ActionType action = new ActionType();
        if (message.containsMetadata(MESSAGE_ACTION)) {
            // The metadata value is cast to String, so a non-String action throws
            // ClassCastException.
            action.getAttribute().add(RequestAttributeFactory.createStringAttributeType(
                    ACTION_IDENTIFIER, getIssuer(), (String) message.getMetadata(MESSAGE_ACTION)));
        } else {
            useDefaultAction(action);
        }
        return action;
    }

    protected void useDefaultAction(ActionType action) throws AuthenticationFailureException {
        if (configurationOptions.containsKey(DEFAULT_ACTION)) {
            action.getAttribute().add(RequestAttributeFactory.createStringAttributeType(
                    ACTION_IDENTIFIER, getIssuer(), (String) configurationOptions.get(DEFAULT_ACTION)));
        } else {
            // Reached during authorize whenever the message has no messageAction metadata and the
            // option map has no defaultAction.
            throw new AuthenticationFailureException("No default action was set and no action was provided in message metadata");
        }
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Maps the base Payload type to itself in a new map on each call.
        map.put(Payload.class, Payload.class);
        return map;
    }
}
