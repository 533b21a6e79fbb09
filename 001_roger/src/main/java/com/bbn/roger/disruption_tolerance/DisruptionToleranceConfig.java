/*
 * Holds one named disruption-tolerance setup: the network plugin names it covers, plugin
 * descriptors with parameter maps for connection cleanup, cache cleanup, a disruption scheduler, a
 * normal scheduler and a disruption notifier, the message selection criteria for disruption and
 * normal modes, and a flag for normal disconnections. newBuilder returns a builder whose build
 * checks that the required parts are non-null before calling the public constructor, which itself
 * checks nothing. All fields are final and are read through getters. equals and hashCode treat two
 * configs with matching settings as the same value, so they behave consistently as map keys or set
 * members.
 */
package com.bbn.roger.disruption_tolerance;

import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;

import java.util.Map;
import java.util.Set;

public class DisruptionToleranceConfig {
    private final String name;
    private final Set<String> networkPluginNames;

    private final PluginDescriptor connectionCleanupCondition;
    private final Map<String, Object> connectionCleanupParams;

    private final PluginDescriptor cacheCleanupCondition;
    private final Map<String, Object> cacheCleanupParams;

    private final PluginDescriptor disruptionScheduler;
    private final Map<String, Object> disruptionSchedulerParams;
    private final MessageSelectionCriteria disruptionAction;

    private final PluginDescriptor normalScheduler;
    private final Map<String, Object> normalSchedulerParams;
    private final MessageSelectionCriteria normalAction;

    private final boolean handleNormalDisconnections;

    private final PluginDescriptor disruptionNotifier;
    private final Map<String, Object> disruptionNotifierParams;

    /**
     * Each call gives a fresh builder with handleNormalDisconnections false and no notifier; build
     * decides which other parts must be set.
     */
    public static DisruptionToleranceConfigBuilder newBuilder() {
        return new DisruptionToleranceConfigBuilder();
    }

