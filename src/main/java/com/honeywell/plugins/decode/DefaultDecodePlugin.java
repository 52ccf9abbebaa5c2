package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;

/**
 * The default decode plugin simply returns the immediate result of a decode
 * with no "bells and whistles".
 */
public class DefaultDecodePlugin extends DecodeBasePlugin {
    
    /**
     * Standard class constructor -- simply invokes the base class instance.
     * 
     * @param appContext the application context being used.
     */
    public DefaultDecodePlugin(Context appContext) {
        super(appContext);
    }
    
    /**
     * Called via the base class when an plugin is started into the pipeline. 
     */
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * Called via the base class when an plugin is stopped into the pipeline. 
     */
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Called via the base class when an plugin is destroyed into the pipeline. 
     */
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Every decode beeps and notifies, with no duplicate filtering. Any exception, including one
     * from the base call, is logged and not passed to the caller.
     */
    protected void onDecode(HSMDecodeResult [] result) {
        try {
            super.onDecode(result); 
            beepIfSoundEnabled();
            notifyListeners(result);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
    
    protected void onDecodeFailed() {
        super.onDecodeFailed();
    }
    
    protected void onImage(byte [] data, int width, int height) {
        super.onImage(data, width, height);
    }
    
    private void notifyListeners(HSMDecodeResult [] result) {
        try {
            // finish() runs before any listener is called, so it still runs if a listener throws.
            finish();
            for(PluginResultListener listener : getResultListeners()) {
                // Every registered listener must implement DecodeResultListener. A
                // ClassCastException is caught below, and the remaining listeners are then not
                // called.
                DecodeResultListener decodeResultListener = (DecodeResultListener) listener;
                decodeResultListener.onHSMDecodeResult(result);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
}
