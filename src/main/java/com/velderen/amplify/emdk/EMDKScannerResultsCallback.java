/*
 * Receives each scan intent that an EMDK device delivers.
 */
package com.velderen.amplify.emdk;

import android.content.Intent;

public interface EMDKScannerResultsCallback {

	public abstract void onEMDKScanResult(Intent intent);

}
