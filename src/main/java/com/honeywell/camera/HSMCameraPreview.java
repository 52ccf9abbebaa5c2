/*
 * Full-screen activity that shows the scanner preview layout and closes once a plugin reports a
 * result. It listens to PluginManager only between onStart and onStop, so results that arrive
 * while it is stopped never reach it. On a result it stops the shared camera's preview and the
 * plugins before finishing.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.honeywell.barcode.GlobalState;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

public class HSMCameraPreview extends Activity implements PluginMonitorEventListener
	{

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		HSMLog.trace();
		try
			{
			super.onCreate(savedInstanceState);
			InitializeUI();
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	@Override
	public void onStart()
		{
		super.onStart();
		PluginManager.addPluginMonitorEventListener(this);
		}

	@Override
	public void onStop()
		{
		super.onStop();
		PluginManager.removePluginMonitorEventListener(this);
		}

	@Override
	public void onBackPressed()
		{
		HSMLog.trace();
		try
			{
			finish();
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	private void InitializeUI()
		{
		HSMLog.trace();
		try
			{
			// Window features have to be requested before setContentView, which otherwise throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The layout is looked up by name at runtime through GlobalState rather than through a
			// compiled resource constant.
			setContentView(GlobalState.getResId(getApplication(), "layout", "hsm_preview"));
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	public void onPluginResultFound()
		{
		CameraManager cameraMgr = CameraManager.getInstance(this);
		cameraMgr.stopPreview();

		PluginManager.stopPlugins();
		finish();
		}

	/**
	 * Plugin add and remove events need no handling here.
	 */
	public void onPluginAdded(SwiftPlugin plugin)
		{

		}

	public void onPluginRemoved(SwiftPlugin plugin)
		{

		}
	}
