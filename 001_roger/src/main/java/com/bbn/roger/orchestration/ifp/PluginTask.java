/*
 * Wraps a plugin descriptor as a policy task and marks the task terminal when the plugin's
 * interface is exactly one of five queue, disposal, network, synchronization or
 * programmatic-output interfaces. A static lookup resolves a descriptor by name, asking the
 * in-process loader first and the remote loader second. The service starts null and is filled in
 * by a caller through setService.
 */
package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.plugin.InProcessJavaPluginLoader;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.RemotePluginLoader;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.bbn.roger.services.AbstractTaskProcessingService;

public class PluginTask<T> extends InfoFlowPolicyTask {
	// -----------------------------
	// ------ Member Variables -----
	// -----------------------------
	
	/*
	 * Stores all necessary information about the plugin to be executed, 
	 * including implemented interface and plugin name
	 */
	private PluginDescriptor descriptor;
	/**
	 * Null from construction until setService is called, so getService can return null for a task
	 * no caller has assigned.
	 */
	private AbstractTaskProcessingService service;

	// --------------------------
	// ------- Constructor ------
	// --------------------------
	
	/**
	 * @param descriptor PluginDescriptor of the plugin completed by this task
	 */
	public PluginTask(PluginDescriptor descriptor) {
	    this.descriptor = descriptor;
	    this.service = null;
		// The descriptor must be non-null here. The checks compare Class objects with equals, so
		// an interface that only extends one of the listed ones does not make the task terminal.
		Class<? extends Plugin> pluginInterface = descriptor.getImplementingInterface();
		terminal = QueuePlugin.class.equals(pluginInterface) ||
		        MessageDisposalPlugin.class.equals(pluginInterface) ||
				NetworkCommunicationPlugin.class.equals(pluginInterface) ||
				MessageSynchronizationPlugin.class.equals(pluginInterface) ||
				ProgrammaticOutputPlugin.class.equals(pluginInterface);
		
	}

	/**
	 * @param pluginName The name of the plugin
	 * @return The PluginDescriptor for the plugin with the given name
	 * @throws RequiredPluginNotFoundException
	 */
	public static PluginDescriptor getDescriptorByName(String pluginName)
            throws RequiredPluginNotFoundException {
        final InProcessJavaPluginLoader loader = InProcessJavaPluginLoader.getInstance();

        // The in-process loader is asked first, so when both loaders know a name, the in-process
        // descriptor is returned.
        PluginDescriptor pluginDescriptor = loader.getPluginDescriptors().get(pluginName);
        if (pluginDescriptor != null) {
            return pluginDescriptor;
        }

        final RemotePluginLoader remotePluginLoader = RemotePluginLoader.getInstance();
        pluginDescriptor = remotePluginLoader.getPluginDescriptor(pluginName);
        if (pluginDescriptor != null) {
            return pluginDescriptor;
        }
        // Reached only when neither loader has the name, so the method never returns null.
        throw new RequiredPluginNotFoundException("Unable to find the required plugin named " + pluginName);
    }
	
	public PluginDescriptor getDescriptor() { return descriptor;    }
	
	public void setDescriptor(PluginDescriptor descriptor) {
        // The terminal flag keeps the value computed from the constructor's descriptor; it is not
        // recomputed here.
        this.descriptor = descriptor;
    }

    public void setService(AbstractTaskProcessingService service) {
        this.service = service;
    }
    
	public AbstractTaskProcessingService getService() {
        return service;
    }
	
	@Override
	public String toString() {
		// Dereferences the descriptor, so it must be non-null.
		return "InfoFlowPolicyTask:PluginTask with plugin name=" +
                descriptor.getPluginName();
	}
}
