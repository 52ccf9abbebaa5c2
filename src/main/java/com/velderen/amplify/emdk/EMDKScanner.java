/*
 * Connects a device that has the EMDK library to the app's scanner interface through a lazily
 * created singleton. The instance owns an EMDKDevice whose result callback turns each scan intent
 * into a numeric symbology code plus the decoded text, and passes both to notifyListeners.
 * Starting and stopping a scan send soft-trigger broadcasts through the device's context. Enabling
 * and disabling go to EMDKDevice.setScannerHardware, along with a short name for the outside
 * caller taken from the stack. close clears the singleton under the class lock, so a later
 * getInstance call builds a fresh instance.
 */
package com.velderen.amplify.emdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velderen.amplify.android.device.AbstractScanner;
import com.velderen.amplify.android.device.DedicatedScanner;
import com.velderen.amplify.android.device.Scanner;

import java.util.Map;

/**
 * Scanner implementation using EMDK.
 */
public class EMDKScanner extends AbstractScanner implements DedicatedScanner {

    /** Android tag for logging. */
    private static final String TAG = "EMDKScanner";

    /** The singleton instance. */
    private static EMDKScanner sInstance;

    /** Whether the scanner is enabled. */
    private volatile boolean mIsEnabled;

    /** The EMDK device proxy. */
    private EMDKDevice mEMDKDevice;

    /**
     * Get the singleton instance of this class.
     */
    private static synchronized Scanner getInstance(final Context context,
        final Map<String, String> config) {
        // This static synchronized method holds the same class lock that close takes, so creating
        // an instance and closing one never interleave.
        if (sInstance == null) {
            try {
                // Probes for the EMDK library. If it is absent, only the log line runs, sInstance
                // stays null and null is returned.
                Class.forName("com.symbol.emdk.EMDKManager");

                sInstance = new EMDKScanner(context, config);

                Log.i(TAG, "Detected EMDK device");
            } catch (final ClassNotFoundException e) {
                Log.i(TAG, "Unsupported device");
            }
        }
        return sInstance;
    }

    /**
     * constructor.
     */
    private EMDKScanner(final Context localContext, final Map<String, String> config) {
        super(localContext, config);

        // Any failure from building the device or setting the callback is rethrown unchecked.
        // getInstance catches only ClassNotFoundException, so the error reaches its caller and
        // sInstance stays null.
        try {
            mEMDKDevice = new EMDKDevice(localContext);

            mEMDKDevice.setOnEMDKScanResultCallback(new EMDKScannerResultsCallbackImpl());

        } catch (final Exception ex) {
            throw new RuntimeException("Error initializing instance: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void scan() {
        // Fire-and-forget broadcast that asks for a scan to start. Nothing comes back here;
        // decoded data arrives later through the result callback.
        final Intent i = new Intent();
        i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER",
            "START_SCANNING");
        mEMDKDevice.getContext().sendBroadcast(i);
    }

    @Override
    public void cancelScan() {
        // Same action as scan, with STOP_SCANNING as the parameter.
        final Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER",
            "STOP_SCANNING");
        mEMDKDevice.getContext().sendBroadcast(intent);
    }

