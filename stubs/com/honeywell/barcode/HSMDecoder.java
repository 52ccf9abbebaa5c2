// Stand-in for com.honeywell.barcode.HSMDecoder, the front class of the Honeywell SwiftDecoder SDK (not served by
// any registry). The app reaches it only after a licence activation succeeds, which the stand-in ActivationManager
// never lets happen. It hands the flash and the camera release to the project's CameraManager; it has no decoder
// engine and no preview screen, so its settings have nothing to act on and a scan never yields a result.
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.decode.DecodeResultListener;

public class HSMDecoder
{
	private static HSMDecoder instance;

	private final Context context;

	private HSMDecoder(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized HSMDecoder getInstance(Context context)
	{
		if (instance == null) instance = new HSMDecoder(context);
		return instance;
	}

	public static synchronized void disposeInstance()
	{
		if (instance != null)
		{
			instance.releaseCameraConnection();
			instance = null;
		}
	}

	// no engine, so there are no results to hand to a listener
	public void addResultListener(DecodeResultListener listener)
	{
	}

	// settings of the engine and its preview screen, which the stand-in does not have
	public void keepCameraInitialized(boolean keep)
	{
	}

	public void enableFlashOnDecode(boolean enable)
	{
	}

	public void enableSound(boolean enable)
	{
	}

	public void enableAimer(boolean enable)
	{
	}

	public void setAimerColor(int color)
	{
	}

	public void setOverlayText(String text)
	{
	}

	public void setOverlayTextColor(int color)
	{
	}

	public void enableSymbology(int[] symbologyIds)
	{
	}

	public void enableDecoding(boolean enable)
	{
		DecodeManager.getInstance(context).decodingEnabled = enable;
	}

	public void scanBarcode()
	{
		HSMLog.e("no decoder engine: scan not started");
	}

	public void releaseCameraConnection()
	{
		CameraManager.destroyInstance();
	}

	public String getDecoderVersion()
	{
		return "HSMDecoder stand-in (no engine)";
	}

	public void toggleFlash(boolean enable)
	{
		CameraManager.getInstance(context).enableFlash(enable);
	}

	public boolean isFlashToggled()
	{
		return CameraManager.getInstance(context).isFlashEnabled();
	}

	// no barcode is ever decoded, so there is no image of one
	public Bitmap getLastBarcodeImage(BarcodeBounds bounds)
	{
		return null;
	}
}
