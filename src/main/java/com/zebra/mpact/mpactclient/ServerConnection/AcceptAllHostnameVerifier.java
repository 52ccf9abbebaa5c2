/*
 * Hostname verifier that approves every hostname and session by returning true; the client
 * installs it as the HTTPS default when certificate checks are turned off.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {
    final ServerClient client;

    AcceptAllHostnameVerifier(ServerClient client) {
        this.client = client;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
