/*
 * Records one in-process Java plugin class along with the metadata of the container it came from,
 * and decides which single plugin interface that class is reported under. The plugin class is
 * required, and the dependency list is copied into the descriptor's own list so the caller's list
 * stays independent. getImplementingInterface walks a fixed, static priority list of plugin
 * interfaces and returns the first one the class can be assigned to. equals and hashCode compare
 * every field, so two descriptors match only when class, metadata and dependencies all agree.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.plugin.background.CustomBackgroundPlugin;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.bbn.roger.plugin.routing.federation.FederationFilterPlugin;
import com.bbn.roger.plugin.routing.federation.FederationManagerPlugin;
import com.bbn.roger.plugin.security.AuthorizationPlugin;
import com.bbn.roger.plugin.security.ValidationPlugin;
import com.bbn.roger.plugin.serialization.SerializationPlugin;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.bbn.roger.plugin.ui.UIPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes an in-process java plugin class together with its container metadata.
 */
public class InProcessJavaPluginClassDescriptor {

    private final String description;
    private final String author;
    private final String pluginContainerName;
    private final Class<? extends Plugin> clazz;
    private final String version;
    private final String pathToPlugin;
    private final String pluginContainerDescription;
    /**
     * Created here and never reassigned, so it is never null; the constructor fills it from its
     * argument.
     */
    private final List<String> dependencies = new ArrayList<>();

    /**
     * Shared by all instances and filled once when the class loads; getImplementingInterface reads
     * it in this order.
     */
    private static final List<Class<? extends Plugin>> PLUGIN_INTERFACES_IN_ORDER = new ArrayList<>();
    static {
        // the order of these items is important: the first assignable interface wins
        PLUGIN_INTERFACES_IN_ORDER.add(QueuePlugin.class);
        // By the rule above, a class implementing both StreamPlugin and FilterPlugin is reported
        // as StreamPlugin, since StreamPlugin comes first.
        PLUGIN_INTERFACES_IN_ORDER.add(StreamPlugin.class);

        PLUGIN_INTERFACES_IN_ORDER.add(MessageDisposalPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(BasePlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(FilterPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(NetworkCommunicationPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(ProgrammaticOutputPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(MessageSynchronizationPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(ValidationPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(AuthorizationPlugin.class);

        PLUGIN_INTERFACES_IN_ORDER.add(MessageProcessingPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(ScheduledBackgroundPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(CustomBackgroundPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(ProgrammaticInputPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(DataStorePlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(FederationFilterPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(FederationManagerPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(SerializationPlugin.class);
        // Placing ServletUIPlugin ahead of UIPlugin means a class assignable to both is reported
        // as ServletUIPlugin.
        PLUGIN_INTERFACES_IN_ORDER.add(ServletUIPlugin.class);
        PLUGIN_INTERFACES_IN_ORDER.add(UIPlugin.class);
    }

    public InProcessJavaPluginClassDescriptor(Class<? extends Plugin> clazz,
                                              String description,
                                              String author,
                                              String pluginContainerName,
                                              String version,
                                              String pathToPlugin,
                                              String pluginContainerDescription,
                                              List<String> dependencies) throws InstantiationException {
        // Fields are set before the null check, but a throw there means no descriptor is ever
        // returned.
        this.clazz = clazz;
        this.description = description;
        this.author = author;
        this.pluginContainerName = pluginContainerName;
        this.version = version;
        this.pathToPlugin = pathToPlugin;
        this.pluginContainerDescription = pluginContainerDescription;

        // The class is required because getClassName and getImplementingInterface dereference it;
        // InstantiationException here reports bad input, not a failed instantiation.
        if(this.clazz == null) {
            throw new InstantiationException("Plugin class is required for plugin class descriptors and cannot be null");
        }

        // A null list leaves dependencies empty; otherwise its entries are copied, so later edits
        // to the caller's list do not reach this descriptor.
        if(dependencies != null) {
            this.dependencies.addAll(dependencies);
        }
    }

    public String getClassName() {
        // Returns the binary name from Class.getName, including the package prefix.
        return clazz.getName();
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getPluginContainerName() {
        return pluginContainerName;
    }

    public Class<? extends Plugin> getPluginClass() {
        return clazz;
    }

    public String getVersion() {
        return version;
    }

    public String getPluginPath() {
        return pathToPlugin;
    }

    public String getPluginContainerDescription() {
        return pluginContainerDescription;
    }

    public List<String> getDependencies() {
        // The internal list itself is returned, so adding to it changes what equals and hashCode
        // see.
        return dependencies;
    }

    @Override
    public String toString() {
        return "InProcessJavaPluginClassDescriptor{" +
                "description='" + description + '\'' +
                ", author='" + author + '\'' +
                ", pluginContainerName='" + pluginContainerName + '\'' +
                ", clazz=" + clazz +
                ", version='" + version + '\'' +
                ", pathToPlugin='" + pathToPlugin + '\'' +
                ", pluginContainerDescription='" + pluginContainerDescription + '\'' +
                ", dependencies=" + dependencies +
                '}';
    }

    /**
     * A class can implement multiple plugin interfaces, but only a single one is reported.
     * @return the first interface in PLUGIN_INTERFACES_IN_ORDER that the plugin class is
     * assignable to, or Plugin if none matches.
     */
    public Class<? extends Plugin> getImplementingInterface() {
        // For example, a class implementing only UIPlugin fails every earlier check and is
        // reported as UIPlugin; one implementing none of the listed interfaces falls through to
        // Plugin.
        Class<? extends Plugin> pluginClass = clazz;
        for(Class<? extends Plugin> pluginInterface  : PLUGIN_INTERFACES_IN_ORDER) {
            // isAssignableFrom is true when the class implements the interface directly or through
            // a superclass or superinterface.
            if(pluginInterface.isAssignableFrom(pluginClass)) {
                return pluginInterface;
            }
        }
        return Plugin.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so under this equals a subclass instance never
        // matches a plain descriptor.
        if (o == null || getClass() != o.getClass()) return false;

        InProcessJavaPluginClassDescriptor that = (InProcessJavaPluginClassDescriptor) o;

        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (pluginContainerName != null ? !pluginContainerName.equals(that.pluginContainerName) : that.pluginContainerName != null)
            return false;
        if (clazz != null ? !clazz.equals(that.clazz) : that.clazz != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (pathToPlugin != null ? !pathToPlugin.equals(that.pathToPlugin) : that.pathToPlugin != null) return false;
        if (pluginContainerDescription != null ? !pluginContainerDescription.equals(that.pluginContainerDescription) : that.pluginContainerDescription != null)
            return false;
        // dependencies is never null here, so this compares list contents in order; the null
        // branch is not reached.
        return dependencies != null ? dependencies.equals(that.dependencies) : that.dependencies == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme, so equal
        // descriptors get equal hashes. For example, an empty dependency list contributes 1, since
        // the hash of an empty List is 1.
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (pluginContainerName != null ? pluginContainerName.hashCode() : 0);
        result = 31 * result + (clazz != null ? clazz.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (pathToPlugin != null ? pathToPlugin.hashCode() : 0);
        result = 31 * result + (pluginContainerDescription != null ? pluginContainerDescription.hashCode() : 0);
        result = 31 * result + (dependencies != null ? dependencies.hashCode() : 0);
        return result;
    }
}
