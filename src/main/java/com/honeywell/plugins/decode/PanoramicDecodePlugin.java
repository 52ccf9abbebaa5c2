package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class collects a required number of unique barcodes (by symbology and data)
 * then displays :
 * <ul>
 *  <li>A colored box surrounding each barcode.</li>
 *  <li>A counter representing the index of each barcode</li>
 *  <li>A list of all barcodes detected.</li>
 * </ul>
 * The result list is displayed in the top left corner and the index counters are shown next to each
 * barcode. Each barcode has a box around it.
 */
public class PanoramicDecodePlugin extends DecodeBasePlugin {

    /**
     * The context of the application
     */
    private Context appContext;
    
    /**
     * All colors used for text and images
     */
    private Paint paintFrame;
    private Paint paintTextWhite;
    private Paint paintText;
    private Paint paintSelected;
    
    /**
     * uniqueResults and barcodeImages grow together, so index i of one matches index i of the
     * other.
     */
    private List<HSMDecodeResult> uniqueResults;
    private List<Bitmap> barcodeImages;
    private List<Bitmap> lastBarcodeImages;
    private List<ARFrame> arFrames;
    private Hashtable<String, String> frameNumHashTable;
    
    /**
     * For ensuring draw methods use the correct view's dimensions
     */
    private int viewWidth, viewHeight;

    /**
     * Ensures listeners are notified only once after the required number of results is reached
     */
    private boolean done;
    
    /**
     * A counter is used to prevent AR information from flashing between frames.
     * AR data will only be cleared if decodes have failed a certain amount of times.
     */
    private int iFailures;

    private HSMDecoder decoder;
    
    /**
     * Require this many unique barcodes before notifying the listener
     */
    private int requiredScanCount = 1;
    
