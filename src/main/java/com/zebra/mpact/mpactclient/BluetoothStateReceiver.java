/*
 * Reacts to Bluetooth adapter state broadcasts. Tracking pauses while the adapter is turning off
 * or off, and restarts once it is on again.
 */
package com.zebra.mpact.mpactclient;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses tracking while Bluetooth is off and resumes it when Bluetooth comes back on.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    private final MPactService service;

    BluetoothStateReceiver( MPactService service ) {
        this.service = service;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // A broadcast without the extra reads as ERROR, which matches no case and is ignored, as
        // is STATE_TURNING_ON.
        switch ( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR ) ) {
            case BluetoothAdapter.STATE_ON:
                // Tracking restarts only when the service's scanning flag is set.
                if ( service.scanning ) {
                    service.startTracking();
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                service.pauseTracking();
                break;
        }
    }
}
