package com.bbn.roger.impl;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The subgraph of the IFP from one action to the next within some branch.
 * Contains functionality for applying a plugin to an existing subgraph.
 * 
 * 
 * This object represents the state of the pipeline as constructed to this point
 * in the IFP. In other words, if there are branches {@code b1 -> b2 -> b3 -> b4}
 * then state {@code s1} represents the effects of applying branches {@code b1 -> b2}
 * and state {@code s2} represents the effects of applying {@code b1 -> b2 -> b3},
 * and so on... Note that state {@code s0} corresponds to applying the empty list
 * of branches (i.e. applied order is not important here).
 */
public class PipelineState {
	
	// Good to know if there are errors in the specifications
	private List<String> suggestions = new ArrayList<>();
	private List<Exception> exceptions = new ArrayList<>();

	/**
	 * Payload types and attribute descriptions available after the plugins applied so far. They
	 * are read-only views of the collections passed to the constructor, so applyPlugin builds new
	 * collections instead of changing these.
	 */
	public final Set<Class<? extends Payload>> currentPayloads;
	public final Set<AttributeDescription> currentMetadata;
	public final List<String> plugins;
	public final boolean isValid;
	
	/**
	 * Should be used to construct a valid pipeline
	 */
	public PipelineState(Set<Class<? extends Payload>> currentPayloads,
			Set<AttributeDescription> currentMetadata, List<String> plugins) {
		// These wrap the caller's collections without copying them, so later changes the caller
		// makes to them show through this state.
		this.currentPayloads = Collections.unmodifiableSet(currentPayloads);
		this.currentMetadata = Collections.unmodifiableSet(currentMetadata);
		this.plugins = Collections.unmodifiableList(plugins);
		this.isValid = true;
	}

	/**
	 * Used by applyPlugin to carry the validity flag, and the errors and suggestions found while
	 * applying that one plugin.
	 */
	private PipelineState(Set<Class<? extends Payload>> currentPayloads,
			Set<AttributeDescription> currentMetadata, List<String> plugins,
			boolean isValid, List<String> suggestions, List<Exception> exceptions) {
		this.currentPayloads = Collections.unmodifiableSet(currentPayloads);
		this.currentMetadata = Collections.unmodifiableSet(currentMetadata);
		this.plugins = Collections.unmodifiableList(plugins);
		this.isValid = isValid;
		this.suggestions = suggestions;
		this.exceptions = exceptions;
	}

	/**
	 * Returns a new state and leaves this one untouched, so several branches can be applied to the
	 * same state. The plugin name is appended even when the result is invalid. The new state holds
	 * only the errors found for this plugin, not those of earlier states.
	 */
	public PipelineState applyPlugin(MessageProcessingPlugin plugin, String pluginName) {
		
		Set<Class<? extends Payload>> requiredPayload = plugin.getPayloadMap().keySet();
		Set<Class<? extends Payload>> nextPayloads;

		// Check if this plugin accepts all payloads which already exist.
		// Otherwise, remove the incompatible payloads that do not exist.
		if (requiredPayload.contains(Payload.class)) {
			// A plugin keyed on the Payload base class accepts anything, so the current payload
			// types pass through unchanged. Example: current {A, B} stays {A, B}.
			nextPayloads = new LinkedHashSet<Class<? extends Payload>>(currentPayloads);
		} else {
			nextPayloads = new LinkedHashSet<Class<? extends Payload>>();
			for (Class<? extends Payload> key : requiredPayload) {
				if (currentPayloads.contains(key)) {
					// The map value is the type the plugin produces for that input, and only
					// inputs already present count. Example: map {A→C, D→E} with current {A, B}
					// gives {C}.
					nextPayloads.add((Class<? extends Payload>) plugin.getPayloadMap().get(key));
				}
			}
			//TODO: Verify plugin-internal. If two or more payload types implement a supertype,
			//replace them all with the supertype.
		}
		
		// Default valid pipeline state unless the state becomes invalid
		List<Exception> nextExceptions = new ArrayList<>();
		List<String> nextSuggestions = new ArrayList<>();
		boolean nextStateValid = true;
		
		// Check for payload compatibility
		if (nextPayloads.isEmpty()) {
			// Required and current payloads have nothing in common. The state is still built but
			// marked invalid, so callers can read the exception.
			nextStateValid = false;

			// Record the exceptions
			nextExceptions.add(new RequiredPluginNotFoundException("Payload Compatibility Error: The plugin " + pluginName +
					" has an incompatible required payload. " + "Expected one of: " +
					Validation.getPayloadTypeNames(requiredPayload) + ", received: " +
					Validation.getPayloadTypeNames(currentPayloads)));

			nextSuggestions.add("Try using a plugin to transform the payload type");

		}

		// Check for message attributes compatibility
		Set<AttributeDescription> requiredMetadata = plugin.getRequiredMessageAttributes();
		Set<AttributeDescription> nextMetadata = new HashSet<>(currentMetadata);

		Set<String> currentNames = AttributeDescription.toNames(currentMetadata);
		for (AttributeDescription att : requiredMetadata) {
			// Attributes match by name only, and optional ones never fail. One exception is
			// recorded for each missing required attribute.
			if (!currentNames.contains(att.getName()) && att.isRequired()) {

				nextStateValid = false;

				// Record the exceptions
				nextExceptions.add(new RequiredPluginNotFoundException(
						"Metadata Compatibility Error: The plugin " + pluginName +
								" has an incompatible required message attribute. " + "Expected: " +
								AttributeDescription.toNames(requiredMetadata) + ", received: " +
								currentNames));
				nextSuggestions.add("List potential plugins with correct metadata " +
						"that could be used instead here.");

			}
		}

		// Add generated metadata to resulting pipeline state
		for (AttributeDescription gen : plugin.getGeneratedMessageAttributes()) {
			// Generated attributes are added even when the checks above failed.
			nextMetadata.add(gen);
		}

		// Update the plugins used
		ArrayList<String> nextPlugins = new ArrayList<>(plugins);
		nextPlugins.add(pluginName);

		return new PipelineState(nextPayloads, nextMetadata, nextPlugins, nextStateValid,
				nextSuggestions, nextExceptions);
	}
	
	public List<String> getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(List<String> suggestions) {
		this.suggestions = suggestions;
	}

	public List<Exception> getExceptions() {
		return exceptions;
	}

	public void setExceptions(List<Exception> exceptions) {
		this.exceptions = exceptions;
	}

}
