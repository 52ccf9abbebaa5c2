package com.honeywell.barcode;

import android.graphics.Bitmap;

/*
 * Callback that receives a captured image bitmap.
 */
public interface ImageListener {
    /**
     * Receives a captured image as an Android Bitmap.
     */
    void onImageAvailable(Bitmap image);
}
