/*
 * Ties the shared CameraManager's preview to this view's surface and starts and stops the barcode
 * plugins with it. Creating the surface, or calling startScanning, opens the camera, attaches the
 * holder and starts preview, and only if all of that succeeds does it start the plugins. A surface
 * change reapplies the display orientation. Destroying the surface, or stopScanning, stops the
 * plugins, interrupts focus, stops preview and may release the camera.
 */
package com.honeywell.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class CameraPreviewLayer extends android.view.SurfaceView implements android.view.SurfaceHolder.Callback
	{
	private Context context;
	private CameraManager cameraMgr = null;
	private android.view.SurfaceHolder surfaceHolder = null;

	public CameraPreviewLayer(Context context)
		{
		super(context);
		this.context = context;
		instantiateSurface();
		}

	@Override
	public void surfaceCreated(android.view.SurfaceHolder holder)
		{
		surfaceHolder = holder;
		createSurface();
		}

	@Override
	public void surfaceChanged(android.view.SurfaceHolder holder, int arg1, int arg2, int arg3)
		{
		HSMLog.trace();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		cameraMgr.adjustCameraDisplayOrientation(rotation);
		}

	@Override
	public void surfaceDestroyed(android.view.SurfaceHolder holder)
		{
		destroySurface();
		}

	/**
	 * Reuses the holder saved by surfaceCreated, so it depends on the surface already existing,
	 * and it registers this view as a callback again.
	 */
	public void startScanning()
		{
		instantiateSurface();
		createSurface();
		}

	public void stopScanning()
		{
		destroySurface();
		}

	private void instantiateSurface()
		{
		HSMLog.trace();
		try
			{
			this.cameraMgr = CameraManager.getInstance(context);
			this.cameraMgr.openCamera();
			SurfaceHolder sh = getHolder();
			sh.addCallback(this);
			// Camera preview needs this surface type on old Android versions, and newer ones
			// ignore it.
			sh.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	private void createSurface()
		{
		HSMLog.trace();
		try
			{
			if (initializeCamera(this.surfaceHolder))
				{
				PluginManager.startPlugins();
				}
			} catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	private void destroySurface()
		{
		HSMLog.trace();
		try
			{
			PluginManager.stopPlugins();
			if (cameraMgr.isCameraOpen())
				{
				this.cameraMgr.killAutofocus();
				// On model "C771", preview keeps running when the surface goes away.
				if(!android.os.Build.MODEL.equals("C771")) {
					this.cameraMgr.stopPreview();
				}
				if(!cameraMgr.keepCameraInitialized) {
					cameraMgr.closeCamera();
				}
				}
			} catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	/**
	 * Returns false if any step throws, which keeps createSurface from starting the plugins.
	 */
	private Boolean initializeCamera(android.view.SurfaceHolder surfaceHolder)
		{
		HSMLog.trace();
		try
			{
			cameraMgr.openCamera();
			cameraMgr.getCamera().setPreviewDisplay(surfaceHolder);
			cameraMgr.startPreview();
			}
		catch (Exception e)
			{
				HSMLog.e(e);
				return false;
			}
		return true;
		}
	}
