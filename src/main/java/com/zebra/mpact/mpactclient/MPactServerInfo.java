package com.zebra.mpact.mpactclient;

/**
 * Where and how to reach the MPact server.
 */
public class MPactServerInfo {
    private final String host;
    private final int port;
    private final boolean useHTTPS;
    private final boolean authenticate;
    private final String loginID;
    private final String password;
    private final boolean overrideSystemProxy;
    private final String proxyServerAddress;
    private final int proxyServerPort;

    /**
     * @param port -1 for the scheme's default port
     * @param authenticate false to accept any certificate and host name
     * @param overrideSystemProxy true to use the given proxy (none if its address is null) instead of the system's
     */
    public MPactServerInfo( String host, int port, boolean useHTTPS, boolean authenticate, String loginID, String password,
                            boolean overrideSystemProxy, String proxyServerAddress, int proxyServerPort ) {
        this.host = host;
        this.port = port;
        this.useHTTPS = useHTTPS;
        this.authenticate = authenticate;
        this.loginID = loginID;
        this.password = password;
        this.overrideSystemProxy = overrideSystemProxy;
        this.proxyServerAddress = proxyServerAddress;
        this.proxyServerPort = proxyServerPort;
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public boolean getUseHTTPS() { return useHTTPS; }

    public boolean getAuthenticate() { return authenticate; }

    public String getLoginID() { return loginID; }

    public String getPassword() { return password; }

    public boolean isOverrideSystemProxy() { return overrideSystemProxy; }

    public String getProxyServerAddress() { return proxyServerAddress; }

    public int getProxyServerPort() { return proxyServerPort; }
}
