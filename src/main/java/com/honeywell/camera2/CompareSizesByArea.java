package com.honeywell.camera2;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s by their area (width times height).
 */
public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.compare((long) lhs.getWidth() * lhs.getHeight(), (long) rhs.getWidth() * rhs.getHeight());
    }
}
