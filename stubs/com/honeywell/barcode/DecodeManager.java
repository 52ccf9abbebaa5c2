// Stand-in for com.honeywell.barcode.DecodeManager of the Honeywell SwiftDecoder SDK, the wrapper around its native
// decoder engine. Neither the engine nor a licence for it can be had, so every decode answers "nothing decoded"
// (an empty array) and the Digimarc thread can't be created.
package com.honeywell.barcode;

import android.content.Context;

import com.honeywell.misc.HSMLog;

public class DecodeManager
{
	private static DecodeManager instance;

	// set through HSMDecoder.enableDecoding
	boolean decodingEnabled;

	public static synchronized DecodeManager getInstance(Context context)
	{
		if (instance == null) instance = new DecodeManager();
		return instance;
	}

	public boolean isDecodingEnabled()
	{
		return decodingEnabled;
	}

	public HSMDecodeResult[] decode(byte[] image, int width, int height)
	{
		return decode(image, width, height, width);
	}

	public HSMDecodeResult[] decode(byte[] image, int width, int height, int lineDelta)
	{
		HSMLog.d("no decoder engine: " + width + "x" + height + " image not decoded");
		return new HSMDecodeResult[0];
	}

	public HSMDecodeResult[] decodeMultiEngine(byte[] y, byte[] u, byte[] v, int width, int height, int lineDelta)
	{
		return decode(y, width, height, lineDelta);
	}

	public int CreateDigiMarcThread()
	{
		return -1;
	}

	public int DestroyDigiMarcThread()
	{
		return -1;
	}
}
