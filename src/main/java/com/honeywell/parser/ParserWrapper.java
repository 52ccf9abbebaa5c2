/*
 * Declares the JNI native methods for four parsers. Each parser has a version query and a parse
 * call that returns text; the last one takes a String instead of bytes and a length.
 */
package com.honeywell.parser;

public class ParserWrapper {
	public static native String GetEZDLVersion();

	public static native String GetEZBCBPVersion();

	public static native String GetEZMVVersion();
	
	public static native String GetMRZVersion();
	
	public static native String ParseEZDLRawData(byte[] rawData, int length);

	public static native String ParseEZBCBPRawData(byte[] rawData, int length);
	
	public static native String ParseEZMVRawData(byte[] rawData, int length);
	
	public static native String ParseMRZRawData(String rawData);
}
