package com.velderen.amplify.datalogic;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.configuration.KeyboardWedge;
import com.datalogic.device.ErrorManager;
import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.Trigger;
import com.velderen.amplify.android.device.AbstractScanner;
import com.velderen.amplify.android.device.DedicatedScanner;
import com.velderen.amplify.android.device.Scanner;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * DataLogic barcode scanner.
 */
public class DataLogicScanner extends AbstractScanner implements DedicatedScanner {

    /**
     * Class label, for logging.
     */
    private static final String TAG = "DataLogicScanner";

    /**
     * If true, log the calling class/method for every enable/disable request.
     */
    private static final boolean LOG_CALLER = true;

    /**
     * If true, enable requests with non zero delays are discarded completely.
     */
    private static final boolean DISCARD_DELAYED_ENABLES = LOG_CALLER;

    /**
     * The minimum number of milliseconds to wait between enable requests.
     */
    private static final long MIN_ENABLE_INTERVAL_MILLIS = 100L;

    /**
     * The time in millis when enable was last called.
     */
    private static long sPreviousEnableTimeMillis = System.currentTimeMillis();

    /**
     * The singleton instance of this class.
     */
    private static DataLogicScanner sInstance = null;

    /**
     * Whether this object is enabled.
     */
    private volatile boolean mIsEnabled;

    /**
     * The firmware/SDK version.
     */
    private final String mVersion;

    // ---------------------------------------- DataLogic-specific
    /**
     * DataLogic barcode manager interface. Used to configure and control the
     * local scanner.
     */
    private final BarcodeManager mBarcodeManager;

    /**
     * DataLogic decode result listener.
     */
    private final ReadListener mReadListener;

    /**
     * The keyboard wedge configuration settings, for enabling and disabling the
     * wedge.
     */
    private final KeyboardWedge mKeyboardWedge;

    /**
     * The initial "enable" state of the keyboard wedge. This is restored when
     * this instance is closed.
     */
    private final boolean mInitialKeyboardWedgeState;

    /**
     * All triggers available when this instance was created.
     */
    private final Collection<Trigger> mTriggers;

    /**
     * The initial "enable" states of the triggers, mapped by ID. These are
     * restored when this instance is closed.
     */
    private final SparseBooleanArray mInitialTriggerState;

    /**
     * Get the singleton instance of this class.
     */
    private static synchronized Scanner getInstance(final Context context,
        final Map<String, String> config) {
        // Returns null when the DataLogic library is absent. sInstance then stays null, so each
        // later call probes again. A constructor failure propagates as a RuntimeException and also
        // leaves sInstance null.
        if (sInstance == null) {
            try {
                Class.forName("com.datalogic.decode.BarcodeManager");
                sInstance = new DataLogicScanner(context, config);
                Log.i(TAG, "Detected DataLogic device");
            } catch (final ClassNotFoundException e) {
                Log.i(TAG, "Unsupported device");
            }
        }
        return sInstance;
    }

