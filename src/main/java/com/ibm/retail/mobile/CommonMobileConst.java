/*
 * Adds two things to the inherited bundle constants: the name of the mobile server configuration
 * bundle and a license notice string.
 */
package com.ibm.retail.mobile;

import com.velderen.amplify.util.BundleConstants;

public class CommonMobileConst extends BundleConstants
{
  public static final String MOBILE_SERVER_BUNDLE_NAME = "mobileserver";
  static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
}
