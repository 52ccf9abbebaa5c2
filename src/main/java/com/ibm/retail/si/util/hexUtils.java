package com.ibm.retail.si.util;

/**
 * Hex conversion helpers for the RSS encryption classes.
 */
public class hexUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts the bytes to a string of two upper case hex digits per byte.
	 * @param data the bytes to convert
	 * @return the hex string
	 */
	public String convertToHex(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Returns the value (0 to 15) of one hex digit.
	 * @param digit the hex digit
	 * @return its value
	 * @throws IllegalArgumentException if the character is not a hex digit
	 */
	public char nibbleMunger(char digit)
	{
		int value = Character.digit(digit, 16);
		if (value < 0) {
			throw new IllegalArgumentException("Not a hex digit: " + digit);
		}
		return (char) value;
	}
}
