package com.honeywell.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

//Base class from which all plugins extend
public abstract class SwiftPlugin extends FrameLayout
{
	// Plugin event listeners
	private List<PluginResultListener> resultListeners;

	/**
	 * Constructor
	 * 
	 * @param context Context used to construct this instance
	 */
	public SwiftPlugin(Context context)
	{
		// FrameLayout, as a ViewGroup, skips onDraw by default. setWillNotDraw(false) below is
		// what lets subclasses draw.
		super(context);

		// Initialize listener list
		resultListeners = new ArrayList<PluginResultListener>();

		// Make sure we draw the layout
		setWillNotDraw(false);
	}

	/**
	 * Method used to perform plugin destruction
	 */
	protected void onDestroy()
	{
		// Remove all registered event listeners
		resultListeners.clear();
	}

	/**
	 * Method used to add result listeners
	 * 
	 * @param listener {@linkplain PluginResultListener} instance to add
	 */
	public final void addResultListener(PluginResultListener listener)
	{
		// Duplicates, by equals, are ignored.
		if (!resultListeners.contains(listener)) resultListeners.add(listener);
	}

	/**
	 * Method used to remove a previously added result listener
	 * 
	 * @param listener {@linkplain PluginResultListener} instance to remove
	 */
	public final void removeResultListener(PluginResultListener listener)
	{
		resultListeners.remove(listener);
	}

	/**
	 * @return A list of registered {@linkplain PluginResultListener} consumers
	 */
	public final List<PluginResultListener> getResultListeners()
	{
		// This returns the live list, so changes made through it affect this plugin.
		return resultListeners;
	}

	/**
	 * Disposes this instance (fires onDestroy)
	 */
	public final void dispose()
	{
		// This only clears result listeners; the plugin stays registered with PluginManager.
		onDestroy();
	}

	/**
	 * Method used to signal to the <code>PluginManager</code> that a decode result was returned
	 */
	protected final void finish()
	{
		PluginManager.onPluginResultFound();
	}
	
	/**
	 * Convenient method used to signal to the <code>PluginManager</code> that a result was returned, after a delay
	 * 
	 * @param delayInMs The delay in milliseconds
	 */
	protected final void signalResultFound(int delayInMs)
	{
		// execute must be called on the main thread. On the default serial executor the sleep also
		// holds back other AsyncTasks queued behind it.
		new AsyncFinish().execute(delayInMs);
	}

	/**
	 * Method called when the plugin is started
	 */
	protected void onStart()
	{}

	/**
	 * Method called when the plugin is stopped or removed by the <code>PluginManager</code>
	 */
	protected void onStop()
	{}

	/**
	 * Method used to handle resulting <code>HSMDecodeResult</code>
	 * 
	 * @param codes The decoding result
	 */
	protected void onDecode(HSMDecodeResult[] codes)
	{}

	/**
	 * Called when the decode attempt fails 
	 */
	protected void onDecodeFailed()
	{}

	/**
	 * Method used to handle resulting image data
	 * 
	 * @param data Image data
	 * @param width Image width
	 * @param height Image height
	 */
	protected void onImage(byte[] data, int width, int height)
	{}
	
	// Async task which signals a result after the given delay
    private class AsyncFinish extends AsyncTask<Integer, Void, Void>
    {
    	@Override
    	protected Void doInBackground(Integer... val)
    	{
    		try
			{
				// finish() runs on the background thread, so onPluginResultFound listeners run off
				// the main thread. An interrupt skips finish().
				Thread.sleep(val[0]);
				finish();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
    		
    		return null;
    	}
    }
}
