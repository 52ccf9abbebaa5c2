/*
 * Unchecked exception with only the implicit constructor, so it carries no message.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

public final class ServerStateException extends RuntimeException
{
}
