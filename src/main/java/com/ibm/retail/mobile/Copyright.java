/*
 * Holds only license notice strings. The two short constants carry identical text, as do the two
 * long ones, so either name of a pair gives the same value.
 */
package com.ibm.retail.mobile;

public class Copyright
{
  public static final String COPYRIGHT_SHORT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  public static final String IBM_COPYRIGHT_SHORT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  public static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
  public static final String IBM_COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
}
