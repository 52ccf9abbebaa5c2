// Stand-in for com.honeywell.barcode.CapturedImage of the Honeywell SwiftDecoder SDK (not served by any registry):
// a camera frame as the camera managers keep it.
package com.honeywell.barcode;

public class CapturedImage
{
	public byte[] rawData;
	public int width;
	public int height;
	public int lineDelta;
}
