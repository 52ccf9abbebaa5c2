package com.honeywell.plugins;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Class that is responsible for managing plugins
 */
public class PluginManager
{
	// Plugin data store
	private static List<SwiftPlugin> loadedPlugins;

	// Used to store plugin monitor event listeners
	private static List<PluginMonitorEventListener> monitorEventListeners;

	// Running state
	private static boolean isRunning;

	// Static constructor
	static
	{
		// Initialize data store
		loadedPlugins = Collections.synchronizedList(new ArrayList<SwiftPlugin>());

		// Listeners
		monitorEventListeners = Collections.synchronizedList(new ArrayList<PluginMonitorEventListener>());
	}

	/**
	 * Method used to add/load a plugin into the manager
	 * 
	 * @param plugin The plugin to add/load
	 */
	public static void addPlugin(SwiftPlugin plugin)
	{
		// Duplicates, by equals, are ignored. A plugin added while the manager is running starts
		// at once; otherwise it waits for startPlugins.
		try
		{
			// Is the plugin already loaded?
			if (loadedPlugins.contains(plugin)) return;

			// Add
			loadedPlugins.add(plugin);

			// Start
			if (isRunning) plugin.onStart();

			// Dispatch event
			synchronized (monitorEventListeners)
			{
				// Iterating a synchronized list needs its lock held explicitly, and listeners are
				// called while it is held.
				for (PluginMonitorEventListener listener: monitorEventListeners) listener.onPluginAdded(plugin);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to remove a plugin from the plugin manager
	 * 
	 * @param plugin The plugin to remove
	 */
	public static void removePlugin(SwiftPlugin plugin)
	{
		// onStop is called even if the plugin is not loaded or the manager is not running, and
		// listeners hear of the removal either way.
		try
		{
			// Stop
			plugin.onStop();

			// Remove
			loadedPlugins.remove(plugin);

			// Dispatch event
			synchronized (monitorEventListeners)
			{
				for (PluginMonitorEventListener listener: monitorEventListeners) listener.onPluginRemoved(plugin);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to remove all loaded plugins from the manager
	 */
	public static void removeAllPlugins()
	{
		try
		{
			// removePlugin takes this lock again on the same thread, which Java monitors allow.
			synchronized (loadedPlugins)
			{
				// Iterate over a copy, since removePlugin modifies the list
				for (SwiftPlugin plugin: new ArrayList<SwiftPlugin>(loadedPlugins)) removePlugin(plugin);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Signal that a plugin's decode result was found
	 */
	public static void onPluginResultFound()
	{
		try
		{
			for (PluginMonitorEventListener listener: monitorEventListeners) listener.onPluginResultFound();
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * @param listener <code>PluginMonitorEventListener</code> consumer
	 */
	public static void addPluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		// Duplicate listeners are not checked. The new listener gets onPluginAdded replayed for
		// every plugin already loaded.
		try
		{
			// Add listener
			monitorEventListeners.add(listener);

			// Signal all currently loaded plugins
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) listener.onPluginAdded(plugin);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * @param listener {@linkplain PluginMonitorEventListener} instance to remove
	 */
	public static void removePluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		// The removed listener is told every loaded plugin was removed, although the plugins stay
		// loaded.
		try
		{
			// Remove listener
			monitorEventListeners.remove(listener);

			// Signal all currently loaded plugins
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) listener.onPluginRemoved(plugin);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to start all loaded plugins
	 */
	public static void startPlugins()
	{
		// onStart is called on every plugin even when already running, so repeated calls start
		// plugins again.
		try
		{
			// Change running state
			isRunning = true;

			// Start all plugins
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) plugin.onStart();
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to stop all loaded plugins
	 */
	public static void stopPlugins()
	{
		try
		{
			// Change running state
			isRunning = false;

			// Stop all plugins
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) plugin.onStop();
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to dispatch decode events to loaded plugins
	 * 
	 * @param codes A <code>HSMDecodeResult</code> decoding result
	 */
	public static void onDecode(HSMDecodeResult[] codes)
	{
		// An exception from one plugin ends the dispatch, and plugins after it in the list miss
		// the event. onImage and onDecodeFailed behave the same way.
		try
		{
			// Dispatch decode event
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) if (isRunning) plugin.onDecode(codes);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to dispatch image events to loaded plugins
	 * 
	 * @param data Image data
	 * @param width Image width
	 * @param height Image height
	 */
	public static void onImage(byte[] data, int width, int height)
	{
		try
		{
			// Dispatch image event
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) if (isRunning) plugin.onImage(data, width, height);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to dispatch decode failure events to loaded plugins
	 */
	public static void onDecodeFailed()
	{
		try
		{
			// Dispatch decode failure event
			synchronized (loadedPlugins)
			{
				for (SwiftPlugin plugin: loadedPlugins) if (isRunning) plugin.onDecodeFailed();
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}
}
