/*
 * Statically checks, before any message flows, that a gateway's configured information flow policy
 * can run. configInit loads a configuration file through GatewayImpl and keeps its IFP, pipeline
 * executor and services, and it must succeed before validatePipeline is called. validatePipeline
 * seeds the available payload types and message attributes from network communication and
 * programmatic input plugins, then walks every path of the IFP depth first from its start node. On
 * each path, validMessage checks each plugin and narrows the payload set to what that plugin
 * emits, while send goals are checked against the payloads network plugins accept. Errors and
 * warnings collect in one list that is thrown as a MultiException, with one suggestion per entry
 * readable through getSuggestions.
 */
package com.bbn.roger.impl;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.ifp.BranchAction;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.IFPDecisionNode;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.IFPFailureTask;
import com.bbn.roger.orchestration.pipeline.PipelineExecutor;
import com.bbn.roger.orchestration.pipeline.ServiceRequest;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.ValidWarning;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MultiException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.AbstractTaskProcessingService;
import com.bbn.roger.services.NoSuchServiceException;
import com.bbn.roger.services.ProgrammaticService;
import com.bbn.roger.services.ServiceType;
import com.bbn.roger.services.io.NetworkCommunicationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class Validation {

	/**
	 * Payload types that network communication plugins require, meaning what they can send out; if
	 * it holds Payload.class itself, any payload is accepted at a send goal.
	 */
	private final Set<Class<? extends Payload>> ncPayloads = new LinkedHashSet<>();
	private final Set<AttributeDescription> ncMetadata = new LinkedHashSet<>();
	/**
	 * Grows across every traversal and is never cleared here; each entry has the form "pluginName:
	 * plugin.toString()".
	 */
	private final List<String> visitedPlugins = new LinkedList<>();
	
	private InformationFlowPolicy ifp;
	private PipelineExecutor pipelineExec;
	private Map<ServiceType, AbstractService> services;

	/**
	 * Null until validatePipeline runs, then replaced by a fresh list on each run; each entry is
	 * added together with one exception, with an empty string where there is no advice.
	 */
	private List<String> suggestions;

	
	/* 
	 * Instantiates objects used in validation: IFP, PipelineExecutor, Services
	 */
	public void configInit(String configurationFilePath) throws MultiException {
		
		// Any failure while loading or initializing stops the remaining steps, so the fields set
		// after the failing call keep their earlier values.
		List<Throwable> exceptions = new LinkedList<>();
		GatewayImpl gateway = new GatewayImpl();

		try {
			gateway.loadConfigurationFile(configurationFilePath);
			gateway.configureAndInitializeComponents();
			pipelineExec = gateway.getPipelineExec();
			ifp = gateway.getIfp();
			// Copied into a HashMap so that lookups by ServiceType do not depend on the map the
			// gateway returned.
			services = new HashMap<>(gateway.retrieveServices());
		} catch (Exception e) {
			exceptions.add(e);
		}

		if (!exceptions.isEmpty()){
			throw new MultiException(exceptions);
		}

	}
	
	public void validatePipeline() throws MultiException{
		
		// Default fields
		List<Throwable> exceptions = new LinkedList<>();
		// Working sets for the start of the IFP: payloads and attributes that enter the gateway,
		// before any plugin has transformed them.
		suggestions = new LinkedList<>();
		Set<Class<? extends Payload>> currentPayloads = new LinkedHashSet<>();
		Set<AttributeDescription> currentMetadata = new LinkedHashSet<>();
		
		//////////////////////////////////// NC VALIDATION ////////////////////////////////////////////////
		
		NetworkCommunicationService ncService = (NetworkCommunicationService) services
				.get(ServiceType.NetworkCommunication);

		// Sanity check on Network Communication Service
		if (ncService == null) {

			exceptions.add(new ValidWarning(" Network communication service is null"));
			suggestions.add("Most gateways use the network communication service");

		} else {
			/*
			 * Store the payloads, metadata registered with the NC service Used to
			 * validate the sendMessage nodes Note that some NC Receiving plugins may be
			 * out of use, but only matter in the execution of the pipeline
			 */
			for (Plugin plugin : ncService.getAllPluginsByName().values()) {
				// Casts every registered plugin to NetworkCommunicationPlugin, so this service is
				// expected to hold only that type; generated payloads are what arrives, required
				// payloads are what it can send.
				currentPayloads.add(((NetworkCommunicationPlugin) plugin).getGeneratedPayload());
				ncPayloads.add(((NetworkCommunicationPlugin) plugin).getRequiredPayload());
				for (AttributeDescription generated : ((NetworkCommunicationPlugin) plugin).getGeneratedMessageAttributes()) {
					currentMetadata.add(generated);
				}
				for (AttributeDescription required : ((NetworkCommunicationPlugin) plugin).getRequiredMessageAttributes()) {
					ncMetadata.add(required);
				}
			}
		}
		
		//////////////////////////////////// PG VALIDATION ////////////////////////////////////////////////

		ProgrammaticService pgService = (ProgrammaticService) services
				.get(ServiceType.ProgrammaticService);

		if (pgService != null) {
			for (Plugin plugin : pgService.getAllPluginsByName().values()) {
				// Only programmatic plugins that inject input add starting payloads and
				// attributes; other plugins of this service and null entries are skipped.
				if (plugin != null && ProgrammaticInputPlugin.class.isAssignableFrom(plugin.getClass())) {
					currentPayloads.add(((ProgrammaticInputPlugin) plugin).getGeneratedPayload());
					currentMetadata.addAll(((ProgrammaticInputPlugin) plugin).getGeneratedMessageAttributes());
				}
			}
		}
		
		//////////////////////////////////// Gateway VALIDATION ////////////////////////////////////////////////

		//									With Payload
		
		// Throw an exception if there are no known payload types
		if (currentPayloads.isEmpty()) {

			// 33 is only the starting capacity; the builder grows as the plugin lists are
			// appended.
			StringBuilder errorMessage = new StringBuilder(33);
			errorMessage.append("No plugins generate payloads. ");
			if (ncService == null) {
				errorMessage.append("No network communication service. ");
			} else {
				errorMessage.append("Have Network Communication plugins: ")
						.append(ncService.getAllPluginsByName().values());
			}
			if (pgService == null) {
				errorMessage.append("No Programmatic service");
			} else {
				errorMessage.append("Have programmatic input plugins: ")
						.append(pgService.getAllPluginsByName().values().stream()
								.filter(plugin -> plugin instanceof ProgrammaticInputPlugin)
								.collect(Collectors.toList()));
			}

			exceptions.add(new InsufficientConfigurationException(errorMessage.toString()));
			suggestions.add("Consider using network communication plugins or programmatic " +
					"plugins that generate payloads.");
			
			// Thrown at once, because with no starting payload every plugin check in the traversal
			// would fail.
			throw new MultiException(exceptions);
		}
		
		//										With Metadata
		
		// Add a warning if the metadata registered by all plugins is empty
		if (currentMetadata.isEmpty()) {
			
			// Only a warning, but it still ends up in the MultiException thrown at the end, since
			// any entry at all causes the throw.
			exceptions.add(new ValidWarning("Network Communication Plugins don't generate metadata. " + 
					(ncService == null ? "No network communication service." : ncService.getAllPluginsByName().values())));
			suggestions.add("Consider using network communication plugins that generate metadata.");
		        	
		}
		
		Set<IFPDecisionNode> visitedNodes = new LinkedHashSet<>();
		IFPDecisionNode currentNode = ifp.getStartNode();
		// The start node goes on the path set first, so a branch leading back to it is reported as
		// a loop.
		visitedNodes.add(currentNode);
		Collection<BranchAction> currentActions = currentNode.getAllBranchActions();
		if (currentActions != null){ 
			depthFirstTraversal(currentPayloads, currentNode, exceptions, suggestions,
					currentMetadata, visitedNodes);
		} else { 
			exceptions.add(new ValidWarning("There are no branch actions; this IFP will not execute."));
			suggestions.add("Try adding some actions to your IFP");
		}
		
		// Warnings count as well: a pipeline passes only when no entry at all was recorded.
		if (!exceptions.isEmpty()){
			throw new MultiException(exceptions);
		}

	}
	
	/**
	 * Walks the IFP from the given node, checking each branch's tasks against the
	 * payloads and metadata available at that point.
	 */
	public void depthFirstTraversal(Set<Class<? extends Payload>> currentPayloads, 
			IFPDecisionNode currentNode, List<Throwable> exceptions, 
			List<String> suggestions, Set<AttributeDescription> currentMetadata,
			Set<IFPDecisionNode> visitedNodes ) {
		
		// Each call handles one node. Each branch works on its own copies of the sets, so sibling
		// branches start from the same state.
		Collection<BranchAction> currentActions = currentNode.getAllBranchActions();
		
		if (currentActions != null){
			
			for (BranchAction action : currentActions){

				// Make modifiable copies of currentPayloads and currentMetadata
				Set<Class<? extends Payload>> payloadBranchActionSet = new LinkedHashSet<>(currentPayloads);
				Set<AttributeDescription> metadataBranchActionSet = new LinkedHashSet<>(currentMetadata);
				
				List<ServiceRequest> requests = action.getRequestList();
				// Reset for each branch action. After a plugin goal, it holds the result of the
				// last plugin checked for that goal.
				boolean foundMatchError = false;
				for (ServiceRequest request : requests)
				{
					List<InfoFlowPolicyTask> tasks = request.getIfpTasks();

					for (InfoFlowPolicyTask task : tasks)
					{
						if (task instanceof GoalTask){ 
							if (PluginGoal.SEND.equals(((GoalTask<?>) task).getGoal())) {
								for  (Class<? extends Payload> current :  payloadBranchActionSet) {
									// For example, with ncPayloads {TextPayload} and a branch
									// holding {TextPayload, ImagePayload}, the image type fails
									// here.
									if (!ncPayloads.contains(current) && !ncPayloads.contains(Payload.class)) {
										exceptions.add(new RequiredPluginNotFoundException("Network Communication Plugin does not accept the following payloads: " + current));
										suggestions.add("If you expect to have messages with the aforementioned payloads leaving the gateway,"
												+ " you should consider transforming them to accepted payloads or using different network "
												+ "communication plugins.");
										// Leaves this node entirely: the rest of its branches and
										// any deeper nodes are not checked after the first
										// unsendable payload.
										return;
									}
								}

							} else { 
								AbstractTaskProcessingService service = null;
								MessageProcessingPlugin plugin = null;
								try {
									// A goal with no service is recorded and skipped, and the next
									// task is checked with the payload state unchanged.
									service = pipelineExec.getServiceFor(((GoalTask<?>) task).getGoal());
								} catch (NoSuchServiceException e) {
									exceptions.add(e);
									suggestions.add("");
									continue;
								}
								// Each satisfying plugin is checked in turn against the same
								// branch sets, so a plugin that passes changes the payloads seen
								// by the next one.
								List<PluginTask<?>> pluginList = service.getAllSatisfyingPluginsForGoal((GoalTask<?>) task);
								for (PluginTask<?> ptask : pluginList){
									try {
										// A throwaway instance is created from the descriptor only
										// to read its payload map and attribute sets.
										plugin= (MessageProcessingPlugin) ptask.getDescriptor().newInstance();
										visitedPlugins.add(ptask.getDescriptor().getPluginName() + ": " + plugin.toString());
									} catch (InstantiationException | IllegalAccessException e) {
										exceptions.add(e);
										suggestions.add("");
										continue;
									} 
									foundMatchError = validMessage(payloadBranchActionSet, plugin, 
											ptask.getDescriptor().getPluginName(), 
											exceptions,	suggestions, metadataBranchActionSet);
								}
							}
						} else if (task instanceof PluginTask){
							MessageProcessingPlugin plugin=null;
							try {
								plugin = (MessageProcessingPlugin) ((PluginTask<?>) task).getDescriptor().newInstance();
								visitedPlugins.add(((PluginTask<?>) task).getDescriptor().getPluginName() + ": " + plugin.toString());
								foundMatchError = validMessage(payloadBranchActionSet, plugin, 
										((PluginTask<?>) task).getDescriptor().getPluginName(), 
										exceptions, suggestions, metadataBranchActionSet);
							} catch (InstantiationException | IllegalAccessException e) {
								exceptions.add(e);
								suggestions.add("");
							} 
						} else if (task instanceof IFPFailureTask) {
							// Relies on Throwable.toString giving "class name: message", so the
							// failure-task warning is recorded once per run, however many such
							// tasks there are.
							if (!toStringList(exceptions)
									.contains("com.bbn.roger.plugin.ValidWarning: IFP Failure Task found.")) {
								exceptions.add(new ValidWarning("IFP Failure Task found."));
								suggestions.add("Consider adding a wildcard '*' action branch");
							}
						}

						// A compatibility error stops this node's remaining tasks and branches,
						// like the send check above.
						if (foundMatchError) { 
							return;
						}
					}
				}
				
				if (action.getNextNode() != null) {
					IFPDecisionNode nextNode = action.getNextNode();
					// Compared by node ID against the nodes on the current path only, so a node
					// reached by two different branches is still checked once per path.
					if (getAllNodeIDs(visitedNodes).contains(nextNode.getID())) {
						exceptions.add(new ValidWarning("Loop detected in IFP at node: " + nextNode.toString()));
						suggestions.add("ROGER validation does not currently handle IFPs containing loops.");
					} else {
						// Added before the recursive call and removed after it, so the set always
						// holds exactly the current path from the start node.
						visitedNodes.add(nextNode);
						// The recursive call gets the branch copies as they stand after this
						// branch's tasks, so later nodes see the transformed payloads and added
						// attributes.
						depthFirstTraversal(payloadBranchActionSet, nextNode, exceptions, 
								suggestions, metadataBranchActionSet, visitedNodes);
						visitedNodes.remove(nextNode);
					}
				}
			}
		}
	}
	
	/**
	 * Checks the plugin against the current payloads and metadata and, if compatible,
	 * updates them with what the plugin produces. Returns true on a compatibility error.
	 */
	public boolean validMessage(Set<Class<? extends Payload>> currentPayloads, MessageProcessingPlugin plugin, 
			String pluginName, List<Throwable> exceptions, 
			List<String> suggestions, Set<AttributeDescription> currentMetadata) {
		
		// The keys are the payload types the plugin accepts, and each maps to the type it
		// produces; a Payload.class key means the plugin accepts anything.
		Set<Class<? extends Payload>> requiredPayload = plugin.getPayloadMap().keySet();
		Set<Class<? extends Payload>> tempPayload;
		
		if (requiredPayload.contains(Payload.class)) {
			// With a wildcard key, the current payloads pass through unchanged rather than being
			// mapped.
			tempPayload = new LinkedHashSet<>(currentPayloads);
		} else {
			tempPayload = new LinkedHashSet<>();
			for (Class<? extends Payload> key : requiredPayload) {
				if (currentPayloads.contains(key)) {
					// Example: current {A, B} and map {A→C, D→E} give {C}; B is dropped because
					// this plugin does not accept it.
					tempPayload.add((Class<? extends Payload>) plugin.getPayloadMap().get(key));
				}
			}
		}
				
		// An error here leaves the caller's sets untouched and returns true, so the traversal
		// stops at this node.
		if (tempPayload.isEmpty()) {

			exceptions.add(new RequiredPluginNotFoundException("Payload Compatibility Error: The plugin " + pluginName +
					" has an incompatible required payload. " + "Expected one of: " +
					getPayloadTypeNames(requiredPayload) + ", received: " +
					getPayloadTypeNames(currentPayloads)));
			suggestions.add("List potential plugins with correct payloads that could be used instead here.");

			return true;
		}
		
		// Replace the current payloads with those produced by this plugin
		currentPayloads.clear();
		// Updates the caller's set in place. The traversal relies on this to carry the narrowed
		// payloads on to later tasks and nodes.
		for (Class<? extends Payload> temp : tempPayload) {
			currentPayloads.add(temp);
		}
				
		// Check for message attributes compatibility
		Set<AttributeDescription> requiredMetadata = plugin.getRequiredMessageAttributes();
		Set<String> currentNames = AttributeDescription.toNames(currentMetadata);
		
		for (AttributeDescription r : requiredMetadata) {
			// Attributes match by name only, and an attribute that is not marked required never
			// fails. A failure here comes after the payloads have already been replaced.
			if (!currentNames.contains(r.getName()) && r.isRequired()) {
						
				exceptions.add(new RequiredPluginNotFoundException("Metadata Compatibility Error: The plugin " + pluginName +
						" has an incompatible required message attribute. " + "Expected: " +
						AttributeDescription.toNames(requiredMetadata) + ", received: " +
						currentNames));
				suggestions.add("List potential plugins with correct metadata that could be used instead here.");
				
				return true;
			}
		}
		    
		// add all metadata added by this plugin
		Set<AttributeDescription> tempMetadata = plugin.getGeneratedMessageAttributes();
		
		// Generated attributes are added only after the check passes, so a plugin cannot satisfy
		// its own requirements.
		for (AttributeDescription gen : tempMetadata) {
			currentMetadata.add(gen);
		}
		
		return false;
	}
	
	/**
	 * Gets all visited plugins for getting used plugin list usage (not just instantiation)
	 */
	public List<String> getVisitedPlugins(){
		// Returns the live list, not a copy.
		return visitedPlugins;
	}
	
	/**
	 * convert a list of exceptions into a list of their string forms
	 */
	private List<String> toStringList(List<Throwable> exceptions){
		List<String> stringList = new LinkedList<>();
		for (Throwable exception : exceptions) {
			stringList.add(exception.toString());
		}
		return stringList;
	}
	
	public List<String> getSuggestions() {
			return suggestions;
	}

	public static Set<String> getPayloadTypeNames(Set<Class<? extends Payload>> payloadSet) {
		Set<String> names = new LinkedHashSet<>();
		for (Class<? extends Payload> payload : payloadSet) {
			// Keeps the text after the last dot, e.g. "com.x.TextPayload" gives "TextPayload"; if
			// there is no dot, lastIndexOf returns -1 and the whole name is kept. Types with the
			// same simple name collapse into one entry.
			names.add(payload.getName().substring(payload.getName().lastIndexOf(".") + 1));
		}
		return names;
	}
	
	public Set<UUID> getAllNodeIDs(Set<IFPDecisionNode> nodes) {
		// Rebuilt on every loop check, so its cost grows with the length of the current path.
		Set <UUID> nodeIDs = new LinkedHashSet<>();
		for (IFPDecisionNode node : nodes) {
			nodeIDs.add(node.getID());
		}
		return nodeIDs;
	}
	
}
