package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

// Abstract base class from which all decoding (UI) plugins extend
public abstract class DecodeBasePlugin extends SwiftPlugin implements GestureDetector.OnGestureListener
{
	// Application context
	private Context appContext = null;

	// UI related elements
	private Paint paintAimer;
	private Paint paintText;
	private Paint paintSettingsText;
	private Paint paintBlack;
	private Paint paintSettingsBar;
	protected boolean enableAimer;
	protected boolean enableSound;
	protected boolean enableFlash;
	protected boolean enableAutoContrast;
	protected boolean enableSettingsBar;
	protected boolean isSettingsBarOpen;
	protected String overlayText;
	protected boolean hideAimer;
	protected boolean hideOverlayText;

	// Decoder instance
	private HSMDecoder decoder;

	// Variables used to store half view width and height
	private int halfWidth;
	private int halfHeight;

	// Used to store the size of aimers
	private int aimerSize;

	/**
	 * Constructor which initializes default state
	 * @param context The application context
	 */
	public DecodeBasePlugin(Context context)
	{
		super(context);

		try
		{
			appContext = context;

			// For aimer
			paintAimer = new Paint();
			paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
			paintAimer.setColor(Color.argb(255, 238, 49, 36));
			paintAimer.setStrokeWidth(2.0f);

			// For aimer (border)
			paintBlack = new Paint();
			paintBlack.setStyle(Paint.Style.STROKE);
			paintBlack.setColor(Color.argb(185, 40, 40, 40));
			paintBlack.setStrokeWidth(6.0f);

			// For settings bar
			paintSettingsText = new Paint();
			paintSettingsText.setStyle(Paint.Style.FILL_AND_STROKE);
			paintSettingsText.setColor(Color.WHITE);
			paintSettingsText.setStrokeWidth(1.0f);
			paintSettingsText.setTextSize(45.0f);
			paintSettingsText.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);

			// For text
			paintText = new Paint();
			paintText.setStyle(Paint.Style.FILL);
			paintText.setColor(Color.WHITE);
			paintText.setStrokeWidth(2.0f);
			paintText.setTextSize(35.0f);
			paintText.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);

			// For settings bar
			paintSettingsBar = new Paint();
			paintSettingsBar.setStyle(Paint.Style.FILL_AND_STROKE);
			paintSettingsBar.setColor(Color.GRAY);
			paintSettingsBar.setAlpha(75);
			paintSettingsBar.setShadowLayer(6.0f, -6.0f, 0.0f, Color.BLACK);

