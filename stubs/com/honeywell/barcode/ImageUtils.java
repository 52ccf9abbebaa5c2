// Stand-in for com.honeywell.barcode.ImageUtils of the Honeywell SwiftDecoder SDK (not served by any registry):
// saves a raw image into the app's temporary folder (java.io.tmpdir, the cache folder on Android).
package com.honeywell.barcode;

import com.honeywell.misc.HSMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils
{
	public static void SaveRawImage(String name, byte[] data)
	{
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), name)))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			HSMLog.e(e);
		}
	}
}