    /**
     * Create a new instance.
     * 
     * @param localContext
     *            the activity context
     * @param config
     *            scanner configuration
     */
    private DataLogicScanner(final Context localContext,
        final Map<String, String> config) {

        // Firmware version
        super(localContext, config);
        final StringBuilder sb = new StringBuilder();
        // Registering a null receiver only returns the current sticky broadcast for this action,
        // or null if none exists. In that case mVersion stays empty.
        final Intent i = localContext
            .registerReceiver(null, new IntentFilter("com.datalogic.device.info.action.DEVICE_INFO"));
        if (i != null) {
            final String fw = i.getStringExtra("device_fw_version");
            final String sdk = i.getStringExtra("sdk_version");
            if (fw != null) {
                sb.append("Firmware version = ");
                sb.append(fw);
            }
            if (sdk != null) {
                // The separator goes in only when the firmware part is present, giving "Firmware
                // version = X, SDK version = Y" or just "SDK version = Y".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("SDK version = ");
                sb.append(sdk);
            }
        }

        mVersion = sb.toString();

        // With SDK exceptions on, any failure in the setup below lands in the catch and aborts
        // construction.
        ErrorManager.enableExceptions(true);
        try {
            // DataLogic
            mBarcodeManager = new BarcodeManager();
            mReadListener = new MyReadListener();

            mKeyboardWedge = new KeyboardWedge(mBarcodeManager);

            // Disable keyboard wedge, this application serves as the wedge...
            mInitialKeyboardWedgeState = mKeyboardWedge.enable.get();
            // The state read above must be captured before this overwrite, since close() writes it
            // back.
            mKeyboardWedge.enable.set(false);
            mKeyboardWedge.store(mBarcodeManager, false);

            // Disable all physical triggers, remembering their initial state.

            final KeyboardManager km = new KeyboardManager();

            // Trigger states are keyed by ID; a repeated ID keeps the last value seen.
            mInitialTriggerState = new SparseBooleanArray();
            mTriggers = new HashSet<Trigger>();
            for (final Trigger trigger : km.getAvailableTriggers()) {
                mInitialTriggerState.put(trigger.getId(), trigger.isEnabled());
                trigger.setEnabled(false);
                mTriggers.add(trigger);
            }
        } catch (final Exception ex) {
            // Setup failures surface as an unchecked exception, and getInstance() does not catch
            // it.
            throw new RuntimeException("Error initializing instance: "
                + ex.getMessage(), ex);
        }

        Log.i(TAG, "Created new instance, " + mVersion);
    }

    @Override
    public synchronized void cancelScan() {
        Log.i(TAG, "cancelScan()");
        // An instance counts as closed once it is no longer the singleton, whether sInstance was
        // cleared or replaced.
        if (this != sInstance) {
            Log.e(TAG, "This scanner is closed!");
        } else if (mBarcodeManager != null) {
            try {
                mBarcodeManager.stopDecode();
            } catch (final Exception ex) {
                Log.e(TAG, "Error canceling scan: " + ex.getMessage(), ex);
            }
        } else {
            Log.w(TAG, "Can't cancel scan: no BarcodeManager");
        }
    }

    /**
     * Lock order is class, then instance. Holding the class lock keeps getInstance() from creating
     * a new instance until the restore below finishes. The instance lock waits out any
     * setEnabled() in progress, including its sleeps.
     */
    @Override
    public void close() {
        // "Global" lock
        synchronized (DataLogicScanner.class) {
            synchronized (this) {
                Log.i(TAG, "close()");
                if (this != sInstance) {
                    Log.e(TAG, "This scanner is already closed!");
                } else {
                    // Clear the singleton instance. The global lock keeps
                    // getInstance() from creating a new one until this one
                    // is fully closed.
                    sInstance = null;

                    super.close();

                    if (mBarcodeManager != null) {
                        mBarcodeManager.removeReadListener(mReadListener);

                        // Restore physical trigger enable settings
                        final KeyboardManager km = new KeyboardManager();
                        // This iterates the triggers present now, not mTriggers. An ID not
                        // recorded at creation reads as false from the SparseBooleanArray default,
                        // so that trigger is left disabled.
                        for (final Trigger trigger : km
                            .getAvailableTriggers()) {
                            trigger.setEnabled(mInitialTriggerState
                                .get(trigger.getId()));
                        }
                        // Restore the initial keyboard wedge state
                        mKeyboardWedge.enable.set(mInitialKeyboardWedgeState);
                        mKeyboardWedge.store(mBarcodeManager, false);
                    }
                }
            }
        }
    }

    @Override
    public synchronized String getVersion() {
        return mVersion;
    }