			// Default state
			enableAimer = true;
			enableSound = true;
			enableFlash = false;
			enableAutoContrast = false;
			enableSettingsBar = false;
			isSettingsBarOpen = false;
			overlayText = "Place barcode completely inside viewfinder";
			hideAimer = false;
			hideOverlayText = false;
		}
		catch (Exception ex)
		{
			// A failure here is only logged, and any paint not yet created stays null.
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to set any accent color in the user interface (currently does nothing)
	 * @param color A color
	 */
	public void setAccentColor(int color)
	{
	}

	/**
	 * Method used to set the aimer color
	 * @param color A color
	 */
	public void setAimerColor(int color)
	{
		paintAimer.setColor(color);
	}

	/**
	 * Method used to set any text color in the user interface
	 * @param color A color
	 */
	public void setTextColor(int color)
	{
		paintText.setColor(color);
	}

	/**
	 * Used to set the text to display on-screen
	 * @param text The text to display
	 */
	public void setText(String text)
	{
		overlayText = text;
	}

	/**
	 * Method used to enable or disable auto text contrast
	 * @param enable Set to true to enable, otherwise false
	 */
	public void enableAutoContrastText(boolean enable)
	{
		enableAutoContrast = enable;
	}

	/**
	 * Method used to enable or disable auto aimers
	 * @param enable Set to true to enable, otherwise false
	 */
	public void enableAimer(boolean enable)
	{
		enableAimer = enable;
	}

	/**
	 * @param hide Set to <code>true </code> to hide, otherwise false
	 */
	public void setHideAimer(boolean hide)
	{
		hideAimer = hide;
	}

	/**
	 * Method used to enable or disable sound
	 * @param enable Set to true to enable, otherwise false
	 */
	public void enableSound(boolean enable)
	{
		enableSound = enable;
	}

	/**
	 * Method used to enable or disable the use of the flash
	 * @param enable Set to true to enable, otherwise false
	 */
	public void enableFlash(boolean enable)
	{
		enableFlash = enable;
	}

	/**
	 * @return if the flash is enabled
	 */
	public boolean isFlashEnabled()
	{
		return enableFlash;
	}

	/**
	 * @return If the sound is enabled
	 */
	public boolean isSoundEnabled()
	{
		return enableSound;
	}

	@Override
	protected void onStart()
	{
		// The decoder is fetched only here. enableFlash is read only at start, so changing it
		// later has no effect until the next onStart.
		try
		{
			// Call base Swift Plugin implementation
			super.onStart();

			// Engage
			decoder = HSMDecoder.getInstance(appContext);

			// Start off with flash enabled?
			if (enableFlash) decoder.toggleFlash(true);
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	@Override
	protected void onStop()
	{
		// onStop can run without a prior onStart, because PluginManager.removePlugin always calls
		// it. So decoder may still be null.
		try
		{
			// Call base Swift Plugin implementation
			super.onStop();

			// Disengage
			if (decoder != null && decoder.isFlashToggled()) decoder.toggleFlash(false);
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	@Override
	protected void onImage(byte[] data, int width, int height)
	{
		try
		{
			// Call base Swift Plugin implementation
			super.onImage(data, width, height);

			// Auto text contrast mechanism
			if (enableAutoContrast)
			{
				int sum = 0;

				// This is the first byte of the band under the overlay text, from row (height -
				// textSize) to the end of the buffer. Width 640, height 480 and text size 35 give
				// start = 284800.
				int start = (int)(width * (height - paintText.getTextSize()));

				for (int i = start; i < data.length; i++) sum += data[i];

				float avg = ((float)sum / (data.length - start)) + 127;

				if (avg > 127) paintText.setColor(Color.WHITE);
				else paintText.setColor(Color.BLACK);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	@Override
	protected void onDecode(HSMDecodeResult[] codes)
	{
		// Call base Swift Plugin implementation
		super.onDecode(codes);
	}

	/**
	 * Method used to perform a beep if sound is enabled
	 */
	protected void beepIfSoundEnabled()
	{
		if (isSoundEnabled()) SwiftPluginHelper.beep(appContext);
	}

	@Override
	protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight)
	{
		super.onSizeChanged(width, height, previousWidth, previousHeight);

		adjustGUIScalars(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		try
		{
			// This is called on every frame as well as from onSizeChanged, so these values follow
			// the current view size.
			adjustGUIScalars(getWidth(), getHeight());

			// Draw aimer
			if (enableAimer && !hideAimer) SwiftPluginHelper.drawAimer(canvas, halfWidth, halfHeight, aimerSize, paintAimer);

			// Draw text
			if (overlayText.length() > 0 && !hideOverlayText)
			{
				int len = (int)paintText.measureText(overlayText);
				// The text is centred horizontally, with its baseline one text height above the
				// bottom edge.
				canvas.drawText(overlayText, halfWidth - (len / 2), getHeight() - paintText.getTextSize(), paintText);
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}

		// This is outside the try, so it runs even after a logged failure. Requesting a redraw
		// from onDraw keeps the overlay redrawing continuously.
		invalidate();
	}

	// Adjust GUI elements by view size
	private void adjustGUIScalars(int width, int height)
	{
		try
		{
			// Integer division: width 1080 in portrait gives aimerSize 72, and width 1920 in
			// landscape gives 101.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) aimerSize = width / 15;
			else aimerSize = width / 19;

			// Text size follows width but is capped at 43: width 1080 gives 43, width 800 gives
			// 32. Settings text at width 1080 is 25.
			paintText.setTextSize(Math.min(width / 25, 43));
			paintSettingsText.setTextSize(width / 42);

			halfWidth = width / 2;
			halfHeight = height / 2;
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		try
		{
			float x1 = e1.getRawX();
			float x2 = e2.getRawX();

			// Swipe performed (left to right), and end point is within dismiss region?
			if (x1 < x2 && x2 >= halfWidth * 2 - 100)
			{
				isSettingsBarOpen = false;
			}
			// Swipe performed (right to left), and starting point is within display region?
			else if (x1 > x2 && x1 >= halfWidth * 2 - 100)
			{
				isSettingsBarOpen = true;
			}
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}

		// Returning false leaves the fling unconsumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{}
}
