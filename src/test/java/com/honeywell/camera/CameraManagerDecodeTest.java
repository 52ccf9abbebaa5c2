/*
 * Runs CameraManager against Robolectric's shadow camera, with one back camera registered as id 0.
 * The first test starts a decode plugin through PluginManager, injects a preview frame and checks
 * the counts of failed and successful decodes. The second test reopens the camera and restarts the
 * preview.
 */
package com.honeywell.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerDecodeTest
	{
	@After
	public void tearDown()
		{
		// Plugins and the CameraManager instance are reached through static calls, so both are
		// dropped here to keep one test's camera and plugins from reaching the next.
		PluginManager.removeAllPlugins();
		CameraManager.destroyInstance();
		}

	// no licence can be activated, so the decoder finds nothing in a preview frame
	@Test
	public void previewFrameReachesDecoderAndYieldsNoResult()
		{
		Application app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);

		// One-element arrays let the anonymous classes below count calls, since those classes can
		// only capture effectively final locals.
		final int[] results = {0}, failures = {0};
		DefaultDecodePlugin plugin = new DefaultDecodePlugin(app)
			{
			@Override
			protected void onDecodeFailed()
				{
				super.onDecodeFailed();
				failures[0]++;
				}
			};
		plugin.addResultListener(new DecodeResultListener()
			{
			@Override
			public void onHSMDecodeResult(HSMDecodeResult[] decodeResult)
				{
				results[0]++;
				}
			});
		PluginManager.addPlugin(plugin);
		PluginManager.startPlugins();

		CameraManager cameraMgr = CameraManager.getInstance(app);
		cameraMgr.startPreview();
		Camera.Size size = cameraMgr.getCamera().getParameters().getPreviewSize();
		// A YUV 4:2:0 frame takes width*height*3/2 bytes, for example 460800 for 640x480; the
		// stored last image is expected to be width*height bytes, which is 307200 in that case.
		shadowOf(cameraMgr.getCamera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

		assertEquals(size.width * size.height, cameraMgr.getLastImage().length);
		assertEquals(1, failures[0]);
		assertEquals(0, results[0]);
		}

	// after the camera server dies the camera is opened again, and the preview must start on the new camera
	@Test
	public void previewStartsAgainOnTheReopenedCamera()
		{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		CameraManager cameraMgr = CameraManager.getInstance(RuntimeEnvironment.getApplication());
		cameraMgr.startPreview();
		cameraMgr.reopenCamera();
		cameraMgr.startPreview();
		assertTrue(shadowOf(cameraMgr.getCamera()).isPreviewing());
		}
	}
