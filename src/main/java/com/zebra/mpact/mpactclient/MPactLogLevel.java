/*
 * Levels of the client's log, from debug to warning.
 */
package com.zebra.mpact.mpactclient;

public enum MPactLogLevel {
    MPactLogLevelDebug, MPactLogLevelInfo, MPactLogLevelWarning
}