    /**
     * Stores every argument as given, nulls included, and keeps references to the passed set and
     * maps rather than copies. Later changes to those collections are therefore seen through the
     * getters and in equals and hashCode.
     */
    public DisruptionToleranceConfig(
            String name, Set<String> networkPluginNames,
            PluginDescriptor connectionCleanupCondition, Map<String, Object> connectionCleanupParams,
            PluginDescriptor cacheCleanupCondition, Map<String, Object> cacheCleanupParams,
            PluginDescriptor disruptionScheduler, Map<String, Object> disruptionSchedulerParams,
            MessageSelectionCriteria disruptionAction,
            PluginDescriptor normalScheduler, Map<String, Object> normalSchedulerParams,
            MessageSelectionCriteria normalAction,
            PluginDescriptor disruptionNotifier, Map<String, Object> disruptionNotifierParams,
            boolean handleNormalDisconnections
    ) {
        this.name = name;
        this.networkPluginNames = networkPluginNames;
        this.connectionCleanupCondition = connectionCleanupCondition;
        this.connectionCleanupParams = connectionCleanupParams;
        this.cacheCleanupCondition = cacheCleanupCondition;
        this.cacheCleanupParams = cacheCleanupParams;
        this.disruptionScheduler = disruptionScheduler;
        this.disruptionSchedulerParams = disruptionSchedulerParams;
        this.disruptionAction = disruptionAction;
        this.normalScheduler = normalScheduler;
        this.normalSchedulerParams = normalSchedulerParams;
        this.normalAction = normalAction;
        this.disruptionNotifier = disruptionNotifier;
        this.disruptionNotifierParams = disruptionNotifierParams;
        this.handleNormalDisconnections = handleNormalDisconnections;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored set itself, not a copy, so any change a caller makes to it changes this
     * config.
     */
    public Set<String> getNetworkPluginNames() {
        return networkPluginNames;
    }

    public PluginDescriptor getConnectionCleanupCondition() {
        return connectionCleanupCondition;
    }

    public Map<String, Object> getConnectionCleanupParameters() {
        return connectionCleanupParams;
    }

    public PluginDescriptor getCacheCleanupCondition() {
        return cacheCleanupCondition;
    }

    public Map<String, Object> getCacheCleanupParameters() {
        return cacheCleanupParams;
    }

    public PluginDescriptor getDisruptionScheduler() {
        return disruptionScheduler;
    }

    public Map<String, Object> getDisruptionSchedulerParameters() {
        return disruptionSchedulerParams;
    }

    public MessageSelectionCriteria getDisruptionAction() {
        return disruptionAction;
    }

    public PluginDescriptor getNormalScheduler() {
        return normalScheduler;
    }

    public Map<String, Object> getNormalSchedulerParameters() {
        return normalSchedulerParams;
    }

    public MessageSelectionCriteria getNormalAction() {
        return normalAction;
    }

    /**
     * May be null, since the builder requires neither a notifier nor its parameters.
     */
    public PluginDescriptor getDisruptionNotifier() {
        return disruptionNotifier;
    }

    public Map<String, Object> getDisruptionNotifierParams() {
        return disruptionNotifierParams;
    }

    public boolean getHandleNormalDisconnections() {
        return handleNormalDisconnections;
    }

    /**
     * Prints every field through its own toString, so sets and maps appear in their library
     * formats and unset fields as "null".
     */
    @Override public String toString() {
        return "DisruptionToleranceConfig{" +
                "name='" + name + '\'' +
                ", networkPluginNames=" + networkPluginNames +
                ", connectionCleanupCondition=" + connectionCleanupCondition +
                ", connectionCleanupParams=" + connectionCleanupParams +
                ", cacheCleanupCondition=" + cacheCleanupCondition +
                ", cacheCleanupParams=" + cacheCleanupParams +
                ", disruptionScheduler=" + disruptionScheduler +
                ", disruptionSchedulerParams=" + disruptionSchedulerParams +
                ", disruptionAction=" + disruptionAction +
                ", normalScheduler=" + normalScheduler +
                ", normalSchedulerParams=" + normalSchedulerParams +
                ", normalAction=" + normalAction +
                ", disruptionNotifier=" + disruptionNotifier +
                ", disruptionNotifierParams=" + disruptionNotifierParams +
                ", handleNormalDisconnections=" + handleNormalDisconnections +
                '}';
    }

    /**
     * Equal only when both objects have exactly the same class and every field matches. Because
     * getClass is used rather than instanceof, a subclass instance never equals a plain instance.
     * Object fields are compared null-safely with equals, and the first mismatch returns false.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DisruptionToleranceConfig that = (DisruptionToleranceConfig) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (networkPluginNames != null ? !networkPluginNames.equals(that.networkPluginNames)
                                       : that.networkPluginNames != null) { return false; }
        if (connectionCleanupCondition != null ?
            !connectionCleanupCondition.equals(that.connectionCleanupCondition) :
            that.connectionCleanupCondition != null) { return false; }
        if (connectionCleanupParams != null ? !connectionCleanupParams.equals(that.connectionCleanupParams)
                                            : that.connectionCleanupParams != null) { return false; }
        if (cacheCleanupCondition != null ? !cacheCleanupCondition.equals(that.cacheCleanupCondition)
                                          : that.cacheCleanupCondition != null) { return false; }
        if (cacheCleanupParams != null ? !cacheCleanupParams.equals(that.cacheCleanupParams)
                                       : that.cacheCleanupParams != null) { return false; }
        if (disruptionScheduler != null ? !disruptionScheduler.equals(that.disruptionScheduler)
                                        : that.disruptionScheduler != null) { return false; }
        if (disruptionSchedulerParams != null ? !disruptionSchedulerParams.equals(that.disruptionSchedulerParams)
                                              : that.disruptionSchedulerParams != null) { return false; }
        // The two MessageSelectionCriteria fields are compared by reference with != rather than
        // with equals.
        if (disruptionAction != that.disruptionAction) return false;
        if (normalScheduler != null ? !normalScheduler.equals(that.normalScheduler)
                                    : that.normalScheduler != null) { return false; }
        if (normalSchedulerParams != null ? !normalSchedulerParams.equals(that.normalSchedulerParams)
                                          : that.normalSchedulerParams != null) { return false; }
        if (normalAction != that.normalAction) return false;
        if (disruptionNotifier != null ? !disruptionNotifier.equals(that.disruptionNotifier)
                                       : that.disruptionNotifier != null) { return false; }
        // The flag is checked before the notifier parameters so that the last map comparison can
        // be returned directly.
        if (handleNormalDisconnections != that.handleNormalDisconnections) return false;
        return disruptionNotifierParams != null ?
               disruptionNotifierParams.equals(that.disruptionNotifierParams) :
               that.disruptionNotifierParams == null;
    }

    /**
     * Folds the fifteen fields in constructor-argument order using the usual multiplier of 31,
     * with a null field counting as 0. With every object field null and the flag false, the result
     * is 31*0 + Boolean.hashCode(false) = 1237; with the flag true it is 1231.
     */
    @Override public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (networkPluginNames != null ? networkPluginNames.hashCode() : 0);
        result = 31 * result + (connectionCleanupCondition != null ? connectionCleanupCondition.hashCode() : 0);
        result = 31 * result + (connectionCleanupParams != null ? connectionCleanupParams.hashCode() : 0);
        result = 31 * result + (cacheCleanupCondition != null ? cacheCleanupCondition.hashCode() : 0);
        result = 31 * result + (cacheCleanupParams != null ? cacheCleanupParams.hashCode() : 0);
        result = 31 * result + (disruptionScheduler != null ? disruptionScheduler.hashCode() : 0);
        result = 31 * result + (disruptionSchedulerParams != null ? disruptionSchedulerParams.hashCode() : 0);
        // Hashing the criteria with hashCode stays consistent with equals: configs that equals
        // accepts hold the same criteria references and so produce the same hash.
        result = 31 * result + (disruptionAction != null ? disruptionAction.hashCode() : 0);
        result = 31 * result + (normalScheduler != null ? normalScheduler.hashCode() : 0);
        result = 31 * result + (normalSchedulerParams != null ? normalSchedulerParams.hashCode() : 0);
        result = 31 * result + (normalAction != null ? normalAction.hashCode() : 0);
        result = 31 * result + (disruptionNotifier != null ? disruptionNotifier.hashCode() : 0);
        result = 31 * result + (disruptionNotifierParams != null ? disruptionNotifierParams.hashCode() : 0);
        result = 31 * result + Boolean.hashCode(handleNormalDisconnections);
        return result;
    }
}