    @Override
    public void close() {
        synchronized (EMDKScanner.class) {
            Log.i(TAG, "Closing");
            // The singleton is cleared before the device is closed. Because getInstance needs the
            // same class lock, it waits until both steps finish before it can create a new
            // instance.
            sInstance = null;

            mEMDKDevice.close();
            Log.i(TAG, "Closed");
        }
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setEnabled(final boolean enable, final int delay) {
        // The flag is set before any hardware work, so isEnabled reports the requested state even
        // if the hardware call that follows fails.
        mIsEnabled = enable;

        // Stays UNKNOWN when every frame belongs to this class or to AbstractScanner.
        String calledFrom = "UNKNOWN";

        //
        // Determine who called this method
        //
        final String me = getClass().getName();
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        try {
            final int len = stack.length;
            // Frames whose class name starts with this class's name, which also covers its inner
            // classes, or with AbstractScanner are skipped. The first other frame is used. For
            // example, class a.b.Foo with method bar gives "Foo.bar()".
            for (int i = 2; i < len; ++i) { // Skip over "Thread", "me"
                final String className = stack[i].getClassName();
                if (className.startsWith(me) || // Skip over this class
                    className.startsWith("com.velderen.amplify.android.device.AbstractScanner")) {
                    // and its base class
                    continue;
                } else {
                    final int iLastPeriod = className.lastIndexOf('.');
                    // If the class has no package, lastIndexOf returns -1 and substring(0) keeps
                    // the whole name.
                    final String shortClassName = className.substring(iLastPeriod + 1);
                    calledFrom = shortClassName + '.' + stack[i].getMethodName() + "()";
                    break;
                }
            }
        } catch (final Exception ex) {
            Log.w(TAG, "Failed to detemine caller: " + ex.getMessage(), ex);
        }

        //
        // Activate/Deactivate Hardware
        //
        EMDKDevice.setScannerHardware(calledFrom, mEMDKDevice.getContext(), enable, delay);
    }

    /**
     * EMDK Scanner Results Callback Implementation
     * 
     */
    private class EMDKScannerResultsCallbackImpl implements EMDKScannerResultsCallback {

        @Override
        public void onEMDKScanResult(final Intent nativeScanData) {
            // Either extra may be null. The mapping method handles that case by returning "0".
            final String decodedData = nativeScanData
                .getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");

            // Scanner symbologies are labeled LABEL-TYPE-<type>,
            // where <type> may be UPCA, UPCE0, UPCE1, etc.
            final String emdkScannerSymbology = nativeScanData
                .getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
            Log.i(TAG, "Scan received: native symbology = \"" + emdkScannerSymbology
                + "\", data = \"" + decodedData + "\"");

            // Map symbology
            final String mappedSymbology = mapMotorolaMC40BarcodeSymbology(emdkScannerSymbology,
                decodedData);
            Log.i(TAG, "Mapped native symbology to \"" + mappedSymbology + "\"");

            // Listeners receive the decoded text exactly as it was read from the intent, without
            // trimming.
            notifyListeners(mappedSymbology, decodedData);
        }

        /**
         * Returns a String code representing the symbology type
         * 
         * @param barcodeSymbology
         *            The symbology of the barcode
         * @param barcodeData
         *            The ASCII data of the barcode
         * @return The correct symbology String code based upon the symbology
         *         and barcode data specified, or 0 (unknown) if it can't be
         *         mapped
         */
        protected String mapMotorolaMC40BarcodeSymbology(final String barcodeSymbology,
            final String barcodeData) {

            // Default result. It is returned for null inputs, a missing prefix, a missing type, or
            // an unrecognized type.
            String symbology = "0";

            if (barcodeSymbology != null && barcodeData != null) {

                // Look for our identifier string
                final String lookFor = "LABEL-TYPE-";
                // indexOf matches the prefix anywhere in the string, not only at its start.
                final int loc = barcodeSymbology.indexOf(lookFor);

                // If we don't find it, the string does not make sense, bail!
                if (loc == -1) {
                    Log.e(TAG, "ERROR: EMDK Scanner Symbology ("
                        + barcodeSymbology + ") missing prefix " + lookFor);
                    return symbology;
                }

                // If we only find it, but no symbology string, bail!
                if (barcodeSymbology.length() <= lookFor.length()) {
                    Log.e(TAG, "ERROR: EMDK Scanner Symbology ("
                        + barcodeSymbology + ") missing symbology type");
                    return symbology;
                }

                // Grab just the name of the MC40 scanner symbology
                final String scannerSymb = barcodeSymbology
                    .substring(loc + lookFor.length());

                // Now, map
                if (scannerSymb.equals("UPCA")) {
                    // Data length separates plain codes from add-on variants. For example, 14
                    // characters of UPCA data map to "20", while 12 map to "1".
                    if (barcodeData.length() > 12) {
                        symbology = "20";
                    } else {
                        symbology = "1";
                    }
                } else if (scannerSymb.equals("UPCE0") ||
                    scannerSymb.equals("UPCE1")) {
                    // UPCE0 and UPCE1 share one mapping. Data longer than 8 characters counts as
                    // UPC-E with an add-on.
                    if (barcodeData.length() > 8) {
                        symbology = "21";
                    } else {
                        symbology = "2";
                    }
                } else if (scannerSymb.equals("EAN8")) {
                    if (barcodeData.length() > 8) {
                        symbology = "22";
                    } else {
                        symbology = "8";
                    }
                } else if (scannerSymb.equals("EAN13")) {
                    // EAN-13 data longer than its 13 digits is treated as carrying an add-on and
                    // maps to "23".
                    if (barcodeData.length() > 13) {
                        symbology = "23";
                    } else {
                        symbology = "9";
                    }
                } else if (scannerSymb.equals("CODE39")) {
                    symbology = "11";
                } else if (scannerSymb.equals("CODE93")) {
                    symbology = "19";
                } else if (scannerSymb.equals("PDF417")) {
                    symbology = "13";
                } else if (scannerSymb.equals("CODABAR")) {
                    symbology = "18";
                } else if (scannerSymb.equals("MAXICODE")) {
                    symbology = "26";
                } else if (scannerSymb.equals("MSI")) {
                    symbology = "27";
                } else if (scannerSymb.equals("CODE128")) {
                    symbology = "12";
                } else if (scannerSymb.equals("EAN128")) {
                    symbology = "15";
                } else if (scannerSymb.equals("I2OF5") ||
                    scannerSymb.equals("Interleaved 2of5")) {
                    symbology = "10";
                } else if (scannerSymb.equals("QRCODE")) {
                    symbology = "16";
                } else if (isRssExpanSymbologyEnabled() &&
                    (scannerSymb.startsWith("GS1-DATABAR-EXP") || scannerSymb
                        .startsWith("GS1 DataBar Expanded"))) {
                    symbology = "29";
                } else if (scannerSymb.startsWith("GS1-DATABAR") ||
                    scannerSymb.startsWith("GS1 DATABAR")) {
                    symbology = "14";
                } else {
                    // Unrecognized types are only logged, and the default "0" is returned.
                    Log.e(TAG, "ERROR: UNKNOWN EMDK Scanner Symbology ("
                        + barcodeSymbology + ")");
                }
            } else {
                Log.e(TAG, "Either EMDK scanner symbology or data is null...Symbology = "
                    + barcodeSymbology + " data >" + barcodeData + "<");
            }

            return symbology;
        }
    }
}
