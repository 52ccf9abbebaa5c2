/*
 * Groups package-private int constants naming decoder revision components; the values run 0, 1, 2
 * and 4.
 */
package com.honeywell.barcode;

final class DCLDecoderRevision {
    public static final int JNI_LAYER = 0;
    public static final int CONTROL_LOGIC = 1;
    public static final int FULL_DECODER = 2;
    public static final int FAST_DECODER = 4;

    DCLDecoderRevision() {
    }
}