    /**
     * Standard constructor
     * 
     * @param appContext application context.
     * @param requiredScanCount number of unique decode results required.
     */
    public PanoramicDecodePlugin(Context appContext, int requiredScanCount) {
        super(appContext);

        this.appContext = appContext;

        paintFrame = new Paint();
        paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFrame.setColor(Color.GREEN);
        paintFrame.setStrokeWidth(4);

        // The SOLID blur keeps the stroke opaque and adds a 6-pixel glow outside it.
        paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));

        paintTextWhite = new Paint();
        paintTextWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTextWhite.setColor(Color.WHITE);
        paintTextWhite.setTextSize(45);
        
        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setColor(Color.GREEN);
        paintText.setStrokeWidth(4);
        paintText.setTextSize(60);

        paintSelected = new Paint();
        paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSelected.setColor(Color.GREEN);
        paintSelected.setStrokeWidth(1);
        // Alpha 100 of 255 makes the filled quad translucent, so the barcode stays visible under
        // it.
        paintSelected.setAlpha(100);

        decoder = HSMDecoder.getInstance(appContext);
        
        setDecodeResultRequirement(requiredScanCount);
    }
    
	/**
	 * Sets the number of unique decode results required before panoramic 
	 * decoding stops
	 * 
	 * @param requiredScanCount A value greater than or equal to 1
	 */
    public void setDecodeResultRequirement(int requiredScanCount) {
    	// No range check. With 0, onDecode collects nothing and the next onDraw notifies at once
    	// with empty arrays.
    	this.requiredScanCount = requiredScanCount;
    }
    
    @Override
    public void setAccentColor(int accentColor) {
    	super.setAccentColor(accentColor);
    	// Only the frame and counter colors follow the accent. The translucent fill stays green
    	// and the list text stays white.
    	paintFrame.setColor(accentColor);
    	paintText.setColor(accentColor);
    }
    
    /**
     * Returns the number of unique decode results required before
     * panoramic decoding stops
     * 
     * @return the number of unique decode results required
     */
    public int getDecodeResultRequirement() {
    	return requiredScanCount;
    }
    
    /**
     * Returns all Bitmap images of the unique barcodes scanned 
     * @return the barcode images
     */
    public List<Bitmap> getLastBarcodeImages() {
        // Before the first completed set, this is the list still being filled. After that, it is
        // the last completed set, which onStart does not clear.
        return this.lastBarcodeImages != null ? this.lastBarcodeImages : this.barcodeImages;
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Starts a new round. NotifyListeners also calls this after a set completes, and it leaves
		// lastBarcodeImages alone so the finished set survives.
		frameNumHashTable = new Hashtable<String, String>();
		arFrames = new ArrayList<ARFrame>();
        uniqueResults = new ArrayList<HSMDecodeResult>();
        barcodeImages = new ArrayList<Bitmap>();		
        done = false;
        iFailures = 0;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	/**
	 * Super class calls this method and returns result.
	 * Process decode result so they may be finally drawn in onDraw method.
	 */
	@Override
	protected void onDecode(HSMDecodeResult [] result) {
		try {
			super.onDecode(result);

			// Once the set is full, later decodes change nothing, not even the boxes, until onDraw
			// notifies and onStart resets.
			if ( uniqueResults.size() >= requiredScanCount ) {
			    return;
			}

			List<ARFrame> newArFrames = new ArrayList<ARFrame>();
			for (HSMDecodeResult hsmDecodeResult : result) {
				//Convert the image coordinates to view coordinates
				BarcodeBounds bounds = hsmDecodeResult.getBarcodeBounds();
				int imgWidth = bounds.getOriginalImageWidth();
				int imgHeight = bounds.getOriginalImageHeight();
				// viewWidth and viewHeight stay 0 until onSizeChanged or onDraw has run, so
				// earlier decodes map onto a zero-sized view.
				int rot = SwiftPluginHelper.getScreenRotation(appContext);
				
		        Point tl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, imgWidth, imgHeight, rot);
		        Point tr = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, imgWidth, imgHeight, rot);
		        Point bl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, imgWidth, imgHeight, rot);
		        Point br = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, imgWidth, imgHeight, rot);

		        // Every decoded barcode gets a number, including duplicates and ones past the
		        // requirement.
		        int number = AssignFrameNumber(hsmDecodeResult);
		        
		        ARFrame arFrame = new ARFrame(hsmDecodeResult, tl, tr, bl, br, number);
		        newArFrames.add(arFrame);
		        
		        String barcodeData = hsmDecodeResult.getBarcodeData();
		        String symbology = hsmDecodeResult.getSymbology();
		        boolean bDuplicate = false;
		        for ( HSMDecodeResult adr : uniqueResults ) {
		            // Uniqueness uses symbology and data together, so the same data in two
		            // symbologies counts twice.
		            if ( adr.getSymbology().equals(symbology) && adr.getBarcodeData().equals(barcodeData)) {
		                bDuplicate = true;
		                break;
		            }
		        }
		        
		        // The cap keeps uniqueResults at or below requiredScanCount even when one decode
		        // returns several new barcodes.
		        if (!bDuplicate && uniqueResults.size() < requiredScanCount) {
		        	beepIfSoundEnabled();
		            uniqueResults.add(hsmDecodeResult);
	                barcodeImages.add(decoder.getLastBarcodeImage(hsmDecodeResult.getBarcodeBounds()));
    		    }
			}
			
			// The list is replaced whole, so only barcodes from the latest decode are boxed.
			arFrames = newArFrames; 
			
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();
		iFailures++;
		// Failures count since the last clear and are not reset on success. Boxes stay through
		// five failures and vanish on the sixth.
		if ( iFailures > 5 ) {
		    arFrames = new ArrayList<ARFrame>();
		    iFailures = 0;
		}
	}

	@Override
	protected void onImage(byte [] data, int width, int height) {
		super.onImage(data, width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		adjustGUIScalars(w, h);
	}
		
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Refreshes the dimensions that onDecode uses for coordinate mapping.
			adjustGUIScalars(getWidth(), getHeight());
			
			// Draw frames around structure
			for (ARFrame arFrame : arFrames) {
	            
				Path path = new Path();
	  	      	path.moveTo((float)arFrame.tl.x, (float)arFrame.tl.y);
	  	      	path.lineTo((float)arFrame.tr.x, (float)arFrame.tr.y);
	  	      	path.lineTo((float)arFrame.br.x, (float)arFrame.br.y);
	  	      	path.lineTo((float)arFrame.bl.x, (float)arFrame.bl.y);
	  	      	path.lineTo((float)arFrame.tl.x, (float)arFrame.tl.y);
	  	      	canvas.drawPath(path, paintSelected);

	            //Draw the frame lines
	            canvas.drawLine((float)arFrame.tl.x, (float)arFrame.tl.y, (float)arFrame.tr.x, (float)arFrame.tr.y, paintFrame);
	            canvas.drawLine((float)arFrame.tr.x, (float)arFrame.tr.y, (float)arFrame.br.x, (float)arFrame.br.y, paintFrame);
	            canvas.drawLine((float)arFrame.br.x, (float)arFrame.br.y, (float)arFrame.bl.x, (float)arFrame.bl.y, paintFrame);
	            canvas.drawLine((float)arFrame.bl.x, (float)arFrame.bl.y, (float)arFrame.tl.x, (float)arFrame.tl.y, paintFrame);
	            
			    //Draw frame number
	  	      	Point centroid = arFrame.GetCentroid();
	  	      	// The label reads like "2/3". x is shifted left by half the measured width to
	  	      	// center it on the centroid, and y is the baseline.
	  	      	String strFlagNumber = arFrame.number + "/" + requiredScanCount;
	            float numberWidth = paintText.measureText(strFlagNumber);
	            canvas.drawText(strFlagNumber, (float)centroid.x - (numberWidth / 2), (float)centroid.y, paintText);
			}
			
            // Baselines fall at 45, 100, 155 and so on. The 55 step leaves about 10 pixels between
            // 45-pixel lines.
            int y = 45;
            for (int i = 0; i < uniqueResults.size(); i++) {
                HSMDecodeResult adr = uniqueResults.get(i);
                // Results list entry
                canvas.drawText(String.valueOf(i + 1)+ ": " + adr.getBarcodeData(), 10, y, paintTextWhite);
                y += 55;
            }
            
            // Notification happens here, not in onDecode. done stops a repeat on later draws, and
            // onStart inside NotifyListeners clears it for the next set.
            if ( !done && (uniqueResults.size() == requiredScanCount) ) {
    	        done = true;                
                NotifyListeners();
            }
		} catch (Exception e) {
			HSMLog.e(e);
		}
		// Requests another draw after every draw, even after an exception, so the boxes and list
		// keep updating.
		invalidate();
	}

	private void adjustGUIScalars(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}
	
	/**
	 * Numbers start at 1 in first-seen order of each data+symbology key, and a repeated key gets
	 * its stored number back. Only onStart clears the table.
	 */
	private int AssignFrameNumber(HSMDecodeResult decodeResult) {
	    int iNumber = 0;
	    String key = decodeResult.getBarcodeData() + decodeResult.getSymbology();
	    String value = frameNumHashTable.get(key);
	    if (value != null) {
	        iNumber = Integer.parseInt(value);
	    } else {
	        iNumber = frameNumHashTable.size() + 1;
	        frameNumHashTable.put(key, Integer.valueOf(iNumber).toString());
	    }
	    return iNumber;
	}

    private void NotifyListeners() {
    	
        HSMDecodeResult[] results = new HSMDecodeResult[uniqueResults.size()];
        for ( int i = 0; i < uniqueResults.size(); i++) {
        	results[i] = uniqueResults.get(i);
        }
        
        Bitmap[] images = new Bitmap[barcodeImages.size()];
        for ( int i = 0; i < barcodeImages.size(); i++) {
        	images[i] = barcodeImages.get(i);
        }
        
        for(PluginResultListener listener : getResultListeners()) {
            // Every listener must implement PanoramicDecodeResultListener. A failed cast is caught
            // in onDraw.
            PanoramicDecodeResultListener panoramicListener = (PanoramicDecodeResultListener) listener;
            panoramicListener.onPanoramicDecodeResult(results, images);
        }

        signalResultFound(20);
        // This is taken before onStart replaces barcodeImages with a new list, so the reference
        // keeps the finished set.
        lastBarcodeImages = barcodeImages;
        onStart();
    }
    
}
