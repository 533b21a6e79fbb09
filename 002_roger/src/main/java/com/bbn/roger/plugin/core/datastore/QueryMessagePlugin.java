/*
 * Claims any message whose payload text begins with the query prefix, strips that prefix and runs
 * the rest as a query against a DataStore utility plugin found by name. Each result is addressed
 * to the requester's peer, flagged as already processed and passed to the orchestrator for
 * external delivery. configure must run before handleMessage, because it sets both the data store
 * and the orchestrator that handleMessage uses.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plugin that answers DSQL queries with the matching messages from a DataStore.
 *
 */
@Plugin(
        author = "Sam Example",
        description = "Queries messages in DataStore"
)
public class QueryMessagePlugin implements BasePlugin {
    /**
     * Configuration key whose String value names the DataStore among the utility plugins.
     */
    public static final String DATASTORE_PLUGIN_NAME = "datastorePluginName";
    /**
     * Payload marker: "DSQLQuery=" followed by the query text.
     */
    public static final String QUERY_PREFIX = "DSQLQuery=";

    private Map<String, Object> configurationOptions;
    private Orchestrator orchestrator;
    private DataStore dataStore;

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES;
    /**
     * Nothing is ever added to this set, so the plugin declares no generated attributes.
     */
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES;

    static {

        final String attributeDescription = "specify if the message has already processed by this plugin";

        CONFIGURATION_ATTRIBUTES = new HashSet<>();
        RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
        RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                DATASTORE_PLUGIN_NAME,
                "name of DataStore Plugins", true, String.class, false));

        
        // Required flag that handleMessage sets on both the results and the request.
        RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription("isAlreadyProcessed",
                attributeDescription, true, Boolean.class, false));

      
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        this.configurationOptions = configurationOptions;

        final UtilityPluginManager utilityPluginManager = context.getUtilityPluginManager();

        try {
            // A non-String value or a plugin that is not a DataStore throws ClassCastException,
            // and a null options map throws NullPointerException; configure reports both as
            // InsufficientConfigurationException.
            final String dataStorePluginName = (String) this.configurationOptions.get(DATASTORE_PLUGIN_NAME);
            final DataStore dataStore = (DataStore) utilityPluginManager.getPluginByName(dataStorePluginName);

            if (dataStore == null) {
                throw new InsufficientConfigurationException("Datastore plugin with name " + dataStorePluginName +
                        " is null.");
            }
            this.dataStore = dataStore;

        } catch (ClassCastException | NullPointerException e) {
            throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
        }

        // Reached only after a data store was found; if configuration fails, the orchestrator is
        // never set.
        this.orchestrator = context.getOrchestrator();

    }

    /**
     * All setup happens in configure, so there is nothing to do here.
     */
    @Override
    public void initialize() throws RogerInstantiationException {
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {

        // The bytes are decoded with the platform default charset.
        String payloadString = new String(message.getPayload().getBytes());
        if (payloadString.startsWith(QUERY_PREFIX)) {
              return true;
        }

        return false;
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
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map< Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Accepts the base Payload type and maps it to the same type.
        map.put(Payload.class, Payload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[]{PluginGoal.QUERY_DATASTORE};
    }

    @Override
    public void handleMessage(Message message) {
    	
        String payLoadString = new String(message.getPayload().getBytes());
        // Relies on isApplicableTo having checked the prefix; for example, "DSQLQuery=abc" yields
        // the query "abc".
        String DSQLQuery = payLoadString.substring(QUERY_PREFIX.length());
        // get results for query and send back
        try {
			// Only the map's values are used; its keys are ignored.
			Map<String, Message> results = dataStore.query(DSQLQuery);
			for (Message m : results.values()) {
				// set requester as a destination
				m.addDestination(message.getSource().getPeerId());
				// mark the message as already processed
				m.setMetadataValue("isAlreadyProcessed", Boolean.valueOf(true));
				// tell orchestrator to send the message back to requester 
				orchestrator.messageGenerated(m, GeneratedMessageAction.EXTERNAL_INTERFACE);
			}
		} catch (DataStoreException | DataStoreQueryGrammarException e) {
			// Query failures are printed rather than rethrown, so the request below is still
			// flagged and no reply is sent.
			e.printStackTrace();
		}
        
        // The request is flagged whether or not the query succeeded.
        message.setMetadataValue("isAlreadyProcessed", Boolean.TRUE);
    }
}
