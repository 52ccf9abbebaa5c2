/*
 * Loads a bitmap from the app's assets under images/, reduces it to one byte per pixel and passes
 * that buffer, with the width and height, to the barcode decoder. Any exception, including a
 * missing asset, is logged and null is returned.
 */
package com.honeywell.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class TestImages {
	@TargetApi(12)
	public static HSMDecodeResult[] imageTest(Context context, String path) {
		HSMDecodeResult[] result = null;
		try {
			InputStream stream = context.getAssets().open("images/"+path, AssetManager.ACCESS_STREAMING);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(buffer);
			stream.close();
			byte[] tmpData = buffer.array();
			byte[] cleanData;

			// keep the first byte of every 4-byte pixel as a single grey value
			cleanData = new byte[width * height];
			// With 4 bytes per pixel, a 2x2 image gives 16 source bytes and keeps those at indexes
			// 0, 4, 8 and 12; the i + 3 bound skips a trailing partial pixel.
			for (int i = 0, j = 0; i + 3 < tmpData.length; i += 4, j += 1) {
				cleanData[j] = tmpData[i];
			}
			
			result = DecodeManager.getInstance(context).decode(cleanData, width, height);
		} catch (Exception e) {
			HSMLog.e(e);
		}
		return result;
	}
}
