/*
 * Takes a single still picture with the shared camera and decodes barcodes from it. scanBarcode
 * stores the context in a static field the callbacks use, zooms to level 15 or the maximum if
 * lower, queues callbackBuffer and asks for a JPEG. The JPEG callback turns the picture into one
 * grey byte per pixel, saves it, decodes it, reports through PluginManager and restarts preview,
 * which taking a picture stops.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageUtils;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class FullResolutionDecode
	{
	static Context context;

	static byte[] callbackBuffer = new byte[5038848];
	// callback fires when picture taken raw
	static Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback()
		{
		// Decodes callbackBuffer as a fixed 2528x1856 image whatever bytes are passed in, then
		// reports the outcome and restarts preview.
		public void onPictureTaken(byte[] arg0, Camera arg1)
			{
			Toast.makeText(context, "On RAW length = " + (arg0 == null ? "null" : arg0.length), Toast.LENGTH_SHORT).show();
			DecodeManager decodeMgr = DecodeManager.getInstance(context);
			HSMDecodeResult[] decodeResults = decodeMgr.decode(callbackBuffer, 2528, 1856);
			if (decodeResults.length > 0)
				{
				PluginManager.onDecode(decodeResults);
				}
			else
				{
				PluginManager.onDecodeFailed();
				}
			CameraManager.getInstance(context).startPreview();
			}
		};

	static Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback()
		{
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onPictureTaken(byte[] arg0, Camera arg1)
			{
			Bitmap bm = BitmapFactory.decodeByteArray(arg0, 0, arg0.length);
			Toast.makeText(context, "On BMP length = " + bm.getByteCount() + " " + bm.getWidth() + "," + bm.getHeight(), Toast.LENGTH_LONG).show();
			ByteBuffer buffer = ByteBuffer.allocate(bm.getByteCount());
			bm.copyPixelsToBuffer(buffer);
			byte[] argb = buffer.array();

			// convert the 4-byte pixels to a single grey byte
			byte[] buf = new byte[bm.getWidth() * bm.getHeight()];
			int j = 0;
			// Applies the Rec. 709 luma weights to each pixel's first three bytes as red, green
			// and blue, so a pure red pixel gives 0.2126*255 ≈ 54. The cast keeps the low 8 bits,
			// so results above 127 are stored as negative bytes with the same bit pattern.
			for (int i = 0; i < buf.length; i++, j += 4)
				buf[i] = (byte) (0.2126 * (argb[j] & 0xFF) + 0.7152 * (argb[j + 1] & 0xFF) + 0.0722 * (argb[j + 2] & 0xFF));
			// Written before decoding, so the file exists whether or not a barcode is found.
			ImageUtils.SaveRawImage("rawBMP.bmp", buf);
			DecodeManager decodeMgr = DecodeManager.getInstance(context);
			HSMDecodeResult[] decodeResults = decodeMgr.decode(buf, bm.getWidth(), bm.getHeight());
			if (decodeResults.length > 0)
				{
				PluginManager.onDecode(decodeResults);
				}
			else
				{
				PluginManager.onDecodeFailed();
				}
			CameraManager.getInstance(context).startPreview();
			}
		};

	public static void scanBarcode(Context c)
		{
		context = c;
		Camera.Parameters params = CameraManager.getInstance(c).getCamera().getParameters();
		if (params.isZoomSupported())
			params.setZoom(Math.min(15, params.getMaxZoom()));
		CameraManager.getInstance(c).getCamera().setParameters(params);
		CameraManager.getInstance(c).getCamera().addCallbackBuffer(callbackBuffer);
		CameraManager.getInstance(c).getCamera().takePicture(null, null, myPictureCallback_JPG);
		}
	}
