package com.honeywell.camera2;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

/**
 * TextureView that opens the camera in its constructor, not in surfaceCreated, which is left
 * empty; the camera stays open until surfaceDestroyed or stopScanning closes it.
 */
public class Camera_2_PreviewLayer extends TextureView implements SurfaceHolder.Callback {

	private Camera_2_Manager cameraMgr=null;//singleton camera manager instance
	private boolean isSurfaceInstantiated = false;//boolean flag to test if the surface is instantiated
	private Context context=null;//context passed in by the caller

	//constructor stores the context and starts the camera preview
	public Camera_2_PreviewLayer(Context context) {

		//calling super with the given context
		super(context);
		this.context = context;
		//method to instantiate the surface while invoking the constructor
		instantiateSurface();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	//invoked when the surface is destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//method to destroy the surface and stop the camera preview
		destroySurface();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	//this method opens the camera and starts the plugins;
	//it does nothing if the surface is already instantiated
	private void instantiateSurface() {

		//check if the Surface is already instantiated
		if (isSurfaceInstantiated)
			return;

		HSMLog.trace();

		// The flag is set only after open returns, so a failed open leaves it false and a later
		// startScanning tries again; plugins start only once the camera is open.
		try {
			//Get camera2API instance
			cameraMgr = Camera_2_Manager.getInstance(context);

			//calling the method to open the selected camera and show the preview
			cameraMgr.open(CameraDevice.TEMPLATE_PREVIEW, this, cameraMgr.isFrontCameraUsed);

			//Set the flag to 'true' to notify the surface is created
			isSurfaceInstantiated = true;

			//Start the plugins
			PluginManager.startPlugins();

		} catch(Exception exception) {
			//log camera exceptions
			HSMLog.e(exception);
		}

	}

	//method to destroy the surface, stop the plugins and close the camera
	public void destroySurface() {
		HSMLog.trace();

		// The flag is cleared first, so if stopping the plugins or closing the camera throws, the
		// next startScanning still reopens the camera.
		try {

			//updating the boolean flag as surface is destroyed
			isSurfaceInstantiated = false;

			//stop the plugins
			PluginManager.stopPlugins();

			//close the camera
			cameraMgr.closeCamera();

		} catch(Exception exception) {
			//log camera exceptions
			HSMLog.e(exception);
		}
	}

	/**
	 * Does nothing while the surface is still instantiated; call stopScanning first to restart.
	 */
	public void startScanning()
	{

		//method to instantiate the surface again upon manually restarting preview
		instantiateSurface();
	}

	/**
	 * Always stops the plugins and closes the camera, even if they were never started.
	 */
	public void stopScanning() 
	{

		//method to destroy the surface upon stopping the preview/scanning
		destroySurface();
	}

}
