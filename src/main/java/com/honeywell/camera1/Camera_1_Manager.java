package com.honeywell.camera1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.honeywell.barcode.CapturedImage;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*****
 * This is a singleton class that manages all the Camera settings and configuration, using the older camera API
 * with additional checks to determine device capabilities.
 ******/

public class Camera_1_Manager
{
	// The singleton instance
	private static Camera_1_Manager instance = null;
	// Contextual information
	private Context appContext;
	// The actual Android Camera object
	private Camera camera;
	// Preview buffer
	public byte[] previewBuffer = new byte[3110400];
	// Camera flags and feature set
	private Boolean useFrontFacingCamera = false;
	private Boolean isCameraOpen = false;
	private Boolean isFlashEnabled = false;
	/**
	 * -1 means no camera has been opened or found for that role.
	 */
	private int openCameraIndex = -1;
	private int rearFacingCameraIndex = -1;
	private int frontFacingCameraIndex = -1;
	private Size currentPreviewSize = null;
	private PictureCallback fullPictureCallback = null;
	public boolean keepCameraInitialized = true;
	public boolean isAutoFocusSupported = false;
	public boolean isFocusModeContinuous = false;
	/**
	 * Set after the first default pass; later opens reapply the saved set for the chosen side
	 * instead.
	 */
	private boolean isCameraDefaulted = false;
	private CapturedImage lastImage = new CapturedImage();
	private CapturedImage lastDecodedImage = new CapturedImage();
	// Decoder attempts per autofocus cycle
	private static int DECODES_PER_AF = 8;
	// Saved camera parameter sets
	private Parameters savedRearCameraSettings;
	private Parameters savedFrontCameraSettings;

	/*******
	 * Constructor: Can only open 1 camera at a time. Constructor is private. Use singleton accessor methods instead
	 *******/
	private Camera_1_Manager(Context appContext)
	{
		HSMLog.trace();
		this.appContext = appContext;
		openCamera();
	}

	/*******
	 * Camera Manager Singleton Accessor methods
	 *******/
	public static Camera_1_Manager getInstance(Context appContext)
	{
		// Not synchronized. Only the first call's context is kept, and creating the instance opens
		// the camera.
		if(instance == null)
		{
			instance = new Camera_1_Manager(appContext);
		}
		return instance;
	}

	/**
	 * closeCamera saves parameters into the instance being dropped, so saved settings do not carry
	 * over to the next instance.
	 */
	public static void destroyInstance()
	{
		HSMLog.trace();
		if(instance!=null)
		{
			// Close the camera if open
			instance.closeCamera();
			// Destroy the singleton instance
			instance = null;
		}
	}

	/*******
	 * Public accessors to this singleton class
	 *******/
	public Boolean isCameraOpen()
	{
		return isCameraOpen;
	}

	public int getOpenCamera_1_Index()
	{
		return openCameraIndex;
	}

	public Camera getCamera_1_Manager()
	{
		return camera;
	}

	/**
	 * Negative counts are ignored; zero is accepted. The field is static, so it outlives
	 * destroyInstance.
	 */
	public void setDecoderAttemptsPerAFCycle(int count)
	{
		if(count>=0)
			DECODES_PER_AF = count;
	}

	public int getDecoderAttemptsPerAFCycle()
	{
		return DECODES_PER_AF;
	}

