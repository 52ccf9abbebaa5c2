// Stand-in for com.honeywell.barcode.BarcodeBounds of the Honeywell SwiftDecoder SDK (not served by any registry):
// the corners of a decoded barcode in the image it was found in.
package com.honeywell.barcode;

import android.graphics.Point;

public class BarcodeBounds
{
	private final Point topLeft, topRight, bottomLeft, bottomRight;
	private final int imageWidth, imageHeight;

	public BarcodeBounds(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int imageWidth, int imageHeight)
	{
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.bottomLeft = bottomLeft;
		this.bottomRight = bottomRight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public Point getTopLeft()
	{
		return topLeft;
	}

	public Point getTopRight()
	{
		return topRight;
	}

	public Point getBottomLeft()
	{
		return bottomLeft;
	}

	public Point getBottomRight()
	{
		return bottomRight;
	}

	public int getOriginalImageWidth()
	{
		return imageWidth;
	}

	public int getOriginalImageHeight()
	{
		return imageHeight;
	}
}
