package com.zebra.mpact.mpactclient;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A component that binds to MPactService through MPactClient.
 */
public interface MPactClientConsumer {
    /** Called once MPactService is bound and the client can be configured. */
    void onMPactClientServiceConnect();

    Context getApplicationContext();

    void unbindService( ServiceConnection connection );

    boolean bindService( Intent intent, ServiceConnection connection, int flags );
}
