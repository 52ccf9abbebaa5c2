/*
 * Drives one Camera2 device that feeds a live preview into a TextureView and streams YUV frames to
 * barcode decoding, with an optional one-off JPEG capture. Callers get the shared instance through
 * getInstance. open stores the template and view, starts a background handler thread, and opens
 * the camera once the view's surface exists. The device callback then builds one repeating request
 * aimed at the preview surface and a YUV ImageReader. That reader's frames are copied and handed
 * to a thread pool, which decodes them and reports results to PluginManager. Closing releases the
 * session, device, readers and thread, and a pending camera switch or resolution change makes the
 * close callback reopen the camera on the main looper.
 */
package com.honeywell.camera2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.CapturedImage;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageListener;
import com.honeywell.digimarc.DigimarcDecodeManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *    Represents a Camera 2 Manager to control camera operations like open, close of a camera device.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera_2_Manager {

    /**
     * Shared by every instance: the largest YUV output size of the chosen camera, used as the
     * aspect-ratio reference, as the JPEG reader size and as the decode size in full-resolution
     * mode.
     */
    private static Size fullResolutionSize;
    /**
     * Preview buffer size chosen in setUpCameraOutputs; configureCaptureSession sizes the
     * SurfaceTexture to it and configureTransform scales the view by it.
     */
    private static Size previewSize;
    public static final String CAMERA_2_MANAGER_THREAD = "Camera_2_Manager";

    // Using YUV format.
    public static final int FORMAT = ImageFormat.YUV_420_888;
    /**
     * Singleton kept until destroyInstance clears it.
     */
    private static Camera_2_Manager instance;
    private Context appContext;
    /**
     * Template passed to createCaptureRequest; kept together with preview so onClosed can reopen
     * with the same settings.
     */
    private int templateType;
    private TextureView preview;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader decoderImageReader;
    /**
     * Requested zoom, kept even while no session exists so configureCaptureSession can apply it to
     * the next request.
     */
    private double zoomRatio = 1;
    /**
     * Id of the camera picked by setUpCameraOutputs; every characteristics lookup after opening
     * uses it.
     */
    private String currentCamera;
    /**
     * Holds the requested facing on input and is then overwritten by getCameraToUseAndSetOutputs
     * with the facing actually chosen.
     */
    public boolean isFrontCameraUsed = false;
    private Boolean isFlashEnabled = false;
    private Boolean isAFEnabled = true;
    private int sensorOrientation;
    private CameraCaptureSession cameraCaptureSession;
    /**
     * The same CapturedImage object is overwritten by every decode, so callers of getLastImage see
     * fields that later frames can change.
     */
    private CapturedImage lastImage = new CapturedImage();
    private CapturedImage lastDecodedImage = new CapturedImage();
    /**
     * When true the decoder reader uses fullResolutionSize instead of the size limited to
     * 5,000,000 pixels.
     */
    private boolean fullResolutionMode = false;
    /**
     * Runs decode tasks; built in the constructor with a SynchronousQueue, so a frame arriving
     * while all five threads are busy is rejected and dropped.
     */
    private ThreadPoolExecutor executor;

    private Set<String> frontCameras = new HashSet<>();
    private Set<String> backCameras = new HashSet<>();
    /**
     * Set by switchCamera, and changeResolutionRequested by setFullResolutionDecoding; onClosed
     * reopens the camera when either is set, and both are cleared once the new session configures
     * or fails.
     */
    private boolean switchCameraRequested = false;
    private boolean changeResolutionRequested = false;
    private boolean isCameraOpen = false;
    /**
     * One permit guarding camera opening and closing; the private open waits for it before
     * openCamera, and the device callbacks release it.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    private ImageReader hiResImageReader;
    public CaptureRequestBuilderListener captureRequestBuilderListener;
    private CaptureRequest.Builder hiResCaptureRequestBuilder;
    public ImageListener hiResImageListener;
    /**
     * Starts true; the first failed session configuration sets it false so the retry leaves out
     * the JPEG surface.
     */
    private boolean isHiResCaptureSupported = true;
    /**
     * Tracks whether the Digimarc thread was created, so startBackgroundThread creates it only
     * while this is false.
     */
    private boolean isDigimarcThreadRunning =false;
    /**
     * A {@link TextureView.SurfaceTextureListener} handles several lifecycle events on a
     * {@link TextureView}.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Opening is deferred to here when open found the view not yet available; the view's
            // size at this moment feeds the output size choice.
            open(width, height, isFrontCameraUsed);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Rescales the preview to the new view size without reopening the camera.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Tears down the camera when the surface goes away, since the preview target no longer
            // exists.
            if (cameraDevice != null) {
                closeCamera();
                cameraDevice = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * CameraDevice.StateCallback is called when CameraDevice changes its status.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice currentCameraDevice) {
            // Releases the permit taken in the private open before openCamera.
            cameraOpenCloseLock.release();
            isCameraOpen = true;
            cameraDevice = currentCameraDevice;
            // configureCaptureSession is called only from here, because building the session needs
            // the open device.
            configureCaptureSession(templateType, preview);
        }

        @Override
        public void onDisconnected(CameraDevice currentCameraDevice) {
            HSMLog.d("Camera device disconnected");
            // The permit is released here too, because a disconnect can arrive instead of
            // onOpened.
            cameraOpenCloseLock.release();
            currentCameraDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice currentCameraDevice, int error) {
            // Releases the permit so a later open does not time out waiting for it.
            cameraOpenCloseLock.release();
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    HSMLog.e("Camera device is in use already.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    HSMLog.e("Camera device has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    HSMLog.e("Camera device could not be opened due to a device policy.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    HSMLog.e("Camera service has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    HSMLog.e(
                            "Camera device could not be opened because" + " there are too many other open camera devices.");
                    break;
            }
            // With a session still present, the repeating request is stopped and resubmitted
            // before the device is closed.
            if (cameraCaptureSession != null) {
                restartPreview();
            }
            currentCameraDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onClosed(CameraDevice currentCameraDevice) {
            cameraOpenCloseLock.release();
            isCameraOpen = false;
            // Only a pending switch or resolution change reopens; an ordinary close leaves the
            // camera shut. The reopen is posted to the main looper because closeCamera stopped the
            // background thread, and open starts a new one.
            if (switchCameraRequested || changeResolutionRequested) {
                Handler mainHandler = new Handler(appContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        open(templateType, preview, isFrontCameraUsed);
                    }
                });
            }
            super.onClosed(currentCameraDevice);
        }
    };

    /**
     * Rejection handler for the decode pool: it only logs, so a rejected frame is discarded
     * without decoding.
     */
    static class RejectedTaskHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r,ThreadPoolExecutor e) {
            HSMLog.d("An image has been rejected because thread pool is full");
        }
    }
    /**
     * Runs on the background handler for each YUV frame from decoderImageReader.
     */
    private ImageReader.OnImageAvailableListener onDecoderImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage drops older queued frames, so only the newest buffered frame is
            // decoded; null means no frame is ready.
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }

            final int width = image.getWidth();
            final int height = image.getHeight();
            // Row stride of the Y plane, passed as the line delta so decoders step over row
            // padding; for a 1920-wide frame stored in 1984-byte rows it is 1984.
            final int linedelta = image.getPlanes()[0].getRowStride();
            // Chroma layout is read from the U plane only.
            int chromaPixelStride = image.getPlanes()[1].getPixelStride();
            int chromaRowStride = image.getPlanes()[1].getRowStride();

            // The planes are copied into arrays so the Image can be closed right after the task is
            // submitted.
            final byte[] ySamples = ImageUtils.getYPlaneFromYuvImage(image);
            final byte[] uSamples = ImageUtils.getUPlaneFromYuvImage(image);
            final byte[] vSamples = ImageUtils.getVPlaneFromYuvImage(image);
            // Digimarc is configured from this frame's geometry only while isConfigured reports
            // false.
            if(DigimarcDecodeManager.getInstance().useDigimarcDecodeEngine()) {
                if (!DigimarcDecodeManager.getInstance().isConfigured())
                {
                    DigimarcDecodeManager.getInstance().ConfigureDigimarc(width, height, linedelta, chromaRowStride, chromaPixelStride );
                }
            }
            executor.execute(new Runnable() {
                public void run() {
                    // The engine flag is read again when the task runs; the Digimarc path needs
                    // all three planes, and a null plane skips the frame.
                    if(DigimarcDecodeManager.getInstance().useDigimarcDecodeEngine())
                    {
                        if((ySamples != null) && (uSamples != null) && (vSamples != null))
                            decodeDigimarc(ySamples, uSamples, vSamples, width, height, linedelta);
                    }
                    else{
                        decode(ySamples, width, height, linedelta);
                    }
                }
            });
            // Closing returns the buffer to the reader, which holds at most two images and
            // delivers no new frames while both are held.
            image.close();

        }
    };
    /**
     * Receives the JPEG produced by hiResCaptureRequest.
     */
    private ImageReader.OnImageAvailableListener onHiResImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = hiResImageReader.acquireLatestImage();

            // For JPEG the compressed bytes sit in the single plane; the whole buffer capacity is
            // copied and decoded into a Bitmap.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] imageBytes = new byte[buffer.capacity()];
            buffer.get(imageBytes);
            // With no listener registered the image is just released.
            if(hiResImageListener != null) {
                hiResImageListener.onImageAvailable(BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, null));
            }
            image.close();
        }
    };

    /**
     * Private so instances come only from getInstance.
     */
    private Camera_2_Manager(Context context) {
        HSMLog.trace();
        appContext = context;
        cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);

        // Three core and five maximum threads with a direct-handoff queue: at most five frames are
        // decoded at once, and extra ones go to RejectedTaskHandler.
        executor = new ThreadPoolExecutor(3, 5, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        executor.setRejectedExecutionHandler(new RejectedTaskHandler());

        // Camera ids are sorted by facing once, at construction.
        getBackAndFrontCamerasIds();

    }

    /**
     * Creates an instance of Camera_2_Manager if an instance is not already created for the use.
     * @param context context
     * @return  an instance of Camera_2_Manager
     */
    public static Camera_2_Manager getInstance(Context context) {
        // Lazy creation without locking; the context of the first call is kept for the life of the
        // instance.
        if (instance == null) {
            instance = new Camera_2_Manager(context);
        }
        return instance;
    }

    /**
     * Closes the capture session, camera device, image readers and background thread if the camera is open.
     */
    public void closeCamera() {
        // Returns at once unless onOpened has marked the camera open, so it does nothing before
        // the first open completes.
        if (!isCameraOpen()) {
            return;
        }
        try {
            // Waits without a timeout for the permit; an interrupt becomes a RuntimeException.
            cameraOpenCloseLock.acquire();
            HSMLog.trace();
            // Order: session first, then device, both readers and finally the background thread.
            if (null != cameraCaptureSession) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
            if (null != cameraDevice) {
                // The field is not cleared here, so cameraDevice still refers to the closed device
                // until another open replaces it or the surface listener clears it.
                cameraDevice.close();
            }
            if (null != decoderImageReader) {
                decoderImageReader.close();
                decoderImageReader = null;
            }
            if (null != hiResImageReader) {
                hiResImageReader.close();
                hiResImageReader = null;
            }
            if (backgroundThread != null) {
                // Stops the handler thread and, when it is running, the Digimarc thread.
                stopBackgroundThread();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // Released even when a step throws.
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Records the frame most recently passed to a decoder, whether or not it decoded.
     */
    private void setLastImage(byte[] data, int width, int height, int lineDelta) {
        lastImage.rawData = data;
        lastImage.width = width;
        lastImage.height = height;
        lastImage.lineDelta = lineDelta;
    }

    /**
     * Records the frame that last produced at least one result.
     */
    private void setLastDecodedImage(byte[] data, int width, int height, int lineDelta) {
        lastDecodedImage.rawData = data;
        lastDecodedImage.width = width;
        lastDecodedImage.height = height;
        lastDecodedImage.lineDelta = lineDelta;
    }

    /**
     * <p/>
     * Initializes background thread and handler and check camera availability
     *
     * @param previewView TextureView
     */
    public void open(int template, TextureView previewView, boolean frontCameraUsed) {
        // Stored so onOpened and a later reopen from onClosed can use them.
        this.templateType = template;
        this.preview = previewView;
        // A new HandlerThread is started on each call; the device callbacks and both image readers
        // run on its handler.
        startBackgroundThread();

        // When the SurfaceTexture already exists the camera opens now; otherwise
        // mSurfaceTextureListener opens it from onSurfaceTextureAvailable.
        if (previewView.isAvailable()) {
            open(previewView.getWidth(), previewView.getHeight(), frontCameraUsed);
        } else {
            previewView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    /**
     * Set true by onOpened and false by onClosed, nothing else.
     */
    public Boolean isCameraOpen() {
        return this.isCameraOpen;
    }

    public CameraDevice getCameraDevice() {
        return this.cameraDevice;
    }

    /**
     * <p/>
     * Create a new CameraDevice instance
     * The camera used will be the front camera if isFrontCamera = true and if there is an available front camera,
     * else it will use the back camera.
     */
    @SuppressLint("MissingPermission")
    private void open(int width, int height, boolean isFrontCameraUsed) {
        // Without camera permission nothing is opened, and any open camera is closed.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            closeCamera();
            return;
        }
        // Outputs are chosen before the transform because configureTransform reads the previewSize
        // and sensorOrientation set here.
        getCameraToUseAndSetOutputs(width, height, isFrontCameraUsed);
        configureTransform(width, height);
        try {
            // Waits up to 2.5 seconds for the open/close permit; a timeout throws rather than
            // opening without it.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Asynchronous: the result arrives on mStateCallback through backgroundHandler.
            cameraManager.openCamera(currentCamera, mStateCallback, backgroundHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the handler thread used by camera callbacks and image readers, plus the Digimarc
     * thread when that engine is enabled; a CreateDigiMarcThread result of 0 marks it running. Any
     * exception is logged, not thrown.
     */
    private void startBackgroundThread() {
        try {

            backgroundThread = new HandlerThread(CAMERA_2_MANAGER_THREAD);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
            if(!isDigimarcThreadRunning && DigimarcDecodeManager.getInstance().useDigimarcDecodeEngine()) {
                int result = DecodeManager.getInstance(appContext).CreateDigiMarcThread();
                if(result == 0) {
                    isDigimarcThreadRunning = true;
                }
            }
        } catch (Exception e) {
            HSMLog.e(e.getMessage());
        }
    }

    private void stopBackgroundThread() {

        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages already queued run before the looper ends, and join then waits
        // for the thread before the handler references are dropped.
        backgroundThread.quitSafely();
        try {
            if (backgroundThread == null) {
                return;
            }
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
            // A DestroyDigiMarcThread result of 0 marks the Digimarc thread stopped; -1 is thrown
            // and caught below, leaving the flag set.
            if(isDigimarcThreadRunning && DigimarcDecodeManager.getInstance().useDigimarcDecodeEngine()) {
                int result = DecodeManager.getInstance(appContext).DestroyDigiMarcThread();
                if(result == 0) {
                    isDigimarcThreadRunning = false;
                }
                else if (result == -1) {
                    throw (new Exception("DestroyDigiMarcThread FAILED"));
                }
            }
        } catch (InterruptedException e) {
            HSMLog.e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compute region to crop from image data
     * <p>
     * The sensor active array is shrunk symmetrically on each side according to the zoom ratio,
     * which is capped at the camera's maximum digital zoom.
     * </p>
     *
     * @param zoomRatio zoom ratio to apply
     *
     * @return zoomed Rect with crop region
     */
    private Rect computeCropRegion(double zoomRatio) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);
        Rect zoomRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // A ratio at or below 1.0 returns the full active array. Example: a 4000x3000 array at
        // ratio 2 gives deltaX = 4000*1/4 = 1000 and deltaY = 3000*1/4 = 750, so left 1000, right
        // 3000, top 750, bottom 2250, a centred 2000x1500 window.
        if (zoomRatio > 1.0) {
            // Ratios above the camera's maximum digital zoom are clamped to it; only this local
            // copy is clamped, not the zoomRatio field.
            double maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (zoomRatio > maxZoom) {
                zoomRatio = maxZoom;
            }

            int sensorWidth = zoomRegion.right - zoomRegion.left;
            int sensorHeight = zoomRegion.bottom - zoomRegion.top;
            int deltaX = (int) ((sensorWidth * (zoomRatio - 1)) / (2 * zoomRatio));
            int deltaY = (int) ((sensorHeight * (zoomRatio - 1)) / (2 * zoomRatio));
            zoomRegion.left += deltaX;
            zoomRegion.right -= deltaX;
            zoomRegion.top += deltaY;
            zoomRegion.bottom -= deltaY;
        }

        return zoomRegion;
    }

    /**
     * Set zoom ratio
     *
     * @param zoomRatio zoom ratio to assign
     */
    public void setZoomRatio(double zoomRatio) {
        // Stored first so a session created later applies it; the live request changes only when a
        // session exists.
        this.zoomRatio = zoomRatio;
        try {
            if (cameraCaptureSession != null) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computeCropRegion(zoomRatio));

                // Resubmitting replaces the repeating request, so the new crop applies to both
                // preview and decoder frames.
                cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException exception) {
            exception.printStackTrace();
        }
    }

    public double  getZoomRatio() {
        return this.zoomRatio;
    }

    /**
     * Start a camera capture session
     */
    private void configureCaptureSession(int template, TextureView preview) {
        SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
        // The preview buffer matches previewSize, the size configureTransform scales for.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);

        try {
            // One repeating request feeds the preview surface and the decoder reader with the same
            // frames, flash and crop; the builder listener receives this builder once the session
            // is configured.
            captureRequestBuilder = cameraDevice.createCaptureRequest(template);
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(decoderImageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, isFlashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computeCropRegion(zoomRatio));
            // A separate still-capture request aims only at the JPEG reader and is sent one-off by
            // hiResCaptureRequest.
            hiResCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            hiResCaptureRequestBuilder.addTarget(hiResImageReader.getSurface());

            createCaptureSession(previewSurface);
        } catch (CameraAccessException exception) {
            HSMLog.e(exception.getMessage());
        } catch (java.lang.IllegalStateException e) {
            HSMLog.d("IllegalStateException in configureCaptureSession()");
        }
    }

    private void createCaptureSession(final Surface previewSurface) {
        try {

            List<Surface> surfaces;
            // The JPEG surface is included only until a session configuration has failed once.
            if(isHiResCaptureSupported ) {
                surfaces = Arrays.asList(previewSurface, decoderImageReader.getSurface(), hiResImageReader.getSurface());
            }
            else
                surfaces = Arrays.asList(previewSurface, decoderImageReader.getSurface());
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    HSMLog.d("Camera capture session configured");
                    // The camera is already closed
                    if (null == cameraDevice) {
                        // If the camera was closed while configuring, the session is neither
                        // stored nor started.
                        return;
                    }
                    // CameraCaptureSession configured can call startPreview.
                    cameraCaptureSession = session;
                    if (captureRequestBuilderListener != null && captureRequestBuilder != null)
                        captureRequestBuilderListener.OnCaptureRequestBuilderAvailable(captureRequestBuilder);
                    // Starts the repeating request so frames flow to the preview and the decoder.
                    startPreview();
                    // Clearing the flags ends a switch or resolution change, so a later plain
                    // close does not trigger a reopen.
                    if(switchCameraRequested) {
                        switchCameraRequested = false;
                    }
                    if(changeResolutionRequested) {
                        changeResolutionRequested = false;
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    HSMLog.e("Could not configure capture session.");
                    if(switchCameraRequested) {
                        switchCameraRequested = false;
                    }
                    if(changeResolutionRequested) {
                        changeResolutionRequested = false;
                    }
                    // One retry without the JPEG surface; with the flag now false, a second
                    // failure is not retried.
                    if(isHiResCaptureSupported) {
                        isHiResCaptureSupported = false;
                        createCaptureSession(previewSurface);
                    }
                }
            }, backgroundHandler);
        } catch (CameraAccessException exception) {
            HSMLog.e(exception.getMessage());
        } catch (java.lang.IllegalStateException e) {
            HSMLog.d("IllegalStateException in createCaptureSession()");
        }
    }

    /**
     * Expects onConfigured to have stored the session; it resubmits the stored builder, so earlier
     * zoom, flash and AF settings carry over.
     */
    public void startPreview() {
        try {
            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException exception) {
            HSMLog.e(exception.getMessage());
        } catch (java.lang.IllegalStateException e) {
            HSMLog.d("IllegalStateException in startPreview()");
        }
    }

    public void stopPreview() {
        try {
            if (cameraCaptureSession != null) {
                // abortCaptures discards in-flight and pending captures before the repeating
                // request is stopped.
                cameraCaptureSession.abortCaptures();
                cameraCaptureSession.stopRepeating();
            }
        } catch (CameraAccessException exception) {
            HSMLog.e(exception.getMessage());
        }
    }

    /**
     * Called from onError; it also picks up any builder changes.
     */
    public void restartPreview() {
        stopPreview();
        startPreview();
    }

    public boolean isHiResCaptureSupported() {
        return isHiResCaptureSupported;
    }

    /**
     * The listener is stored before submitting so onHiResImageAvailable can hand it the Bitmap;
     * the capture has no callback, and false means no session existed or submission failed.
     */
    public boolean hiResCaptureRequest(ImageListener imageListener) {
        try {
            hiResImageListener = imageListener;
            if (cameraCaptureSession != null) {
                cameraCaptureSession.capture(hiResCaptureRequestBuilder.build(), null, null);
                return true;
            }
        } catch (CameraAccessException exception) {
            HSMLog.e(exception.getMessage());
        }
        return false;
    }

    /**
     * Get camera current orientation
     * <p>
     * The camera orientation depends on the device rotation and camera used (back / front facing)
     *
     * @param deviceRotation current device rotation
     * @return camera orientation (or -1 if camera is not opened)
     */
    public int getCameraOrientation(int deviceRotation) {
        if (!isCameraOpen()) return -1;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);

            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Front cameras add the device rotation, e.g. sensor 270 with rotation 90 gives 0.
            // Back cameras subtract it, adding 360 to stay non-negative, e.g. sensor 90 with
            // rotation 270 gives 180.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + deviceRotation) % 360;
            } else {
                return (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - deviceRotation + 360) % 360;
            }
        } catch (CameraAccessException e) {
            HSMLog.e(e);
            return -1;
        }
    }

    /**
     * Picks the back or front camera set and sets up its outputs.
     */
    private void getCameraToUseAndSetOutputs(int width, int height, boolean isFrontCameraUsed) {
        try {
            // Preference: back unless front is requested; front when requested or when there is no
            // back camera; back again if front was requested but none exists. With both sets empty
            // nothing is set up. The field records the facing actually chosen.
            if (!isFrontCameraUsed && !backCameras.isEmpty()) {
                setUpCameraOutputs(width, height, backCameras);
                this.isFrontCameraUsed = false;
            }
            else if (!frontCameras.isEmpty()){
                setUpCameraOutputs(width, height, frontCameras);
                this.isFrontCameraUsed = true;
            }
            else if (!backCameras.isEmpty()) {
                setUpCameraOutputs(width, height, backCameras);
                this.isFrontCameraUsed = false;
            }

        } catch (NullPointerException npe) {
            // A null characteristic during setup is logged rather than thrown.
            HSMLog.e(npe);
        }
    }

    /**
     * Retrieve the back and front cameras available
     */
    private void getBackAndFrontCamerasIds() {
        try {
            final String[] camIds = cameraManager.getCameraIdList();

            for (String camId : camIds) {
                final CameraCharacteristics cChars = cameraManager.getCameraCharacteristics(camId);
                final Integer facing = cChars.get(CameraCharacteristics.LENS_FACING);
                // Ids with any other facing value go into neither set, so they are never chosen.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameras.add(camId);
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameras.add(camId);
                }

            }
        } catch (CameraAccessException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private void setUpCameraOutputs(int width, int height, Set<String> cameraList) {
        try {

            // Only the first camera in the set with a stream configuration map is used; HashSet
            // iteration gives no defined order among several ids of one facing.
            for (String cameraId : cameraList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                int displayRotation = windowManager.getDefaultDisplay().getRotation();
                boolean swappedDimensions = false;
                // Kept in the field so configureTransform can derive the sensor rotation.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // Example: a portrait display (ROTATION_0) with a 90-degree sensor swaps a
                // 1080x1920 view to 1920x1080, matching the landscape sizes the sensor offers.
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        HSMLog.e("Display rotation is invalid: " + displayRotation);
                }

                if (swappedDimensions) {
                        int temp = width;
                        width = height;
                        height = temp;

                }

                // Largest YUV size by CompareSizesByArea; it fixes the aspect ratio for the
                // preview and decode sizes and the JPEG reader size.
                fullResolutionSize = Collections.max(Arrays.asList(map.getOutputSizes(FORMAT)), new CompareSizesByArea());
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, fullResolutionSize);
                Size decodeImageSize;
                if(fullResolutionMode) {
                    decodeImageSize = fullResolutionSize;
                }
                else {
                    // Otherwise the largest size of the same aspect ratio with at most 5,000,000
                    // pixels.
                    decodeImageSize = chooseDecodeImageSize(map.getOutputSizes(FORMAT), fullResolutionSize);
                }
                // Two buffers for decoder frames; the JPEG reader below holds one.
                decoderImageReader = ImageReader.newInstance(decodeImageSize.getWidth(),
                        decodeImageSize.getHeight(), FORMAT, 2);
                decoderImageReader.setOnImageAvailableListener(onDecoderImageAvailable, backgroundHandler);
                hiResImageReader = ImageReader.newInstance(fullResolutionSize.getWidth(),
                        fullResolutionSize.getHeight(),ImageFormat.JPEG, 1);
                hiResImageReader.setOnImageAvailableListener(onHiResImageAvailable, backgroundHandler);

                // Recording the id and returning stops at the first usable camera.
                currentCamera = cameraId;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            HSMLog.e(e);
        }
    }


    /**
     * Configures the necessary {@link android.graphics.Matrix} transformation to `mTextureView`.
     * This method should be called after the camera preview size is determined in
     * setUpCameraOutputs and also the size of `mTextureView` is fixed.
     *
     * @param viewWidth  The width of `mTextureView`
     * @param viewHeight The height of `mTextureView`
     */
    private void configureTransform(int viewWidth, int viewHeight) {

        // Does nothing until a preview view and a preview size exist.
        if(preview == null || previewSize == null || appContext == null ) return;


        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        int pWidth = previewSize.getWidth();
        int pHeight = previewSize.getHeight();


        int sOrientation = sensorOrientation == 0 ? 0 : sensorOrientation;
        // Example: a sensor orientation of 90 gives a sensorRotation of 270.
        int sensorRotation = (360 - sOrientation) % 360;
        int textureRotation = getTextureViewRotation();

        float _width = pWidth;
        float _height = pHeight;
        // Width and height swap when sensor and display rotations differ by 90 or 270; Java's %
        // keeps the sign, so -90 % 180 is -90 and still counts as non-zero.
        if ((sensorRotation - textureRotation) % 180 != 0) {
            _width = pHeight;
            _height = pWidth;

        }

        // Fill mode by default
        float width_ratio = viewRect.width() / viewRect.height();
        // Example: a 1080x1920 view at rotation 0 with a 1920x1080 preview and a 90-degree sensor
        // swaps to 1080x1920, so both ratios are 0.5625 and the scale below is (1, 1920/1080 *
        // 1080/1920) = (1, 1).
        float height_ratio = _width / _height;

        // The axis whose aspect falls short is stretched around the view centre so the preview
        // fills the view, cropping the other axis.
        PointF scale = (width_ratio < height_ratio) ?
                new PointF((pHeight / (float) pWidth) * (viewRect.height() / viewRect.width()), 1) :
                new PointF(1, (pWidth / (float) pHeight) * (viewRect.width() / viewRect.height()));

        // At 90 or 270 degrees of display rotation, both axes get one more factor: the swapped
        // preview aspect or its inverse.
        if (textureRotation % 180 != 0) {
            float i =  (width_ratio < height_ratio) ?  _width / _height : _height / _width;
            scale.x *= i;
            scale.y *= i;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale.x, scale.y, viewRect.centerX(), viewRect.centerY());

        if (textureRotation != 0) {
            // Rotates back by the display rotation around the view centre.
            matrix.postRotate(0 - textureRotation, viewRect.centerX(), viewRect.centerY());
        }

        preview.setTransform(matrix);

    }

    /**
     * Maps the display rotation constant to degrees; ROTATION_0 and any other value give 0. Reads
     * preview, so it must be set first.
     */
    int getTextureViewRotation() {

        switch (preview.getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }


    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the smallest one whose
     * width and height are at least as large as the respective requested values, and whose aspect
     * ratio matches with the specified value.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @param width       The minimum desired width
     * @param height      The minimum desired height
     * @return The optimal {@code Size}, or an arbitrary one if none were big enough
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // Aspect match uses integer division: with a 4000x3000 reference, 1440x1080 passes
            // since 1440*3000/4000 = 1080, while 1920x1080 fails since it yields 1440.
            if(option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            // No offered size shares the aspect ratio, so the first one is returned.
            return choices[0];
        }
    }

    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the largest one with the
     * given aspect ratio and at most 5,000,000 pixels.
     */
    private Size chooseDecodeImageSize(Size[] choices, Size aspectRatio) {
        // Collect the supported resolutions with matching aspect ratio and limited pixel count
        List<Size> bigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // Example with a 4000x3000 reference: 4000x3000 has 12,000,000 pixels and is left out,
            // while 2560x1920 with 4,915,200 passes.
            if (option.getHeight() == option.getWidth() * h / w
                    && option.getWidth() * option.getHeight() <= 5000000)
                bigEnough.add(option);
        }
        // Pick the largest of the collected sizes.
        if (bigEnough.size() > 0) {
            return Collections.max(bigEnough, new CompareSizesByArea());
        } else {
            // Same fallback as chooseOptimalSize when nothing matches.
            return choices[0];
        }
    }

    /**
     * Considers back cameras only and returns the largest YUV size of the first one with a stream
     * map; null when there is none or on an access error. The camera need not be open.
     */
    public Size getMaxOutputSize() {
        try {
            for (String camId : backCameras) {
                StreamConfigurationMap map = cameraManager.getCameraCharacteristics(camId)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                return Collections.max(Arrays.asList(map.getOutputSizes(FORMAT)),
                        new CompareSizesByArea());
            }
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }

        return null;
    }

    public Size getCurrentPreviewSize() {
        return previewSize;
    }


    /**
     * Releases resource used by this class.
     */
    public static void destroyInstance() {
        HSMLog.trace();
        // The camera is closed before the singleton is dropped; the next getInstance builds a new
        // manager with a new executor and new camera lists.
        if (instance != null) {
            instance.closeCamera();
            instance = null;
        }
    }

    /**
     * Handles decoding of given data. If there are results, they are passed to the plugins,
     * otherwise the plugins are notified of the failed decode.
     *
     * @param data
     */
    private synchronized void decode(byte[] data, int width, int height, int lineDelta) {
        // synchronized on the manager, as is decodeDigimarc, so pool threads decode one frame at a
        // time and the last-image records are written by one task at a time.
        try {
            setLastImage(data, width, height, lineDelta);
            HSMDecodeResult[] results = DecodeManager.getInstance(appContext).decode(data, width, height, lineDelta);

            // Any exception, including one from a null result array, is only logged, and the
            // plugins then get no notification for this frame.
            if (results.length > 0) {
                setLastDecodedImage(data, width, height, lineDelta);
                PluginManager.onDecode(results);
            } else {
                PluginManager.onDecodeFailed();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Handles decoding of the given Y, U and V planes with the multi-engine decoder. If there are results,
     * they are passed to the plugins, otherwise the plugins are notified of the failed decode.
     */
    private synchronized void decodeDigimarc(byte[] yData, byte[] uData, byte[] vData, int width, int height, int lineDelta) {
        try {
            // Only the Y plane is recorded as the last image.
            setLastImage(yData, width, height, lineDelta);
            HSMDecodeResult[] results = DecodeManager.getInstance(appContext).decodeMultiEngine(yData, uData, vData, width, height, lineDelta);

            if (results.length > 0) {
                // A count of exactly two is only logged; every non-empty result goes to the
                // plugins.
                if(results.length == 2)
                    HSMLog.d("Received both data");
                setLastDecodedImage(yData, width, height, lineDelta);
                PluginManager.onDecode(results);
            } else {
                PluginManager.onDecodeFailed();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Returns if flash is enabled.
     *
     * @return true if flash is enabled, otherwise false
     */
    public boolean isFlashEnabled() {
        HSMLog.trace();

        return isFlashEnabled;
    }

    /**
     * Returns true if auto focus is enabled, otherwise false.
     */
    public boolean isAFEnabled() {
        HSMLog.trace();

        return isAFEnabled;
    }

    /**
     * Enables/disables flash.
     *
     * @param enabled true to enable, false to disable
     */
    public void enableFlash(boolean enabled) {

        // Below API 23 the call is ignored entirely, including the stored flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            HSMLog.trace();
            isFlashEnabled = enabled;
            try {
                // Without a session only the flag changes; configureCaptureSession applies it to
                // the next request.
                if (cameraCaptureSession != null) {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, enabled ?
                            CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception e) {
                HSMLog.e(e);
            }
        }
    }

    public void switchCamera(boolean isFrontCameraToUse) {
        // Further calls are ignored while a switch is pending, that is until the reopened session
        // configures or fails.
        if(switchCameraRequested == false) {
            switchCameraRequested = true;
            if (isFrontCameraToUse)
                isFrontCameraUsed = true;
            else
                isFrontCameraUsed = false;
            // The reopen happens in onClosed, which sees switchCameraRequested and opens with the
            // new facing.
            closeCamera();
        }
    }

    public CapturedImage getLastImage() {
        return this.lastImage;
    }

    public CapturedImage getLastDecodedImage() {
        return this.lastDecodedImage;
    }

    /**
     * Enables/disables auto focus.
     *
     * @param enabled true to enable, false to disable
     */
    public void enableAF(boolean enabled) {
        HSMLog.trace();
        try {
            if (enabled) {
                captureRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                captureRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_OFF);
            }
            // Needs an existing builder and session; otherwise the exception is logged and
            // isAFEnabled keeps its old value, since it is set only after submission.
            // configureCaptureSession builds a new builder without an AF mode, so this setting
            // does not carry into a new session.
            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            isAFEnabled = enabled;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Returns the camera sensor width
     */
    public int getMaxCameraWidth() {
        // Active array width of the current camera; 0 if its characteristics cannot be read.
        int result = 0;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);
            result = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the camera sensor height
     */
    public int getMaxCameraHeight() {
        int result = 0;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCamera);
            result = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).height();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Enables/disables full resolution decoding; the camera is reopened when the mode changes.
     */
    public void setFullResolutionDecoding(boolean enabled) {
        // Only a real change closes the camera; onClosed reopens it because
        // changeResolutionRequested is set, and setUpCameraOutputs then picks the new decode size.
        if(fullResolutionMode != enabled) {
            changeResolutionRequested = true;
            fullResolutionMode = enabled;
            closeCamera();
        }
    }
    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener captureRequestBuilderListener) {
        // The listener gets the preview request builder each time a session is configured.
        this.captureRequestBuilderListener = captureRequestBuilderListener;
    }

}
