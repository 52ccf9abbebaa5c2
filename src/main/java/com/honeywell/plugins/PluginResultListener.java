package com.honeywell.plugins;

/**
 * Allows access to data returned by a finished plugin
 * 
 */
public interface PluginResultListener
{
}
