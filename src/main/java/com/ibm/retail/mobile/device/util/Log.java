package com.ibm.retail.mobile.device.util;

/**
 * The Class log.
 */
public class Log {

	/**
	 * Instantiates a new log.
	 *
	 * @param cls the cls
	 */
	public Log(Class cls) {
		// The tag is the simple class name, so classes with the same simple name in different
		// packages share one tag.
		className = cls.getSimpleName();
	}

	/**
	 * Info.
	 *
	 * @param ss the ss
	 */
	public void info(String ss) {
		android.util.Log.i(className, ss);
	}

	/**
	 * Debug.
	 *
	 * @param ss the ss
	 */
	public void debug(String ss) {
		android.util.Log.d(className, ss);

	}

	/**
	 * Warn.
	 *
	 * @param ss the ss
	 */
	public void warn(String ss) {
		android.util.Log.w(className, ss);

	}

	/**
	 * Error.
	 *
	 * @param ss the ss
	 */
	public void error(String ss) {
		android.util.Log.e(className, ss);

	}

	/**
	 * Is info enabled.
	 *
	 * @return true, if is info enabled
	 */
	public boolean isInfoEnabled() {
		// Fixed at false whatever the system log level; callers that check it first skip their
		// info calls, while info() itself still writes.
		return false;
	}

	/**
	 * Is debug enabled.
	 *
	 * @return true, if is debug enabled
	 */
	public boolean isDebugEnabled() {
		// Follows the per-tag level from system properties, which is INFO unless raised, so this
		// is normally false.
		return android.util.Log.isLoggable(className, android.util.Log.DEBUG);
	}

	/**
	 * Is warn enabled.
	 *
	 * @return true, if is warn enabled
	 */
	public boolean isWarnEnabled() {
		return android.util.Log.isLoggable(className, android.util.Log.WARN);
	}

	/**
	 * Is trace enabled.
	 *
	 * @return true, if is trace enabled
	 */
	public boolean isTraceEnabled() {
		// Fixed at false like isInfoEnabled, while trace() still writes.
		return false;
	}

	/**
	 * Trace.
	 *
	 * @param ss the ss
	 */
	public void trace(String ss) {
		// Trace output goes out at debug priority, so logcat shows it the same as debug output.
		android.util.Log.d(className, ss);

	}

	/**
	 * Trace.
	 *
	 * @param ss the ss
	 * @param e the e
	 */
	public void trace(String ss, Throwable e) {
		android.util.Log.d(className, ss, e);
	}

	/**
	 * Info.
	 *
	 * @param ss the ss
	 * @param e the e
	 */
	public void info(String ss, Throwable e) {
		android.util.Log.i(className, ss, e);
	}

	/**
	 * Warn.
	 *
	 * @param ss the ss
	 * @param e the e
	 */
	public void warn(String ss, Throwable e) {
		android.util.Log.w(className, ss, e);
	}

	/**
	 * Debug.
	 *
	 * @param ss the ss
	 * @param e the e
	 */
	public void debug(String ss, Throwable e) {
		android.util.Log.d(className, ss, e);
	}

	/**
	 * Error.
	 *
	 * @param ss the ss
	 * @param e the e
	 */
	public void error(String ss, Throwable e) {
		android.util.Log.e(className, ss, e);
	}

	/** The class name. */
	protected String className;

	/** The Constant COPYRIGHT. */
	static final String COPYRIGHT = "\n\n" +
		"LICENSED MATERIALS - PROPERTY OF Example Retail Systems, Ltd. (ERS)\n" +
		"COPYRIGHT (C) 1996, 2012 Example Retail Systems, Ltd.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with ERS, Ltd.\n\n";

	/**
	 * Copyright.
	 *
	 * @return the string
	 */
	@SuppressWarnings("unused")
	static String copyright() {
		return COPYRIGHT;
	}
}
