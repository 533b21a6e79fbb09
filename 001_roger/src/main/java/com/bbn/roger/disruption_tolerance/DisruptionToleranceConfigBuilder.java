/*
 * Collects the parts of a DisruptionToleranceConfig through chained setters, each of which returns
 * the builder itself, and assembles them in build. build rejects a missing required part with a
 * NullPointerException naming that part. The disruption notifier, its parameters and the
 * handleNormalDisconnections flag may stay at their defaults. The builder keeps references to what
 * it is given and is not reset by build, so a second build yields another config that shares the
 * same set and maps.
 */
package com.bbn.roger.disruption_tolerance;

import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DisruptionToleranceConfigBuilder {

    private String name;
    private Set<String> networkPluginNames;

    private PluginDescriptor connectionCleanupCondition;
    private Map<String, Object> connectionCleanupParams;

    private PluginDescriptor cacheCleanupCondition;
    private Map<String, Object> cacheCleanupParams;

    private PluginDescriptor disruptionScheduler;
    private Map<String, Object> disruptionSchedulerParams;
    private MessageSelectionCriteria disruptionAction;

    private PluginDescriptor normalScheduler;
    private Map<String, Object> normalSchedulerParams;
    private MessageSelectionCriteria normalAction;

    private boolean handleNormalDisconnections;

    private PluginDescriptor disruptionNotifier;
    private Map<String, Object> disruptionNotifierParams;

    public DisruptionToleranceConfigBuilder() {
        // These are the values the fields would hold anyway. A config built without calling the
        // notifier or flag setters carries null and false.
        this.handleNormalDisconnections = false;
        this.disruptionNotifier = null;
        this.disruptionNotifierParams = null;
    }

    /**
     * The checks run in the order listed and stop at the first null, so the exception message
     * names only that part. Twelve parts are required. A parameter map counts as set once its
     * setter has been called, even with null, because those setters turn null into an empty map;
     * if the setter is never called, the map stays null and build throws.
     */
    public DisruptionToleranceConfig build() {
        Objects.requireNonNull(name, "Network name cannot be null");
        Objects.requireNonNull(networkPluginNames, "Set of network plugin configurations cannot be null");

        Objects.requireNonNull(connectionCleanupCondition, "Connection cleanup condition cannot be null");
        Objects.requireNonNull(connectionCleanupParams, "Connection cleanup parameters cannot be null");
        Objects.requireNonNull(cacheCleanupCondition, "Cache cleanup condition cannot be null");
        Objects.requireNonNull(cacheCleanupParams, "Cache cleanup parameters cannot be null");

        Objects.requireNonNull(disruptionScheduler, "Disruption scheduler cannot be null");
        Objects.requireNonNull(disruptionSchedulerParams, "Disruption scheduler parameters cannot be null");
        Objects.requireNonNull(disruptionAction, "Disruption action cannot be null");

        Objects.requireNonNull(normalScheduler, "Normal scheduler cannot be null");
        Objects.requireNonNull(normalSchedulerParams, "Normal scheduler parameters cannot be null");
        Objects.requireNonNull(normalAction, "Normal action cannot be null");

        return new DisruptionToleranceConfig(
                name,
                networkPluginNames,
                connectionCleanupCondition, connectionCleanupParams,
                cacheCleanupCondition, cacheCleanupParams,
                disruptionScheduler, disruptionSchedulerParams,
                disruptionAction,
                normalScheduler, normalSchedulerParams,
                normalAction,
                disruptionNotifier,
                disruptionNotifierParams,
                handleNormalDisconnections
        );
    }

    /**
     * Each setter replaces any earlier value, so when a setter is called twice only the last
     * argument is kept.
     */
    public DisruptionToleranceConfigBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DisruptionToleranceConfigBuilder setNetworkPluginNames(Set<String> networkPluginNames) {
        this.networkPluginNames = networkPluginNames;
        return this;
    }

    public DisruptionToleranceConfigBuilder
            setConnectionCleanupCondition(PluginDescriptor connectionCleanupCondition) {
        this.connectionCleanupCondition = connectionCleanupCondition;
        return this;
    }

    /**
     * A null argument becomes a new empty HashMap, which lets build pass; a non-null map is kept
     * by reference, not copied.
     */
    public DisruptionToleranceConfigBuilder setConnectionCleanupParameters(Map<String, Object>
                                                                                       connectionCleanupParameters
    ) {
        if (connectionCleanupParameters == null) {
            this.connectionCleanupParams = new HashMap<>();
        } else {
            this.connectionCleanupParams = connectionCleanupParameters;
        }
        return this;
    }

    public DisruptionToleranceConfigBuilder
            setCacheCleanupCondition(PluginDescriptor cacheCleanupCondition) {
        this.cacheCleanupCondition = cacheCleanupCondition;
        return this;
    }

    /**
     * Follows the same null-to-empty-map rule as the connection cleanup parameters.
     */
    public DisruptionToleranceConfigBuilder setCacheCleanupParameters(Map<String, Object> cacheCleanupParameters) {
        if (cacheCleanupParameters == null) {
            this.cacheCleanupParams = new HashMap<>();
        } else {
            this.cacheCleanupParams = cacheCleanupParameters;
        }
        return this;
    }

    public DisruptionToleranceConfigBuilder setDisruptionScheduler(PluginDescriptor disruptionScheduler) {
        this.disruptionScheduler = disruptionScheduler;
        return this;
    }

    /**
     * Follows the same null-to-empty-map rule; build requires this map to be set.
     */
    public DisruptionToleranceConfigBuilder setDisruptionSchedulerParameters(Map<String, Object> parameters) {
        if (parameters == null) {
            this.disruptionSchedulerParams = new HashMap<>();
        } else {
            this.disruptionSchedulerParams = parameters;
        }
        return this;
    }

    public DisruptionToleranceConfigBuilder setDisruptionAction(MessageSelectionCriteria disruptionAction) {
        this.disruptionAction = disruptionAction;
        return this;
    }

    public DisruptionToleranceConfigBuilder setNormalScheduler(PluginDescriptor normalScheduler) {
        this.normalScheduler = normalScheduler;
        return this;
    }

    /**
     * Follows the same null-to-empty-map rule; build requires this map to be set.
     */
    public DisruptionToleranceConfigBuilder setNormalSchedulerParameters(Map<String, Object> parameters) {
        if (parameters == null) {
            this.normalSchedulerParams = new HashMap<>();
        } else {
            this.normalSchedulerParams = parameters;
        }
        return this;
    }

    public DisruptionToleranceConfigBuilder setNormalAction(MessageSelectionCriteria normalAction) {
        this.normalAction = normalAction;
        return this;
    }

    /**
     * Optional: build passes a null notifier through unchecked.
     */
    public DisruptionToleranceConfigBuilder setDisruptionNotifier(PluginDescriptor disruptionNotifier) {
        this.disruptionNotifier = disruptionNotifier;
        return this;
    }

    /**
     * Unlike the other parameter setters, this one keeps null as null, and build does not check
     * the notifier parameters.
     */
    public DisruptionToleranceConfigBuilder setDisruptionNotifierParams(Map<String, Object> parameters) {
        this.disruptionNotifierParams = parameters;
        return this;
    }

    public DisruptionToleranceConfigBuilder setHandleNormalDisconnections(boolean handleNormalDisconnections) {
        this.handleNormalDisconnections = handleNormalDisconnections;
        return this;
    }

}
