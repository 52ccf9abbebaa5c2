package com.honeywell.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// Class to represent a plugin icon
public class CanvasIcon
{
	// The original bitmap
	public Bitmap bmp;

	// The rectangle which represents this icon's area
	private Rect rect;

	// Constructor
	public CanvasIcon(Bitmap bmp)
	{
		this.bmp = bmp;
		rect = new Rect();
	}

	/**
	 * @param x Point x of interest
	 * @param y Point y of interest
	 * @return A boolean which indicates whether the point of interest is inside this icon
	 */
	public boolean Contains(float x, float y)
	{
		// Coordinates are truncated toward zero. Left and top edges count as inside, right and
		// bottom do not. Before the first Draw the rect is empty, so this is false.
		return rect.contains((int)x, (int)y);
	}

	/**
	 * @param canvas The canvas to draw onto
	 * @param x Point x at which to draw this icon
	 * @param y Point y at which to draw this icon
	 * @param scaleX The amount by which to horizontally scale this icon
	 * @param scaleY The amount by which to vertically scale this icon
	 * @param paint The <code>Paint</code> to apply to this icon
	 */
	public void Draw(Canvas canvas, int x, int y, float scaleX, float scaleY, Paint paint)
	{
		// Scale the icon bitmap
		canvas.save();
		// Scaling about (x, y) keeps the bitmap's top-left corner at (x, y), so the hit rect can
		// start there unscaled.
		canvas.scale(scaleX, scaleY, x, y);

		// Position the rectangle accordingly so that it can be used for interactivity
		rect.left = x;
		// The hit area matches the scaled size, truncated: a 64 px wide bitmap at x = 100 with
		// scaleX 1.5 gives right = 196.
		rect.right = (int)(rect.left + (scaleX * bmp.getWidth()));
		rect.top = y;
		rect.bottom = (int)(rect.top + (scaleY * bmp.getHeight()));

		// Draw and restore
		canvas.drawBitmap(bmp, x, y, paint);
		// Restoring keeps the scale from leaking into later drawing on this canvas.
		canvas.restore();
	}

	/**
	 * @param canvas The canvas to draw onto
	 * @param x Point x at which to draw this icon
	 * @param y Point Y at which to draw this icon
	 * @param paint The <code>Paint</code> to apply to this icon
	 */
	public void Draw(Canvas canvas, int x, int y, Paint paint)
	{
		// Position the rectangle accordingly
		rect.left = x;
		rect.right = rect.left + bmp.getWidth();
		rect.top = y;
		rect.bottom = rect.top + bmp.getHeight();

		// Draw (no scaling needed)
		canvas.drawBitmap(bmp, x, y, paint);
	}

	/**
	 * @return A <code>Rect</code> instance which represents this icon's area
	 */
	public Rect GetRect()
	{
		// This is the live instance, and every Draw call rewrites it.
		return rect;
	}

	/**
	 * @return The icon's width
	 */
	public int getWidth()
	{
		return bmp.getWidth();
	}

	/**
	 * @return The icon's height
	 */
	public int getHeight()
	{
		return bmp.getHeight();
	}
}
