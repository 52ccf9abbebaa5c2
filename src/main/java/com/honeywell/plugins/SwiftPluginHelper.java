package com.honeywell.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.GlobalState;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Helper class for Swift Plugins
 */
public class SwiftPluginHelper
{
	// Media player
	private static MediaPlayer mediaPlayer;

	// Aimer paint
	private static Paint paintAimer;

	/**
	 * Returns barcode centroid for the given bounds
	 * 
	 * @param bounds Code bounds
	 * @return The centroid of the given bounds
	 */
	public static Point getBarcodeCentroid(BarcodeBounds bounds)
	{
		// Initialize four corners
		Point bl = bounds.getBottomLeft();
		Point br = bounds.getBottomRight();
		Point tl = bounds.getTopLeft();
		Point tr = bounds.getTopRight();

		// Compute the centroid
		Point centroid = new Point();
		// This is a plain average of the four corners, truncated: x values 0, 10, 0 and 11 give 21
		// / 4 = 5.
		centroid.x = (bl.x + br.x + tl.x + tr.x) / 4;
		centroid.y = (bl.y + br.y + tl.y + tr.y) / 4;

		return centroid;
	}

	/**
	 * Method used to retrieve a bitmap from the specified URL
	 * 
	 * @param url The url of the image to load
	 * @return A bitmap (or null)
	 */
	public static Bitmap getBitmapFromURL(String url)
	{
		try
		{
			// The request runs on the calling thread. On the main thread Android throws a runtime
			// exception, which this IOException handler does not catch. The result is null if the
			// body is not a decodable image.
			HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();
			InputStream input = httpURLConnection.getInputStream();
			return BitmapFactory.decodeStream(input);
		}
		catch (IOException e)
		{
			HSMLog.e(e);
			return null;
		}
	}

	/**
	 * Method used to load an image from the raw resource folder
	 * 
	 * @param context Application context
	 * @param filename Filename to load (without the extension)
	 * @return A <code>Bitmap</code> instance, or null
	 */
	public static Bitmap loadImageFromResourceRaw(Context context, String filename)
	{
		return loadImageFromResourceFrom(context, "raw", filename);
	}

	/**
	 * Method used to load an image from the drawable resource folder
	 * 
	 * @param context Application context
	 * @param filename Filename to load (without the extension)
	 * @return A <code>Bitmap</code> instance, or null
	 */
	public static Bitmap loadImageFromResourceDrawable(Context context, String filename)
	{
		return loadImageFromResourceFrom(context, "drawable", filename);
	}