    @Override
    public synchronized boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Holds the instance lock for the whole call, including both sleeps, so other synchronized
     * calls on this scanner wait.
     */
    @Override
    public synchronized void setEnabled(final boolean enable,
        final int delay) {

        // DISCARD_DELAYED_ENABLES mirrors LOG_CALLER. As set, any positive delay returns here
        // without touching mIsEnabled or the hardware, so only delay <= 0 reaches the rest.
        if (DISCARD_DELAYED_ENABLES && (delay > 0)) {
            return;
        }

        // Set before the closed check below, so a closed instance still reports the last requested
        // state from isEnabled().
        mIsEnabled = enable;

        String calledFrom = null;

        if (LOG_CALLER) {
            // Determine who called this method from a different class...
            final String me = getClass().getName();
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            try {
                final int len = stack.length;
                for (int i = 2; i < len; ++i) {// 0, 1 are "Thread" and "me"
                    final String className = stack[i].getClassName();
                    // startsWith(me) also skips inner classes such as
                    // DataLogicScanner$MyReadListener.
                    if (className.startsWith(me) || // this class
                        className.startsWith("com.velderen.amplify.android.device.AbstractScanner")) {
                        continue; // or its base class
                    } else {
                        // For a class with no package, lastIndexOf gives -1 and substring(0) keeps
                        // the whole name; "a.b.Caller" becomes "Caller".
                        final int iLastPeriod = className.lastIndexOf('.');
                        final String shortClassName = className
                            .substring(iLastPeriod + 1);
                        calledFrom = shortClassName + '.' + stack[i].getMethodName() + "()";
                        break;
                    }
                }
            } catch (final Exception ex) {
                Log.w(TAG, "Failed to determine caller: " + ex.getMessage(), ex);
            }
        }

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag and carries on with the request instead of aborting
                // it.
                Thread.currentThread().interrupt();
            }
        }

        // Pause here until the minimum interval has elapsed since the
        // previous enable request.
        final long timeSinceLastEnableMillis = System
            .currentTimeMillis() - sPreviousEnableTimeMillis;

        // sPreviousEnableTimeMillis is static, shared by all instances, and starts at class load.
        // Example: the last request finished at 1000 ms and now is 1040 ms, so this sleeps 60 ms.
        if (timeSinceLastEnableMillis < MIN_ENABLE_INTERVAL_MILLIS) {
            try {
                Thread.sleep(MIN_ENABLE_INTERVAL_MILLIS
                    - timeSinceLastEnableMillis);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        Log.i(TAG, ("setEnabled(" + enable)
            + (delay > 0 ? (", " + delay) : "")
            + ")"
            + ((calledFrom != null)
                ? (" for " + calledFrom)
                : ""));

        // Checked after the waits. close() needs this instance's lock, so the result holds until
        // the method returns.
        if (this != sInstance) {
            Log.e(TAG, "This scanner is closed!");
            return;
        } else {

            // Scan triggers (IDs 0-3) follow the scanner state, all other
            // triggers stay off. When enabling, keep the keyboard wedge off
            // and listen for reads; when disabling, stop any scan in progress.

            for (final Trigger trigger : mTriggers) {
                final int id = trigger.getId();
                switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                    trigger.setEnabled(enable);
                    break;
                default:
                    trigger.setEnabled(false);
                }
            }

            // The wedge is forced off on every enable, not only in the constructor.
            if (enable) {
                mKeyboardWedge.enable.set(false);
                mKeyboardWedge.store(mBarcodeManager, false);
                mBarcodeManager.addReadListener(mReadListener);
            } else {
                // Decoding stops before the listener is detached.
                mBarcodeManager.stopDecode();
                mBarcodeManager.removeReadListener(mReadListener);
            }
        }

        // Stamped after the hardware calls, so the interval counts from the end of the last
        // request. A closed instance returns above and leaves the stamp unchanged.
        if (LOG_CALLER) {
            sPreviousEnableTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void scan() {
        Log.i(TAG, "scan()");
        if (this != sInstance) {
            Log.e(TAG, "This scanner is closed!");
        } else if (null != mBarcodeManager) {
            try {
                mBarcodeManager.startDecode();
            } catch (final Exception ex) {
                Log.e(TAG, "Error starting scan: " + ex.getMessage(), ex);
            }
        } else {
            Log.w(TAG, "Can't start scan: no BarcodeManager");
        }
    }

    /**
     * Handles the decode results from the DataLogic hardware
     */
    private class MyReadListener implements ReadListener {

        /**
         * onRead is not synchronized, so it does not wait for setEnabled()'s sleeps. The codes
         * match what EMDKScanner produces for the shared symbologies, so listeners see one
         * numbering on either device.
         */
        @Override
        public void onRead(final DecodeResult aResult) {
            // GS1 DataBar, also used for expanded when that is not enabled
            String symbology = "14";

            switch (aResult.getBarcodeID()) {

            case INTERLEAVED25:
                symbology = "10";
                break;

            case UPCA: // UPC-A
                symbology = "1";
                break;

            case UPCE: // UPC-E
                symbology = "2";
                break;

            // ---------------- EAN-8 ----------------
            case EAN8: // EAN-8
                symbology = "8";
                break;

            case EAN13: // EAN-13
                symbology = "9";
                break;

            case CODE39: // Code 39
                symbology = "11";
                break;
            case CODE128: // Code 128
                symbology = "12";
                break;
            case PDF417: // Standard PDF 417
            case MICROPDF417: // Micro PDF 417
                symbology = "13";
                break;

            case GS1_14: // GS1 DataBar
            case COMPOSITE_GS1_14_A: // Composite GS1 DataBar (A)
            case COMPOSITE_GS1_14_B: // Composite GS1 DataBar (B)
                symbology = "14";
                break;
            case GS1_128: // UCC/EAN 128 (GS1-128)
            case COMPOSITE_GS1_128_A: // UCC/EAN 128 (GS1-128)
            case COMPOSITE_GS1_128_B: // UCC/EAN 128 (GS1-128)
            case COMPOSITE_GS1_128_C: // UCC/EAN 128 (GS1-128)
                symbology = "15";
                break;
            case QRCODE: // Quick Response (QR) code
            case MICRO_QR: // Micro QR Code
                symbology = "16";
                break;
            case CODABAR: // Codabar (NW - 7)
                symbology = "18";
                break;
            case CODE93: // Code 93
                symbology = "19";
                break;
            case UPCE_ADDON2: // UPC-E with Add-on 2
            case UPCE_ADDON5: // UPC-E with Add-on 5
                symbology = "21";
                break;
            case UPCA_ADDON2: // UPC-A with Add-on 2
            case UPCA_ADDON5: // UPC-A with Add-on 5
                symbology = "20";
                break;
            case DISCRETE25: // Discrete 2-of-5
                symbology = "17";
                break;
            case EAN13_ADDON2: // EAN-13 with Add-on 2
            case EAN13_ADDON5: // EAN-13 with Add-on 5
                symbology = "23";
                break;
            case EAN8_ADDON2: // EAN-8 with Add-on 2
            case EAN8_ADDON5: // EAN-8 with Add-on 5
                symbology = "22";
                break;

            case MAXICODE: // Maxicode
                symbology = "26";
                break;
            case MSI: // MSI
                symbology = "27";
                break;
            case GS1_EXP: // GS1-DataBar Expanded
            case COMPOSITE_GS1_EXP_A: // Composite GS1-DataBar Expanded (A)
            case COMPOSITE_GS1_EXP_B: // Composite GS1-DataBar Expanded (B)
                // When this reports false, the initial "14" is kept, so Expanded is reported as
                // plain DataBar.
                if (isRssExpanSymbologyEnabled()) {
                    symbology = "29";
                }
                break;
            default:
                symbology = "0"; // unknown
            }

            // trim() drops leading and trailing characters at or below U+0020, including line ends
            // and any control characters at the edges.
            String data = aResult.getText().trim();

            Log.i(TAG, "Scanned barcode: symbology=" + symbology + ", data=" + data);

            notifyListeners(symbology, data);
        }
    }
}
