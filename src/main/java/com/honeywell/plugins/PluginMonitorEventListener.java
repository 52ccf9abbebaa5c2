package com.honeywell.plugins;

/**
 * Interface for a class that consumes full monitor events (including those managed by the monitor itself)
 * 
 */
public interface PluginMonitorEventListener
{
	/**
	 * Event fired when a plugin has been added
	 * 
	 * @param plugin The plugin instance that was added
	 */
	void onPluginAdded(SwiftPlugin plugin);

	/**
	 * Event fired when a plugin has been removed
	 * 
	 * @param plugin The plugin instance that was removed
	 */
	void onPluginRemoved(SwiftPlugin plugin);

	/**
	 * Event fired when a plugin result is found
	 */
	void onPluginResultFound();
}