	// Method used to load an image from the specified resource folder
	private static Bitmap loadImageFromResourceFrom(Context context, String resourceType, String filename)
	{
		try
		{
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceType + "/" + filename);
			return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, null);
		}
		catch (FileNotFoundException e)
		{
			HSMLog.e(e);
			return null;
		}
	}

	/**
	 * Method used to play the helper beep
	 * 
	 * @param context Application context
	 */
	public static void beep(Context context)
	{
		try
		{
			// The player is created once and kept in a static field, holding on to the first
			// caller's context. If create fails, the field stays null, the exception is logged and
			// the next call tries again.
			if (mediaPlayer == null)
			{
				mediaPlayer = MediaPlayer.create(context, GlobalState.getResId(context, "raw", "hsm_beep"));
				mediaPlayer.setLooping(false);
			}

			// Rewinding a beep that is still playing makes a rapid second call restart it instead
			// of dropping it.
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}

			mediaPlayer.start();
		}
		catch (Exception ex)
		{
			HSMLog.e(ex);
		}
	}

	/**
	 * Method used to draw an aimer at the specified location on the given canvas using <code>Color.RED</code>
	 * 
	 * @param canvas The canvas to draw onto
	 * @param x The x location of the "centroid"
	 * @param y The y location of the "centroid"
	 * @param size The size (radius, NOT THICKNESS) of the aimer
	 */
	public static void drawAimer(Canvas canvas, int x, int y, int size)
	{
		// This paint is built once and shared by every caller of this overload. The SOLID blur
		// adds a glow outside the lines.
		if (paintAimer == null)
		{
			paintAimer = new Paint();
			paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
			paintAimer.setColor(Color.RED);
			paintAimer.setStrokeWidth(5.0f);

			BlurMaskFilter blurMaskFilter = new BlurMaskFilter(7.0f, BlurMaskFilter.Blur.SOLID);
			paintAimer.setMaskFilter(blurMaskFilter);
		}

		drawAimer(canvas, x, y, size, paintAimer);
	}

	/**
	 * Method used to draw an aimer at the specified location on the given canvas
	 * 
	 * @param canvas The canvas to draw into
	 * @param x The x location of the "centroid"
	 * @param y The y location of the "centroid"
	 * @param size The size (radius, NOT THICKNESS) of the aimer
	 * @param paint The paint to use
	 */
	public static void drawAimer(Canvas canvas, int x, int y, int size, Paint paint)
	{
		// Each line spans 2 * size, so size 72 draws two 144 px lines crossing at (x, y).
		canvas.drawLine(x - size, y, x + size, y, paint);
		canvas.drawLine(x, y - size, x, y + size, paint);
	}

	/**
	 * Method used to retrieve the screen rotation
	 * 
	 * @param context Application context
	 * @return the current screen rotation (e.g., 0, 90, 180, 270)
	 */
	@SuppressLint("NewApi")
	public static int getScreenRotation(Context context)
	{
		int rotation = 0;
		// ROTATION_0 and any unlisted value leave rotation at 0.
		switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				rotation = 90;
				break;

			case Surface.ROTATION_180:
				rotation = 180;
				break;

			case Surface.ROTATION_270:
				rotation = 270;
				break;
		}

		// Camera orientation info is only available from API level 9
		if (Build.VERSION.SDK_INT >= 9)
		{
			CameraManager cameraManager = CameraManager.getInstance(context);
			int currentCameraId = cameraManager.getOpenCameraIndex();

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(currentCameraId, info);
			// Combines the camera's mounting angle with the display rotation, and the outer % 360
			// turns 360 into 0. A back camera at 90 with display 90 gives 0; a front camera at 270
			// with display 0 gives 90. Below API level 9 the camera is taken as mounted at 90.
			return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (360 - (info.orientation + rotation) % 360) % 360
					: (info.orientation - rotation + 360) % 360;
		}
		else return (90 - rotation + 360) % 360;
	}

	/**
	 * Method used to convert a screen point touch to corresponding image coordinates (considers image rotation) (very useful
	 * for handling touch)
	 * 
	 * @param screenPoint The screen point touched (has x and y)
	 * @param viewWidth The view's width
	 * @param viewHeight The view's height
	 * @param imageWidth The raw image width as retrieved from the callback
	 * @param imageHeight The raw image height as retrieved from the callback
	 * @param screenRotation The screen rotation
	 * @return The correct image point according to the input parameters
	 */
	public static Point convertScreenToImage(Point screenPoint, int viewWidth, int viewHeight, int imageWidth, int imageHeight,
			int screenRotation)
	{
		Point imagePoint = new Point();
		// Any rotation other than 0, 90, 180 or 270 returns (0, 0).
		if (screenRotation == 0)
		{
			imagePoint.x = (int)((float)screenPoint.x / viewWidth * imageWidth);
			imagePoint.y = (int)((float)screenPoint.y / viewHeight * imageHeight);
		}
		else if (screenRotation == 90)
		{
			// At 90 the axes swap: with view 1080x1920 and image 1920x1080, a touch at (270, 960)
			// maps to image (960, 810).
			imagePoint.x = (int)((float)screenPoint.y / viewHeight * imageWidth);
			imagePoint.y = (int)((float)(viewWidth - screenPoint.x) / viewWidth * imageHeight);
		}
		else if (screenRotation == 180)
		{
			imagePoint.x = (int)((float)(viewWidth - screenPoint.x) / viewWidth * imageWidth);
			imagePoint.y = (int)((float)(viewHeight - screenPoint.y) / viewHeight * imageHeight);
		}
		else if (screenRotation == 270)
		{
			imagePoint.x = (int)((float)(viewHeight - screenPoint.y) / viewHeight * imageWidth);
			imagePoint.y = (int)((float)screenPoint.x / viewWidth * imageHeight);
		}

		return imagePoint;
	}

	/**
	 * Method used to get the centroid of the given <code>BarcodeBounds</code> in view coordinates, considering the screen
	 * rotation
	 * 
	 * @param bounds The input <code>BarcodeBounds</code> instance
	 * @param viewWidth The view width
	 * @param viewHeight The view height
	 * @param screenRotation The screen rotation
	 * @return <code>Point</code> representing screen coordinates of the bounds centroid
	 */
	public static Point getBarcodeCentroidAsScreenCoords(BarcodeBounds bounds, int viewWidth, int viewHeight, int screenRotation)
	{
		Point input = getBarcodeCentroid(bounds);
		// This uses the unmirrored mapping and the image size stored in the bounds.
		return imgCoordToViewCoord(input, viewWidth, viewHeight, bounds.getOriginalImageWidth(), bounds.getOriginalImageHeight(),
				screenRotation);
	}

	/**
	 * Method used to convert an image coordinate to a view coordinate, applying screen rotation (great method for rendering
	 * GUI elements/details over the view)
	 * 
	 * @param imageCoord Image coordinate
	 * @param viewWidth View width
	 * @param viewHeight View height
	 * @param imageWidth The image width as retrieved from the OnPreviewFrame callback
	 * @param imageHeight The image height as retrieved from the OnPreviewFrame callback
	 * @param screenRotation The screen rotation
	 * @return A <code>Point</code> instance which represents the view coordinate
	 */
	public static Point imgCoordToViewCoord(Point imageCoord, int viewWidth, int viewHeight, int imageWidth, int imageHeight,
			int screenRotation)
	{
		Point viewCoord = new Point();
		// This inverts convertScreenToImage: with the same sizes at 90, image (960, 810) maps back
		// to view (270, 960). A zero size gives Infinity or NaN, which the int cast turns into
		// Integer.MAX_VALUE or 0 without throwing. Unknown rotations give (0, 0).
		if (screenRotation == 0)
		{
			viewCoord.x = (int)((float)imageCoord.x / imageWidth * viewWidth);
			viewCoord.y = (int)((float)imageCoord.y / imageHeight * viewHeight);
		}
		else if (screenRotation == 90)
		{
			viewCoord.x = (int)((float)(imageHeight - imageCoord.y) / imageHeight * viewWidth);
			viewCoord.y = (int)((float)imageCoord.x / imageWidth * viewHeight);
		}
		else if (screenRotation == 180)
		{
			viewCoord.x = (int)((float)(imageWidth - imageCoord.x) / imageWidth * viewWidth);
			viewCoord.y = (int)((float)(imageHeight - imageCoord.y) / imageHeight * viewHeight);
		}
		else if (screenRotation == 270)
		{
			viewCoord.x = (int)((float)imageCoord.y / imageHeight * viewWidth);
			viewCoord.y = (int)((float)(imageWidth - imageCoord.x) / imageWidth * viewHeight);
		}

		return viewCoord;
	}

	/**
	 * Method used to convert an image coordinate to a view coordinate, applying screen rotation (great method for rendering
	 * GUI elements/details over the view)
	 * 
	 * @param imageCoord Image coordinate
	 * @param viewWidth View width
	 * @param viewHeight View height
	 * @param imageWidth The image width as retrieved from the OnPreviewFrame callback
	 * @param imageHeight The image height as retrieved from the OnPreviewFrame callback
	 * @param screenRotation The screen rotation
	 * @param mirrored Is front facing camera
	 * @return A <code>Point</code> instance which represents the view coordinate
	 */
	public static Point imgCoordToViewCoord(Point imageCoord, int viewWidth, int viewHeight, int imageWidth, int imageHeight,
			int screenRotation, boolean mirrored)
	{
		// Mirroring flips the image x axis in every rotation. The flip lands on view x at 0 and
		// 180 and on view y at 90 and 270.
		if (!mirrored) return imgCoordToViewCoord(imageCoord, viewWidth, viewHeight, imageWidth, imageHeight, screenRotation);

		Point viewCoord = new Point();
		if (screenRotation == 0)
		{
			viewCoord.x = (int)((float)(imageWidth - imageCoord.x) / imageWidth * viewWidth);
			viewCoord.y = (int)((float)imageCoord.y / imageHeight * viewHeight);
		}
		else if (screenRotation == 90)
		{
			viewCoord.x = (int)((float)(imageHeight - imageCoord.y) / imageHeight * viewWidth);
			viewCoord.y = (int)((float)(imageWidth - imageCoord.x) / imageWidth * viewHeight);
		}
		else if (screenRotation == 180)
		{
			viewCoord.x = (int)((float)imageCoord.x / imageWidth * viewWidth);
			viewCoord.y = (int)((float)(imageHeight - imageCoord.y) / imageHeight * viewHeight);
		}
		else if (screenRotation == 270)
		{
			viewCoord.x = (int)((float)imageCoord.y / imageHeight * viewWidth);
			viewCoord.y = (int)((float)imageCoord.x / imageWidth * viewHeight);
		}

		return viewCoord;
	}
}
