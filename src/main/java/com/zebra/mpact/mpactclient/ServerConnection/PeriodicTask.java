/*
 * Timer job: each tick, on the timer's own thread, asks the client to start polling.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.TimerTask;

class PeriodicTask extends TimerTask {

    final ServerClient client;

    PeriodicTask(ServerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.startPolling();
    }
}
