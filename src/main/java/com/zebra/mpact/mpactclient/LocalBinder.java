package com.zebra.mpact.mpactclient;

import android.os.Binder;

/**
 * Hands the in-process MPactService to the clients that bind to it.
 */
class LocalBinder extends Binder {
    private final MPactService service;

    LocalBinder( MPactService service ) {
        this.service = service;
    }

    MPactService getService() {
        return service;
    }
}
