/*
 * Owns one shared camera for barcode scanning and streams its preview frames into the decoder.
 * getInstance builds the manager once and opens a camera straight away. openCamera chooses the
 * front or rear device and applies default parameters once per open, and startPreview queues
 * previewBuffer so that frames reach previewCallback. For each frame, the first width*height bytes
 * are copied, stored as the last image, decoded through DecodeManager and reported to
 * PluginManager, and a run of failed decodes makes focusIfRequired start an autofocus pass.
 * closeCamera resets isCameraOpen, isPreviewing, isCameraDefaulted and isAutoFocusSupported so
 * that the next openCamera starts fresh, and preview, flash, focus and orientation calls expect an
 * open camera.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraManager
	{
	/**
	 * Single shared instance, created by getInstance and cleared by destroyInstance.
	 */
	private static CameraManager instance = null;
	private Context appContext;
	private Camera camera;
	private Boolean useFrontFacingCamera = false;
	/**
	 * Static, so the value set through setDecoderAttemptsPerAFCycle is shared by every instance
	 * and survives destroyInstance.
	 */
	private static int DECODES_PER_AF = 8;

	private Boolean isCameraOpen = false;
	private Boolean isFlashEnabled = false;
	private byte[] baLastImage = null;
	private int openCameraIndex = -1; // the index of the camera currently being used
	private int rearFacingCameraIndex = -1;
	private int frontFacingCameraIndex = -1;
	private int lastImageWidth, lastImageHeight;
	/**
	 * Counts failed frames since the last reset, and focusIfRequired compares it with
	 * DECODES_PER_AF.
	 */
	private int iDecAttempt = 1;
	private DecodeManager decodeMgr = null;
	/**
	 * Handed to the camera by startPreview and again after every frame, so each preview frame is
	 * written into this same array.
	 */
	public byte[] previewBuffer = new byte[3110400];
	/**
	 * Read by CameraPreviewLayer when its surface is destroyed: if false the camera is released
	 * there, otherwise it stays open for reuse.
	 */
	public boolean keepCameraInitialized = true;
	/**
	 * Set by setDefaultSettings only when macro or auto focus mode is offered, and focusIfRequired
	 * does nothing while it is false.
	 */
	public boolean isAutoFocusSupported = false;
	/**
	 * Makes default parameters apply once per open, and closeCamera clears it.
	 */
	private boolean isCameraDefaulted = false;
	private boolean isPreviewing = false;


	/**
	 * Opens the camera as soon as the singleton is built, so the first getInstance call may block
	 * through the open retries.
	 */
	private CameraManager(Context context)
		{
		HSMLog.trace();
		appContext = context;
		decodeMgr = DecodeManager.getInstance(appContext);
		openCamera();
		}

	/**
	 * The context is used only on the first call, and later calls return the existing instance
	 * whatever is passed.
	 */
	public static CameraManager getInstance(Context context)
		{
			if (instance == null)
				{
				instance = new CameraManager(context);
				}
			return instance;
		}

	/**
	 * Releases the camera before dropping the instance, so a later getInstance opens a fresh one.
	 */
	public static void destroyInstance()
		{
		HSMLog.trace();
		if (instance != null)
			{
			instance.closeCamera();
			instance = null;
			}
		}

	public Boolean isCameraOpen()
		{
		return isCameraOpen;
		}

	public int getOpenCameraIndex()
		{
		return openCameraIndex;
		}

	public Camera getCamera()
		{
		return camera;
		}

	/**
	 * Negative values are ignored, and a value of 0 or 1 makes every failed frame start an
	 * autofocus.
	 */
	public void setDecoderAttemptsPerAFCycle(int num)
		{
		if (num >= 0)
			{
			DECODES_PER_AF = num;
			}
		}

	public int getDecoderAttemptsPerAFCycle()
		{
		return DECODES_PER_AF;
		}

	/**
	 * With the default of 8, a success or disabled decoding resets the count to 0 and the
	 * increment makes it 1. Each later failure adds one, and the failure that reaches 8 resets the
	 * count and starts focusing. After a success seven failures trigger focus, and after an
	 * autofocus it takes eight.
	 */
	private void focusIfRequired(boolean isDecodeSuccess)
		{
		try
			{
			if (!isCameraOpen || !isAutoFocusSupported)
				{
				return;
				}
			if (!decodeMgr.isDecodingEnabled() || isDecodeSuccess)
				{
				iDecAttempt = 0;
				}
			iDecAttempt++;
			if (iDecAttempt >= getDecoderAttemptsPerAFCycle() && !isDecodeSuccess)
				{
				iDecAttempt = 0;
				// The null callback means focusing starts without its outcome being observed, and
				// frames keep being decoded meanwhile.
				camera.autoFocus(null);
				}
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	/**
	 * Synchronized on the manager, so decodes and last-image updates run one at a time.
	 */
	private synchronized void decode(byte[] baImageData, int imageWidth, int imageHeight)
		{
		try
			{
			// The frame is saved before decoding, so getLastImage returns it whether or not a
			// barcode is found.
			setLastImage(baImageData, imageWidth, imageHeight);
			HSMDecodeResult[] decodeResults = decodeMgr.decode(baImageData, imageWidth, imageHeight);
			if (decodeResults.length > 0)
				{
				// Passing true resets the failed-frame count so that focus is not disturbed after
				// a good read.
				PluginManager.onDecode(decodeResults);
				focusIfRequired(true);
				}
			else
				{
				PluginManager.onDecodeFailed();
				focusIfRequired(false);
				}

			}
		catch (Exception ex)
			{
				HSMLog.e(ex);
			}
		}


	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
		{
		// Runs for each frame the camera writes into previewBuffer.
		public void onPreviewFrame(byte[] data, Camera _camera)
			{
			try
				{
				if (isCameraOpen == true && data != null)
					{
					// The dimensions come from the current parameters, so they follow the preview
					// size chosen in setDefaultSettings.
					Camera.Size size = _camera.getParameters().getPreviewSize();
					int imageWidth = size.width;
					int imageHeight = size.height;
					int minSize = imageWidth * imageHeight;
					// Example: at 1280x720 minSize is 921600, so a frame of that many bytes or
					// fewer is reported in a toast and not decoded.
					if (data.length <= minSize)
						{
						String error = "Preview Size Is Not Valid!\r\nThe set preview size is " + imageWidth + "x" + imageHeight + "\r\nThe image returned is " + data.length + "bytes but should be at least " + minSize;
						Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
						return;
						}
					// Copies only the first width*height bytes, which hold the luminance plane
					// under the NV21 format chosen in setDefaultSettings. The copy also keeps the
					// stored last image from being overwritten when previewBuffer is handed back
					// to the camera.
					byte[] ba = new byte[minSize];
					System.arraycopy(data, 0, ba, 0, minSize);
					decode(ba, imageWidth, imageHeight);
					// Plugins receive the whole buffer, chroma included, after the copy has been
					// decoded.
					PluginManager.onImage(data, imageWidth,imageHeight);
					}
				if (isCameraOpen)
					{
					// With setPreviewCallbackWithBuffer the camera delivers frames only while a
					// buffer is queued, so queuing it again keeps the stream running until the
					// camera is closed.
					_camera.addCallbackBuffer(previewBuffer);
					}
				}
			catch (Exception e)
				{
				HSMLog.e(e);
				}
			}
		};

	Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
		{
		/**
		 * Callback for camera errors.
		 *
		 * @param error
		 * The error code.
		 * @param cam
		 * The {@link android.hardware.Camera} instance.
		 */
		@Override
		public void onError(int error, Camera cam)
			{
			// Error codes other than the two below are only logged.
			HSMLog.e("ERROR: " + error);
			// Try to recover
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) // server died
				{
				// Reopening clears isPreviewing, so preview stays stopped until startPreview is
				// called again.
				reopenCamera();
				}
			else if (error == Camera.CAMERA_ERROR_EVICTED) // camera was evicted
				{
				// After this, isCameraOpen is false and frames are ignored until openCamera runs
				// again.
				closeCamera();
				}
			}
		};

	/**
	 * Does nothing if the camera is already open, and any failure is logged, leaving isCameraOpen
	 * false.
	 */
	public void openCamera()
		{
		HSMLog.trace();
		try
			{
			if (!isCameraOpen)
				{
				boolean isFFCamAvailable = false;
				exploreCameraOptions(); // for cameras that have front and back camera - detects which ones are present
				if (frontFacingCameraIndex >= 0 && rearFacingCameraIndex == -1) // only front facing camera is available
					{
					useFrontFacingCamera = true;
					}
				else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex >= 0) // only rear facing camera is available
					{
					useFrontFacingCamera = false;
					}
				else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex == -1) // neither front nor rear facing camera are reported by the os
					{
					return;
					}
				// When both facings exist, the value left by switchToFrontFacingCamera decides
				// which one is tried.
				if (useFrontFacingCamera)
					{
					isFFCamAvailable = openFrontFacingCameraIfAvailable();
					}
				// Also reached when the front camera could not be opened, which falls back to the
				// default camera.
				if (!isFFCamAvailable)
					{
					// retry opening the default camera up to 10 times, one second apart
					int openFailCount = 0;
					do
						{
							try
								{
								// Camera.open() without an index opens the first rear-facing
								// camera and returns null if there is none, which the null check
								// below catches.
								camera = Camera.open();
								break;
								}
							catch (Exception ex)
								{
								openFailCount++;
								HSMLog.d("HSMLog", "Camera Open Fails = " + openFailCount);
								// Blocks the calling thread, so ten failed attempts take about ten
								// seconds.
								Thread.sleep(1000);
								}
						}
					while (openFailCount < 10);
					if (camera == null)
						{
						return;
						}
					// The default camera is recorded as index 0, which getDisplayOrientation later
					// reads.
					openCameraIndex = 0;
					}
				isCameraOpen = true;
				// Lets errorCallback reopen or close the camera when the camera service fails.
				camera.setErrorCallback(errorCallback);
				// Because closeCamera clears the flag, defaults are reapplied after every reopen.
				if (!isCameraDefaulted)
					{
					setDefaultSettings();
					isCameraDefaulted = true;
					}
				}
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	/**
	 * Acts only when a camera object exists. Clearing isCameraDefaulted and isAutoFocusSupported
	 * makes the next openCamera run setDefaultSettings again.
	 */
	public void closeCamera()
		{
		HSMLog.trace();
		try
			{
			if (camera != null)
				{
				camera.release();
				isCameraOpen = false;
				isPreviewing = false;
				isCameraDefaulted = false;
				isAutoFocusSupported = false;
				camera = null;
				}
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	/**
	 * Leaves preview stopped, so startPreview has to be called again to resume frames.
	 */
	public void reopenCamera()
		{
		HSMLog.trace();
		closeCamera();
		openCamera();
		}


	/**
	 * Needs an open camera. The isPreviewing guard stops repeated calls from starting preview
	 * twice, and the buffer and callback are set before preview starts so the first frame has
	 * somewhere to go.
	 */
	public void startPreview()
		{
		if (!isPreviewing)
			{
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.startPreview();
			isPreviewing = true;
			}
		}

	public void stopPreview()
		{
		// The flag is cleared before the call, so a later startPreview restarts preview even if
		// stopPreview throws.
		isPreviewing = false;
		camera.stopPreview();
		}

	public void switchToFrontFacingCamera(Boolean bIsFront)
		{
		HSMLog.trace();
		// Reopens only when the requested facing differs from the current one. openCamera then
		// follows the new value when both facings exist and overrides it when only one does.
		if (bIsFront == true && useFrontFacingCamera == false)
			{
			useFrontFacingCamera = true;
			reopenCamera();
			}
		else if (bIsFront == false && useFrontFacingCamera == true)
			{
			useFrontFacingCamera = false;
			reopenCamera();
			}
		}

	public Boolean usingFrontCamera()
		{
		return useFrontFacingCamera;
		}

	/**
	 * Picks a supported preview size close to the screen's shape and as large as the limits allow.
	 * Example for a 1920x1080 screen, aspect 1.78 with tolerance 0.4: 1920x1080 scores negative
	 * and is rejected, and 640x480 is off by 0.44 and is rejected. 1280x720 scores 78400, so it
	 * passes and wins. Every accepted score is at least min_headroom, so the smallest score means
	 * the largest accepted size, and the first supported size is returned if none qualifies.
	 */
	public Camera.Size getOptimalPreviewSize()
		{
		HSMLog.trace();
		Camera.Parameters cameraParameters = camera.getParameters();
		List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
		Camera.Size optBestSize = sizes.get(0);
		try
			{
			WindowManager wmdisp = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wmdisp.getDefaultDisplay();
			// Orders the long side first so the screen ratio is at least 1 in either orientation.
			final Point point =
					new Point(Math.max(display.getWidth(), display.getHeight()),
							Math.min(display.getWidth(), display.getHeight()));
			float screenAspectRatio = (float) point.x / point.y;
			final int res_threshold = 1000000;
			final float aspect_threshold = 0.4f;
			final int min_headroom = 78400; // keeps preview sizes at or below 921,600 pixels
			int min_diff = Integer.MAX_VALUE;
			for (Camera.Size simpleSize : sizes)
				{
				// Calculate the aspect ratio of the preview image
				float imgAspectRatio = (float) simpleSize.width / simpleSize.height;

				// Calculate the "score" (difference away from 1000000) of enough pixels for the preview image
				int imgGreaterScore = res_threshold - simpleSize.width * simpleSize.height;

				// Only take images where the difference between the aspect ratio of the
				// image and the aspect ratio of the screen is below aspectThreshold
				// and where there are at most 921,600 pixels.
				if (Math.abs(screenAspectRatio - imgAspectRatio) <= aspect_threshold &&
						(imgGreaterScore >= min_headroom) &&
						simpleSize.width * simpleSize.height <= 2073600 &&  // Filter out overly large images
						simpleSize.width * simpleSize.height >= 307200)    // Filter out overly small images because they're really not useful
					{// If it's better than our current best
					if (Math.abs(imgGreaterScore) < min_diff)
						{
						// Replace our current best with it
						optBestSize = simpleSize;
						min_diff = Math.abs(imgGreaterScore);
						}
					}
				}

			}
		catch (Exception e)
			{
				HSMLog.e(e);
			}
		return optBestSize;
		}



	public boolean isFlashEnabled()
		{
		HSMLog.trace();
		return isFlashEnabled;
		}

	/**
	 * Prefers torch over flash-on. If the camera lists no flash modes at all, the flash mode and
	 * isFlashEnabled are left unchanged.
	 */
	public void enableFlash(boolean enable)
		{
		HSMLog.trace();
		try
			{
			Camera.Parameters parameters = camera.getParameters();
			if (enable)
				{
				List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null)
					{
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
						{
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						isFlashEnabled = true;
						}
					else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
						{
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						isFlashEnabled = true;
						}
					else
						{
						isFlashEnabled = false;
						}
					}
				}
			else
				{
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				isFlashEnabled = false;
				}
			camera.setParameters(parameters);
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}


	/**
	 * Passes the mode straight through, so an unsupported value makes setParameters throw, which
	 * is printed and leaves the old mode.
	 */
	public void setAutofocus(String focusMode)
		{
		try
			{
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(focusMode);
			camera.setParameters(parameters);
			}
		catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

	public int getLastImageWidth()
		{
		return lastImageWidth;
		}

	public int getLastImageHeight()
		{
		return lastImageHeight;
		}

	/**
	 * Returns the stored array itself, the width*height bytes copied in onPreviewFrame.
	 */
	public byte[] getLastImage()
		{
		return baLastImage;
		}


	public void setLastImage(byte[] baLastImage, int imageWidth, int imageHeight) {
		this.baLastImage = baLastImage;
		this. lastImageWidth = imageWidth;
		this.lastImageHeight = imageHeight;
	}

	/**
	 * Example: a rear camera mounted at 90 degrees with the display at ROTATION_90 gets
	 * (90-90+360)%360 = 0.
	 */
	public void adjustCameraDisplayOrientation(int cameraRotation)
		{
		HSMLog.trace();
		int degree = 0;
		switch (cameraRotation)
			{
			case Surface.ROTATION_0:
				degree = 0;
				break;
			case Surface.ROTATION_90:
				degree = 90;
				break;
			case Surface.ROTATION_180:
				degree = 180;
				break;
			case Surface.ROTATION_270:
				degree = 270;
				break;
			default:
				degree = 0;
			}
		int result = 0;
		try
			{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
				result = getDisplayOrientation(openCameraIndex, degree);
				}
			else
				{
				result = (90 - degree + 360) % 360; // very naive..
				}

			camera.setDisplayOrientation(result);
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}

	/**
	 * Cancels any focus pass, then sets a fixed or continuous mode and sets the saved mode back.
	 * If none of the three modes is offered, the saved parameters are simply applied twice.
	 */
	public void killAutofocus()
		{
		try
			{
			camera.cancelAutoFocus(); // kill pending actions
			Camera.Parameters parameters = camera.getParameters();
			String focusMode = parameters.getFocusMode();

			// find a temp focus mode which we can set to
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
				{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				}
			else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			camera.setParameters(parameters);
			parameters.setFocusMode(focusMode);
			camera.setParameters(parameters);
			}
		catch (Exception e)
			{
				HSMLog.e(e);
			}
		}


	/**
	 * Gathers every default in one Parameters object that the single setParameters at the end
	 * commits, so if that call throws, none of them apply.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setDefaultSettings()
		{
		HSMLog.trace();
		try
			{
			Camera.Parameters parameters = camera.getParameters();
			// The Camera API gives frame-rate ranges in thousandths, so 30000 means a fixed 30
			// fps.
			if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
				{
				HSMLog.d("Google Glass Detected!");
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				Camera.Size size = sizes.get(0);
				parameters.setPreviewSize(size.width, size.height);
				parameters.setPreviewFpsRange(30000, 30000);
				}
			else
				{
				Camera.Size previewSize = getOptimalPreviewSize();
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				setHighestFrameRate(parameters);
				// Vendor keys that many devices lack. ISO 800 is chosen when it is listed as "800"
				// or as "ISO800" in any letter case.
				String isoValues = parameters.get("iso-values");
				if (isoValues != null)
					{
					String[] isoLevels = isoValues.split(",");
					if (isoLevels != null && isoLevels.length > 0)
						{
						for (String iso : isoLevels)
							{
							if (iso.equals("800") || iso.toUpperCase().equals("ISO800"))
								{
								parameters.set("iso", iso);
								break;
								}
							}
						}
					}
				}
			setFocusArea(parameters);
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null)
				{
				// Macro is preferred over auto, and either one marks autofocus as supported so
				// focusIfRequired can start it.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
					{
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					isAutoFocusSupported = true;
					}
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					{
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					isAutoFocusSupported = true;
					}
				}
			List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
			if (previewFormats != null && previewFormats.contains(ImageFormat.NV21))
				{
				// NV21 keeps luminance in the first width*height bytes, which is the part
				// onPreviewFrame copies.
				parameters.setPreviewFormat(ImageFormat.NV21);
				}
			if (parameters.isZoomSupported())
				{
				parameters.setZoom(0);
				}
			List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
			if (pictureSizes != null && pictureSizes.size() > 0)
				{
				// Uses the first listed picture size.
				Camera.Size pictureResolution = parameters.getSupportedPictureSizes().get(0);
				parameters.setPictureSize(pictureResolution.width, pictureResolution.height);
				}
			parameters.setJpegQuality(100);
			camera.setParameters(parameters);
			}
		catch (Exception ex)
			{
				HSMLog.e(ex);
			}
		}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setHighestFrameRate(Camera.Parameters parameters)
		{
		try
			{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return;
			List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
			if (supportedPreviewFpsRanges != null)
				{
				// Takes the last range, relying on the Camera API listing ranges in ascending
				// order. An empty list makes get(-1) throw, which is logged and leaves the frame
				// rate as it was.
				int[] range = supportedPreviewFpsRanges.get(supportedPreviewFpsRanges.size() - 1);
				parameters.setPreviewFpsRange(range[0], range[1]);
				}
			}
		catch (Exception e)
			{
				HSMLog.e(e);
			}
		}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFocusArea(Camera.Parameters parameters)
		{
		try
			{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
				return;
				}
			if (parameters.getMaxNumFocusAreas() > 0)
				{
				List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				// Focus-area coordinates run from -1000 to 1000 across the frame, so this
				// rectangle is the central third on each axis, at the top weight of 1000.
				Rect rect = new Rect(-333, -333, 333, 333);
				focusAreas.add(new Camera.Area(rect, 1000));
				parameters.setFocusAreas(focusAreas);
				}
			}
		catch (Exception e)
			{
				HSMLog.e(e);
			}
		}

	/**
	 * Front example: a camera mounted at 270 with rotation 0 gives (270+0)%360 = 270, mirrored to
	 * 90. Returns -1 on older API levels or on error.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getDisplayOrientation(int cameraId, int rotation)
		{
		try
			{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				{
				return -1;
				}
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			int degrees = rotation;
			int result;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
				}
			else
				{ // back-facing
				result = (info.orientation - degrees + 360) % 360;
				}
			return result;
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		return -1;

		}

	/**
	 * Opens the first front-facing camera found. If opening fails, the error is logged and false
	 * is returned, so openCamera falls back to the default camera.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Boolean openFrontFacingCameraIfAvailable()
		{
		try
			{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				{
				return false;
				}
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++)
				{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
					camera = Camera.open(i); // opening this camera
					openCameraIndex = i;
					return true;
					}
				}
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		return false;
		}

	/**
	 * Records the last index found for each facing. The indexes are not reset first, so values
	 * from an earlier scan stay if a later scan finds fewer cameras.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void exploreCameraOptions()
		{
		try
			{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				{
				return;
				}
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++)
				{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
					frontFacingCameraIndex = i;
					}
				else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
					rearFacingCameraIndex = i;
					}
				}
			}
		catch (Exception e)
			{
			HSMLog.e(e);
			}
		}
	}
