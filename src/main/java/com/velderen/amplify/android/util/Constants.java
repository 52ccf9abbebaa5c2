package com.velderen.amplify.android.util;

public class Constants {
	public static final int SCAN_AND_SHOP_NOTIFICATION = 29;

	// names of intents to communicate with pretty HTML dialogs
	public static final String HTML_TO_DISPLAY = "HTML_TO_DISPLAY";
	/**
	 * dialog result
	 */
	public static final String HTML_BUTTON_PRESSED = "HTML_BUTTON_PRESSED";	
	/**
	 * information to attach to dialog result
	 */
	public static final String HTML_BUTTON_INFO = "HTML_BUTTON_INFO";
	
    // button options for pretty HTML dialogs
    public static final int DIALOG_NO_BUTTON = 99;
	/**
	 * Button option codes for the HTML dialogs. DIALOG_NO_BUTTON uses 99, so it must stay distinct
	 * from these values 1 to 3.
	 */
	public static final int DIALOG_YES_NO = 1; 
	public static final int DIALOG_OK_EQUALS_YES = 2;
	public static final int DIALOG_DONE = 3;
    static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Sample Retail Systems Ltd. (SRS)\n" 
        	+ "COPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.  All Rights Reserved.\n"
    	    + "US Government Users Restricted Rights - Use, duplication or\n"
    	    + "disclosure restricted by GSA ADP Schedule Contract with SRS Ltd.\n\n";
}
