package com.zebra.mpact.mpactclient.ServerConnection;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;
import com.zebra.mpact.mpactclient.MPactLogger;

import java.io.PrintStream;

/**
 * PrintStream that sends the state machine's trace output to the MPactLogger.
 */
public class LoggerPrintStream extends PrintStream
{
    private MPactLogger logger = MPactLogger.getInstance();

    /**
     * Creates the instance.
     */
    public LoggerPrintStream()
    {
        // System.err is only the backing stream. Only println(String) is redirected to the logger;
        // every other print call still writes to System.err.
        super(System.err);
    }

    /**
     * Writes the String to the server log zone at debug level.
     *
     * @param x The String to write to the log.
     */
    @Override
    public synchronized void println(String x)
    {
        // Every trace line goes to the server zone at debug level, and the state name travels in
        // the text.
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, x);
    }
}
