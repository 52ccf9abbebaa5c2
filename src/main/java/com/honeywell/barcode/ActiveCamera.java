/*
 * Lists the two cameras, rear-facing and front-facing, that can be selected as active.
 */
package com.honeywell.barcode;

public enum ActiveCamera {
    REAR_FACING,
    FRONT_FACING;

    private ActiveCamera() {
    }
}
