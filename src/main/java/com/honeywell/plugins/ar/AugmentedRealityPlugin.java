/*
 * Draws a camera overlay that outlines each barcode from the latest decode and labels it with a
 * number that stays stable for that content and symbology during one start. onDecode maps each
 * result's corners from image to view coordinates into ARFrame objects, and onDraw redraws them
 * continuously. A tap inside a frame, or a spoken single digit that matches a frame number,
 * selects that frame, finishes the plugin and passes its single result to the decode listeners.
 * Speech input arrives through Ears callbacks and spoken echo goes through TextToSpeech;
 * enableSpeech creates both.
 */
package com.honeywell.plugins.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.CanvasIcon;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AugmentedRealityPlugin extends DecodeBasePlugin implements EarsEventListener, TextToSpeech.OnInitListener {

	private Paint paintFrame;
	private Paint paintText;
	private Paint paintSelected;

	private ArrayList<ARFrame> arFrames;
	/**
	 * Maps barcode data joined with symbology to its display number, stored as a string; onStart
	 * replaces it.
	 */
	private Hashtable<String, String> frameNumHashTable;

	private int viewWidth;
	private int viewHeight;

	private boolean speechEnabled;
	private Ears ears;
	private TextToSpeech mouth;
	private String speechOverlay;
	private CanvasIcon touchIcon;
	private CanvasIcon speakIcon;
	private Context appContext;
	/**
	 * Set once a frame is chosen by tap; it blocks further taps and makes onDraw outline only
	 * selected frames. It is cleared on start and on every failed decode.
	 */
	private boolean touched;

	/**
	 * Counts failed decodes since the last clear; onDecode never resets it, so the failures need
	 * not be consecutive.
	 */
	private int iFailures;

	/**
	 * Only records the speech flag; the recognizer and speech engine are built later by
	 * enableSpeech, which onStart calls.
	 */
	public AugmentedRealityPlugin(Context context, Boolean enableSpeech) {
		super(context);

		appContext = context;

		paintFrame = new Paint();
		paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFrame.setColor(Color.argb(0xFF, 0xEE, 0x31, 0x24));
		paintFrame.setStrokeWidth(4);
		paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));

		paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setColor(Color.argb(0xFF, 0xEE, 0x31, 0x24));
		paintText.setStrokeWidth(4);
		paintText.setTextSize(60);

		paintSelected = new Paint();
		paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSelected.setColor(Color.YELLOW);
		paintSelected.setStrokeWidth(1);
		paintSelected.setAlpha(100);

		speechEnabled = enableSpeech;

		touchIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_touch"));
		speakIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(appContext, "hsm_speak"));
	}

	public void enableSpeech(Boolean enable) {
		// Builds the engines when turning speech on, or when the flag is already true from the
		// constructor but nothing exists yet (mouth null). Ears is created only when a network and
		// a recognition service exist, so mouth can exist while ears stays null.
		if (enable && (!speechEnabled || mouth == null)) {
			if (Ears.IsAvailable(appContext)) {
				ears = new Ears(appContext);
				ears.enableListenBeep(false);
				ears.setOnEarsEventListener(AugmentedRealityPlugin.this);
			}

			mouth = new TextToSpeech(appContext, this);
			speechEnabled = true;
		} else if (!enable && speechEnabled) {
			if (ears != null) {
				ears.stopListening();
			}

			speechEnabled = false;
		}
	}
	
	public Boolean isSpeechEnabled()
	{
		return this.speechEnabled;
	}

	@Override
	public void setAccentColor(int pColor) {
		super.setAccentColor(pColor);

		// The accent colour applies to outlines and numbers; the selection fill stays yellow.
		paintFrame.setColor(pColor);
		paintText.setColor(pColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Fresh collections on each start, so numbering restarts at 1 and frames from an earlier
		// start are not drawn.
		frameNumHashTable = new Hashtable<String, String>();
		arFrames = new ArrayList<ARFrame>();

		touched = false;

		speechOverlay = "";

		iFailures = 0;

		// Runs after the resets so that ears exists before startListening below.
		enableSpeech(speechEnabled);

		if (ears != null) {
			ears.startListening();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (ears != null) {
			ears.stopListening();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (ears != null) {
			ears.dispose();
		}

		if (mouth != null) {
			mouth.shutdown();
		}
	}

	@Override
	protected void onDecode(HSMDecodeResult[] results) {
		try {
			super.onDecode(results);

			ArrayList<ARFrame> frames = new ArrayList<ARFrame>();

			boolean frontCamera = CameraManager.getInstance(appContext).usingFrontCamera();
			for (HSMDecodeResult result : results) {
				BarcodeBounds boundRect = result.getBarcodeBounds();
				int imgWidth = boundRect.getOriginalImageWidth();
				int imgHeight = boundRect.getOriginalImageHeight();

				// Rotation, view size and camera facing all feed the image-to-view mapping of each
				// corner.
				int screenRot = SwiftPluginHelper.getScreenRotation(appContext);
				Point tl = SwiftPluginHelper.imgCoordToViewCoord(boundRect.getTopLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRot, frontCamera);
				Point tr = SwiftPluginHelper.imgCoordToViewCoord(boundRect.getTopRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRot, frontCamera);
				Point bl = SwiftPluginHelper.imgCoordToViewCoord(boundRect.getBottomLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRot, frontCamera);
				Point br = SwiftPluginHelper.imgCoordToViewCoord(boundRect.getBottomRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRot, frontCamera);

				int num = AssignFrameNumber(result);

				ARFrame frame = new ARFrame(result, tl, tr, bl, br, num);
				frames.add(frame);
			}

			// The list is swapped in only after every result has been mapped, so an exception
			// partway through leaves the previous frames on screen.
			arFrames = frames;
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();

		// A failed decode makes tapping possible again.
		touched = false;
		iFailures++;
		// On the sixth failure the counter exceeds 5, the overlay empties and counting restarts.
		if (iFailures > 5) {
			arFrames = new ArrayList<ARFrame>();
			iFailures = 0;
		}
	}

	@Override
	protected void onImage(byte[] data, int width, int height) {
		super.onImage(data, width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Keeps viewWidth and viewHeight current for the coordinate mapping in onDecode.
		adjustGUIScalars(w, h);
	}

	@SuppressLint({ "DrawAllocation", "ClickableViewAccessibility" })
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			adjustGUIScalars(this.getWidth(), this.getHeight());

			touchIcon.Draw(canvas, 15, 15, paintSelected);

			if (speechEnabled) {
				// The touch icon sits at x 15, so starting at its width plus 25 leaves a 10 px
				// gap.
				speakIcon.Draw(canvas, touchIcon.getWidth() + 25, 15, paintSelected);
			}

			if (speechOverlay != "") {
				float textSize = paintText.measureText(speechOverlay);
				// Centred horizontally, with its baseline 20 px above the bottom edge.
				canvas.drawText(speechOverlay, this.getWidth() / 2 - textSize / 2, this.getHeight() - 20, paintText);
			}

			for (ARFrame frame : arFrames) {
				// Fills the closed path tl, tr, br, bl with yellow at alpha 100.
				if (frame.selected) {
					Path selectedPath = new Path();

					selectedPath.moveTo(frame.tl.x, frame.tl.y);
					selectedPath.lineTo(frame.tr.x, frame.tr.y);
					selectedPath.lineTo(frame.br.x, frame.br.y);
					selectedPath.lineTo(frame.bl.x, frame.bl.y);
					selectedPath.lineTo(frame.tl.x, frame.tl.y);

					canvas.drawPath(selectedPath, paintSelected);
				}

				// once a frame has been touched, only the selected one keeps its outline and number
				if (!touched || (touched && frame.selected)) {
					canvas.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
					canvas.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
					canvas.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
					canvas.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);

					Point midPoint = frame.GetCentroid();
					String number = String.valueOf(frame.number);

					float textSize = paintText.measureText(number);
					// The centroid is the text baseline, so the number sits just above the frame
					// centre.
					canvas.drawText(number, midPoint.x - textSize / 2, midPoint.y, paintText);
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}

		// Schedules the next draw, so the overlay keeps refreshing without waiting for decodes.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		// Every event is consumed, but only the first ACTION_DOWN before a selection is
		// hit-tested.
		if (touched || event.getAction() != MotionEvent.ACTION_DOWN)
			return true;

		for (ARFrame frame : arFrames) {
			int[] pos = new int[2];
			this.getLocationInWindow(pos);

			// Subtracts the view's window position from the raw coordinates, e.g. raw (300, 500)
			// with the view at (0, 100) tests (300, 400).
			if (frame.IsPointWithin((int) event.getRawX() - pos[0], (int) event.getRawY() - pos[1])) {
				touched = true;

				NotifyListeners(frame);

				// When frames overlap, the first match in list order wins.
				break;
			}
		}

		return true;
	}

	private void adjustGUIScalars(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onSpeechRecognition(ArrayList<String> results) {
		if (results != null) {
			try {
				for (String result : results) {
					// Only one-character candidates are tried, so frames numbered 10 or above
					// cannot be picked by voice. A non-digit throws, and the catch below also ends
					// checking of the remaining candidates.
					if (result.length() == 1) {
						int number = Integer.parseInt(result);
						for (ARFrame frame : arFrames) {
							if (frame.number == number) {
								// Echoes the digit aloud, flushing any queued speech.
								mouth.speak(result, TextToSpeech.QUEUE_FLUSH, null);
								NotifyListeners(frame);

								break;
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		// onDraw shows this text at the bottom while speech is in progress.
		speechOverlay = "Speech detected...";
	}

	@Override
	public void onEndOfSpeech() {
		speechOverlay = "";
	}

	private int AssignFrameNumber(HSMDecodeResult res) {
		// An unseen key gets the table size plus one (empty gives 1, then 2); a repeated barcode
		// keeps its number. The table only grows, so numbers are not reused within one start.
		String key = res.getBarcodeData() + res.getSymbology();
		String oldNum = frameNumHashTable.get(key);

		int number = 0;
		if (oldNum != null) {
			number = Integer.parseInt(oldNum);
		} else {
			Integer numValue = frameNumHashTable.size() + 1;
			frameNumHashTable.put(key, numValue.toString());

			number = numValue;
		}

		return number;
	}

	private void NotifyListeners(ARFrame frame) {
		beepIfSoundEnabled();

		// Set before finish so onDraw fills this frame and, with touched set, keeps only its
		// outline.
		frame.selected = true;
		HSMDecodeResult[] resultArray = new HSMDecodeResult[1];
		resultArray[0] = frame.result;

		finish();

		// Each listener receives a one-element array and is cast to DecodeResultListener.
		for (PluginResultListener listener : this.getResultListeners()) {
			((DecodeResultListener) listener).onHSMDecodeResult(resultArray);
		}

		signalResultFound(20);
	}

	@Override
	public void onInit(int status) {
		// Sets US English whatever the status value is.
		mouth.setLanguage(Locale.US);
	}
}
