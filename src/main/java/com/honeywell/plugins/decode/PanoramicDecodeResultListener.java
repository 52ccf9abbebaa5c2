/*
 * Callback that receives a finished panoramic scan's unique decode results and their barcode
 * images.
 */
package com.honeywell.plugins.decode;

import android.graphics.Bitmap;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface PanoramicDecodeResultListener extends PluginResultListener {
    /**
     * Both arrays share one order, so images[i] is the image captured when result[i] was
     * collected.
     */
    public void onPanoramicDecodeResult(HSMDecodeResult [] result, Bitmap[] images);
}
