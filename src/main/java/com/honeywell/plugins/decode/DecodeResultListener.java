package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Listener callback definition for decode results.
 * Used in conjunction with <code>DecodeBasePlugin</code>
 *
 */
public interface DecodeResultListener extends PluginResultListener {
    /**
     * Called when the invoked <code>DecodeBasePlugin</code> achieves a decode.
     * @param decodeResult Array of <code>HSMDecodeResult</code> detailing what was decoded.
     */
    public void onHSMDecodeResult(HSMDecodeResult [] decodeResult);
}
