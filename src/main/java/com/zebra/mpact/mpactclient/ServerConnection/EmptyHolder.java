/*
 * Declares a package-private class with no fields or methods.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

class EmptyHolder 
{
}
