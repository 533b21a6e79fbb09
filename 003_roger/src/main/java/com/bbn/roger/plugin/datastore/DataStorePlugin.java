package com.bbn.roger.plugin.datastore;

import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.StartablePlugin;

/**
 * This interface extends multiple other interfaces in order to
 * provide full context in any No-SQL database of data store implementation
 * 
 *
 */
public interface DataStorePlugin extends StartablePlugin, DataStore, Plugin {

	/**
	 * Lets the name be set after the plugin is created.
	 */
	public void setName(String str);
}
