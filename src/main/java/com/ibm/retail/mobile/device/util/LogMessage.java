package com.ibm.retail.mobile.device.util;

/**
 * The Class logMessage.
 */
public class LogMessage {
	
	/**
	 * Gets the.
	 *
	 * @param id the id
	 * @param ss the ss
	 * @return the string
	 */
	public static String get(String id, String ss) {
		// No null handling here: a null id or text appears as "null" in the result.
		return id + ": " + ss;
	}

	/**
	 * Instantiates a new log message.
	 *
	 * @param id the id
	 * @param ss the ss
	 */
	public LogMessage(String id, String ss) {
		this.id = id;
		if (this.id == null) {
			// The placeholder keeps a visible prefix in toString; a null message is not replaced
			// and prints as "null".
			this.id = "????????????????";
		}
		msg = ss;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return id + ": " + msg;
	}

	/** The msg. */
	protected String msg;
	
	/** The id. */
	protected String id;

	/** The Constant COPYRIGHT. */
	static final String COPYRIGHT = "\n\n" +
		"COPYRIGHT (C) 1996, 2012 Example Retail Systems, Ltd.\n\n";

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
