/*
 * Unchecked exception, built bare or with a message, so callers never have to declare it.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

public final class ServerConnectionException extends RuntimeException
{
    public ServerConnectionException()
    {
        super();
    }

    public ServerConnectionException(String message)
    {
        super(message);
    }
}
