/*
 * An X509TrustManager whose client and server checks return without throwing for any chain and
 * auth type, and which reports an empty array of accepted issuers.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class AcceptAllTrustManager implements X509TrustManager {
    final ServerClient client;

    AcceptAllTrustManager(ServerClient client) {
        this.client = client;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