	/*******
	 * This attempts to open a previously released camera
	 *******/
	public void openCamera()
	{
		HSMLog.trace();
		if(isCameraOpen)
			return;
		try
		{
			exploreCameraOptions();
			// If only one side is found, that side is forced. If both are found, the current
			// preference is kept. If none are found, nothing opens; this is always the case below
			// Gingerbread.
			if(frontFacingCameraIndex>=0 && rearFacingCameraIndex==-1)
			{
				useFrontFacingCamera = true;
			}
			else if(frontFacingCameraIndex==-1 && rearFacingCameraIndex>=0)
			{
				useFrontFacingCamera = false;
			}
			else if(frontFacingCameraIndex==-1 && rearFacingCameraIndex==-1)
			{
				return;
			}
			Boolean frontCameraOpened = false;
			if(useFrontFacingCamera)
			{
				frontCameraOpened = openFrontFacingCameraIfAvailable();
			}
			// Camera.open() takes the first rear-facing camera. Up to 10 tries, one second apart,
			// can block the caller for about 10 s.
			if(!frontCameraOpened)
			{
				// Retry opening the default camera up to 10 times, one second apart
				int attemptCount = 0;
				while(attemptCount < 10)
				{
					try
					{
						HSMLog.d("Opening camera");
						camera = Camera.open();
						break;
					}
					catch(Exception e)
					{
						HSMLog.d("HSMLog", "Camera Open Fails = " + (attemptCount + 1));
						// An interrupt here escapes to the outer catch and leaves the camera
						// unopened.
						Thread.sleep(1000);
						attemptCount++;
					}
				}
				if(attemptCount >= 10)
				{
					camera = null;
					return;
				}
				openCameraIndex = 0;  // Default index for the camera opened by Camera.open()
			}
			isCameraOpen = true;
			// Defaults run on the first open or when the chosen side has no saved set; otherwise
			// that side's saved set is reapplied.
			if(!isCameraDefaulted || (useFrontFacingCamera ? savedFrontCameraSettings : savedRearCameraSettings) == null)
			{
				// Set the Defaults
				setDefaultSettings();
				isCameraDefaulted = true;
			}
			else
			{
				applySavedCameraParameters();
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*******
	 * Release the camera for use by other applications
	 * Release happens regardless of the keepCameraInitialized flag
	 *******/
	public void closeCamera()
	{
		HSMLog.trace();
		try
		{
			// Save the current camera parameters before releasing the camera
			saveCameraParameters();
			// Parameters must be read before release, because the Camera object is unusable
			// afterwards. The field itself is not nulled.
			if(camera != null)
			{
				camera.release();
				isCameraOpen = false;
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*******
	 * Close the camera and open it again
	 *******/
	public void reopenCamera()
	{
		HSMLog.trace();
		closeCamera();
		openCamera();
	}

	/*******
	 * Returns the current camera preview size
	 *******/
	public Size getCurrentPreviewSize()
	{
		HSMLog.trace();

		// Falls back to the size chosen by setDefaultSettings, or null if defaults never ran.
		if(camera != null && isCameraOpen)
		{
			return camera.getParameters().getPreviewSize();
		}

		if(currentPreviewSize != null)
			return currentPreviewSize;

		return null;
	}

	/*******
	 * This attempts to switch from the currently active camera to the front facing camera, if available
	 *******/
	public void switchToFrontFacingCamera(Boolean useFrontCamera)
	{
		HSMLog.trace();
		// closeCamera saves parameters under the old side before the flag flips, so each side
		// keeps its own set. A request for a side with no camera is overridden inside openCamera.
		if(useFrontCamera && !useFrontFacingCamera)
		{
			//User wants change from default to front camera
			//Change has to get effected
			closeCamera();
			useFrontFacingCamera = true;
			openCamera();
		}
		else if(!useFrontCamera && useFrontFacingCamera)
		{
			//User wants change from front camera to default
			//Change has to get effected
			closeCamera();
			useFrontFacingCamera = false;
			openCamera();
		}
	}

	public Boolean usingFrontCamera()
	{
		return useFrontFacingCamera;
	}

	/*******
	 * Get the optimal camera preview size that matches the current screen aspect ratio while keeping the resolution
	 * below 2 megapixels.
	 *******/
	public Size getOptimalPreviewSize()
	{
		HSMLog.trace();
		// This is outside the try, so it throws if the camera is not open.
		List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		// Returned unchanged if no size qualifies or the window service is missing.
		Size optimalSize = sizes.get(0);
		try
		{
			double minDelta = Integer.MAX_VALUE;
			float targetRatio;
			float minAspectError = 0.4f;
			float currentRatio;
			float ratioError;
			int maxResolution = 2073600;
			int targetResolution;
			int totalPixels;
			int minExtraPixels = 78400;
			int minResolution = 307200;
			WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
			if(wm != null)
			{
				Display display = wm.getDefaultDisplay();
				// The long side goes first, so the target ratio is at least 1 in either
				// orientation; 1920x1080 gives 1.78.
				Point screenSize = new Point(Math.max(display.getWidth(), display.getHeight()),
						Math.min(display.getWidth(), display.getHeight()));
				targetRatio = (float) screenSize.x / (float) screenSize.y;
				for(Size size : sizes)
				{
					currentRatio = (float) size.width / (float) size.height;
					totalPixels = size.width * size.height;
					targetResolution = 1000000 - totalPixels;
					ratioError = Math.abs(targetRatio - currentRatio);
					// A size qualifies when its ratio is within 0.4 of the screen ratio and it has
					// 307200 (640x480) to 921600 pixels. The one closest to 1,000,000 pixels, i.e.
					// the largest qualifying size, wins. Example: 1280x720 = 921600 pixels leaves
					// exactly 78400 and passes, while 1280x960 = 1228800 fails. The effective cap
					// is therefore 921600 pixels, below maxResolution.
					if((ratioError <= minAspectError) && (targetResolution >= minExtraPixels)
							&& (totalPixels <= maxResolution) && (totalPixels >= minResolution)
							&& (Math.abs(targetResolution) < minDelta))
					{
						minDelta = Math.abs(targetResolution);
						optimalSize = size;
					}
				}
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
		return optimalSize;
	}

	/*******
	 * Check if the camera flash is turned on or not
	 *******/
	public boolean isFlashEnabled()
	{
		HSMLog.trace();
		return this.isFlashEnabled;
	}

	/*******
	 * Enable / disable the flash
	 *******/
	public void enableFlash(boolean enable)
	{
		HSMLog.trace();
		try
		{
			Parameters params = camera.getParameters();
			// Torch is preferred over on. If neither is supported, the parameters are reapplied
			// unchanged. If the list is null, the flag keeps its old value.
			if(enable)
			{
				List<String> flashModes = params.getSupportedFlashModes();
				if(flashModes != null)
				{
					if(flashModes.contains(Parameters.FLASH_MODE_TORCH))
					{
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);
						isFlashEnabled = true;
					}
					else if(flashModes.contains(Parameters.FLASH_MODE_ON))
					{
						params.setFlashMode(Parameters.FLASH_MODE_ON);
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
				// This will set it to FLASH_MODE_OFF
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				isFlashEnabled = false;
			}
			camera.setParameters(params);
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	public void setAutofocus(String focusMode)
	{
		try
		{
			Camera.Parameters params = camera.getParameters();

			HSMLog.d("Changing focus from: " + params.getFocusMode() + " to " + focusMode);
			params.setFocusMode(focusMode);
			camera.setParameters(params);

			// Matches modes such as continuous-picture and continuous-video. If setParameters
			// throws, the flag is left as it was.
			if(focusMode.toLowerCase().contains("continuous"))
				isFocusModeContinuous = true;
			else
				isFocusModeContinuous = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/******
	 * Access the last image buffer
	 ******/
	public CapturedImage getLastImage()
	{
		return lastImage;
	}

	public CapturedImage getLastDecodedImage()
	{
		return lastDecodedImage;
	}

	/*****
	 * Set the last image properties in a batch
	 *****/
	public void setLastImage(byte[] newBuffer, int newWidth, int newHeight, int newDelta)
	{
		// The buffer is stored, not copied. The same CapturedImage returned by getLastImage is
		// updated in place.
		lastImage.rawData = newBuffer;
		lastImage.width = newWidth;
		lastImage.height = newHeight;
		lastImage.lineDelta = newDelta;
	}

	/*****
	 * Set the last DECODED image properties in a batch
	 *****/
	public void setLastDecodedImage(byte[] newBuffer, int newWidth, int newHeight, int newDelta)
	{
		// As in setLastImage, the buffer is stored by reference and the shared object is updated
		// in place.
		lastDecodedImage.rawData = newBuffer;
		lastDecodedImage.width = newWidth;
		lastDecodedImage.height = newHeight;
		lastDecodedImage.lineDelta = newDelta;
	}

	/*****
	 * Update the camera display orientation
	 *****/
	public void adjustCameraDisplayOrientation(int rotationValue)
	{
		HSMLog.trace();
		int deviceOrientationInDegree = 0;
		// Values 0 to 3 map to 0, 90, 180 and 270 degrees; any other value is treated as 0.
		switch(rotationValue)
		{
		case 0:
			deviceOrientationInDegree = 0;
			break;

		case 1:
			deviceOrientationInDegree = 90;
			break;

		case 2:
			deviceOrientationInDegree = 180;
			break;

		case 3:
			deviceOrientationInDegree = 270;
			break;
		}
		try
		{
			int cameraRotation;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				cameraRotation = getDisplayOrientation(openCameraIndex, deviceOrientationInDegree);
			}
			else
			{
				// Same as the back-facing formula with a 90 degree sensor: rotation 90 gives 0,
				// and rotation 0 gives 90.
				cameraRotation = (90 - deviceOrientationInDegree + 360) % 360;
			}
			camera.setDisplayOrientation(cameraRotation);
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*****
	 * Set the callback for full size picture captures
	 *****/
	public void setFullFrameCallback(PictureCallback callback)
	{
		HSMLog.trace();
		fullPictureCallback = callback;
	}

	/*****
	 * Take a full frame picture
	 *****/
	public void takeFullSizePicture()
	{
		HSMLog.trace();
		try
		{
			camera.takePicture(null, null, fullPictureCallback);
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/**
	 * Turn off auto-focus and move the cam immediately to the hyperFocal distance
	 **/
	public void killAutofocus()
	{
		try
		{
			// Stops any pending autofocus before the mode change.
			camera.cancelAutoFocus();
			Parameters params = camera.getParameters();
			String curFocusMode = params.getFocusMode();

			// Save current mode and switch to the hyperfocal mode
			List<String> availablefocusModes = params.getSupportedFocusModes();
			if(availablefocusModes.contains(Parameters.FOCUS_MODE_INFINITY))
			{
				params.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
			}
			else if(availablefocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else if(availablefocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			// Applying the intermediate mode is what moves the focus; the previous mode is then
			// restored. If no listed mode is supported, both calls reapply the current mode.
			camera.setParameters(params);
			params.setFocusMode(curFocusMode);
			camera.setParameters(params);
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/******
	 * Save the camera parameter sets so it can be restored if the camera is released
	 ******/
	private void saveCameraParameters()
	{
		try
		{
			if(camera != null)
			{
				if(useFrontFacingCamera)
				{
					savedFrontCameraSettings = camera.getParameters();
				}
				else
				{
					savedRearCameraSettings = camera.getParameters();
				}
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/******
	 * Restore the camera parameters for the saved parameter set
	 ******/
	private void applySavedCameraParameters()
	{
		try
		{
			if(useFrontFacingCamera)
			{
				if(savedFrontCameraSettings != null)
					camera.setParameters(savedFrontCameraSettings);
			}
			else
			{
				if(savedRearCameraSettings != null)
					camera.setParameters(savedRearCameraSettings);
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*******
	 * Restore the camera parameters to known good values
	 *******/
	private void setDefaultSettings()
	{
		HSMLog.trace();
		try
		{
			Parameters params = camera.getParameters();
			// Check to see if this is a Google glass camera
			if(Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
			{
				HSMLog.d("Google Glass Detected!");
				// Glass uses the first listed preview size and a fixed 30 fps range (values are
				// fps x 1000).
				Size previewSize = params.getSupportedPreviewSizes().get(0);
				params.setPreviewSize(previewSize.width, previewSize.height);
				currentPreviewSize = previewSize;
				params.setPreviewFpsRange(30000, 30000);
			}
			else
			{
				Size optimalSize = getOptimalPreviewSize();
				params.setPreviewSize(optimalSize.width, optimalSize.height);
				HSMLog.d("Preview: " + String.valueOf(optimalSize.width) + "x" + String.valueOf(optimalSize.height));
				currentPreviewSize = optimalSize;
				setHighestFrameRate(params);
				// Set up 800 ISO, if available
				String iso_values = params.get("iso-values");
				if(iso_values != null)
				{
					String iso[] = iso_values.split(",");
					if(iso != null && iso.length > 0)
					{
						for(String iso_val : iso)
						{
							if(iso_val.equals("800") || iso_val.toUpperCase().equals("ISO800"))
							{
								params.set("iso", iso_val);
								break;
							}
						}
					}
				}
			}
			// Check on supported autofocus modes
			setFocusArea(params);
			List<String> foci = params.getSupportedFocusModes();
			if(foci != null)
			{
				// Macro is preferred over auto. isAutoFocusSupported is never reset to false here.
				if(foci.contains(Parameters.FOCUS_MODE_MACRO))
				{
					params.setFocusMode(Parameters.FOCUS_MODE_MACRO);
					isAutoFocusSupported = true;
				}
				else if(foci.contains(Parameters.FOCUS_MODE_AUTO))
				{
					params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
					isAutoFocusSupported = true;
				}
			}
			List<Integer> formats = params.getSupportedPreviewFormats();
			if(formats != null)
			{
				// Supported preview format
				if(formats.contains(ImageFormat.NV21))
				{
					params.setPreviewFormat(ImageFormat.NV21);
				}
			}
			// Force the zoom factor to zero
			if(params.isZoomSupported())
			{
				params.setZoom(0);
			}
			// Set up the default picture size
			List<Size> picSizes = params.getSupportedPictureSizes();
			if(picSizes != null && picSizes.size() > 0)
			{
				Size defaultPictureSize = params.getSupportedPictureSizes().get(0);
				params.setPictureSize(defaultPictureSize.width, defaultPictureSize.height);
				HSMLog.d("Picture: " + String.valueOf(defaultPictureSize.width) + "x"
						+ String.valueOf(defaultPictureSize.height));
			}
			params.setJpegQuality(100);
			// Update the saved settings flags so they can be restored later
			if(useFrontFacingCamera)
				savedFrontCameraSettings = params;
			else
				savedRearCameraSettings = params;
			camera.setParameters(params);
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/* **************************************
	 * All Private Methods and Utility methods
	 * **************************************/
	/******
	 * Set the highest frame rate by using the last supported preview FPS range.
	 ******/
	private void setHighestFrameRate(Parameters camParams)
	{
		try
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return;

			List<int[]> fps = camParams.getSupportedPreviewFpsRange();
			if(fps != null)
			{
				// Relies on the last range being the highest. An empty list gives index -1; the
				// exception is caught and the frame rate is left unchanged.
				int lastIndex = fps.size() - 1;
				int[] fpsRange = fps.get(lastIndex);
				camParams.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*****
	 * Configure a centered AutoFocus Area
	 *****/
	@SuppressLint({"InlinedApi", "NewApi"})
	private void setFocusArea(Parameters params)
	{
		try
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return;

			if(params.getMaxNumFocusAreas() > 0)
			{
				List<Area> focusArea = new ArrayList<Area>();
				// Focus coordinates run from -1000 to 1000, so ±333 covers the central third in
				// each direction; 1000 is the top weight.
				focusArea.add(new Area(new Rect(-333, -333, 333, 333), 1000));
				params.setFocusAreas(focusArea);
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	/*****
	 * Compute the camera display orientation for the given camera and device rotation
	 *****/
	@SuppressLint("NewApi")
	private int getDisplayOrientation(int cameraIndex, int degrees)
	{
		try
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				// -1 is also returned on failure, and that value is passed straight to
				// setDisplayOrientation.
				return -1;
			}

			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraIndex, info);
			int result;
			if(info.facing == CameraInfo.CAMERA_FACING_FRONT)
			{
				// Example: with a sensor at 270, a device rotation of 90 gives 0, and a rotation
				// of 0 gives 270, mirrored to 90.
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			}
			else
			{ // back-facing
				// Example: with a sensor at 90, a device rotation of 0 gives 90, and a rotation of
				// 90 gives 0.
				result = (info.orientation - degrees + 360) % 360;
			}
			return result;
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
		return -1;
	}

	/*****
	 * Check if front camera exists and open it if it does exist
	 *****/
	private Boolean openFrontFacingCameraIfAvailable()
	{
		try
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				return false;
			}

			int numCams = Camera.getNumberOfCameras();
			for(int idx = 0; idx < numCams; idx++)
			{
				Camera.CameraInfo caminfo = new Camera.CameraInfo();
				Camera.getCameraInfo(idx, caminfo);
				// The first front-facing camera is used. If open throws, false is returned and
				// openCamera falls back to Camera.open().
				if(caminfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					camera = Camera.open(idx);
					openCameraIndex = idx;
					return true;
				}
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
		return false;
	}

	//Scan till both front and rear cameras are found if available.
	private void exploreCameraOptions()
	{
		try
		{
			if(Build.VERSION.SDK_INT <Build.VERSION_CODES.GINGERBREAD)
			{
				return;
			}
			int numCams = Camera.getNumberOfCameras();
			for(int idx = 0; idx < numCams; idx++)
			{
				Camera.CameraInfo camInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(idx, camInfo);
				// The last camera of each facing wins. Indices found by earlier scans are never
				// cleared.
				if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					frontFacingCameraIndex = idx;
				}
				else if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					rearFacingCameraIndex = idx;
				}
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}
}
