// Stand-in for com.honeywell.barcode.HSMDecodeResult of the Honeywell SwiftDecoder SDK (not served by any registry):
// one decoded barcode. The stand-in decoder has no engine, so it never makes one.
package com.honeywell.barcode;

public class HSMDecodeResult
{
	private final String barcodeData;
	private final String symbology;
	private final char codeId;
	private final char modifierId;
	private final BarcodeBounds bounds;

	public HSMDecodeResult(String barcodeData, String symbology, char codeId, char modifierId, BarcodeBounds bounds)
	{
		this.barcodeData = barcodeData;
		this.symbology = symbology;
		this.codeId = codeId;
		this.modifierId = modifierId;
		this.bounds = bounds;
	}

	public String getBarcodeData()
	{
		return barcodeData;
	}

	public String getSymbology()
	{
		return symbology;
	}

	public char getCodeId()
	{
		return codeId;
	}

	public char getModifierId()
	{
		return modifierId;
	}

	public BarcodeBounds getBarcodeBounds()
	{
		return bounds;
	}
}
