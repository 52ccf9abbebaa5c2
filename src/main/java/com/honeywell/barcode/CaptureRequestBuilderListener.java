package com.honeywell.barcode;

import android.hardware.camera2.CaptureRequest;

/*
 * Callback that receives the capture request builder once it is available.
 */
public interface CaptureRequestBuilderListener {
    /**
     * Receives the camera2 request builder; implementers must match this capitalised name.
     */
    void OnCaptureRequestBuilderAvailable(
            CaptureRequest.Builder captureRequestBuilder);
}
