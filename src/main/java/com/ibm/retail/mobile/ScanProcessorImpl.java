/*
 * Classifies a scanned label into one of the ScanProcessor categories using one ordered chain of
 * tests. One shared instance is created through a factory. Its constructor reads a mobileserver
 * bundle setting that decides whether type 14 labels are classified or simply marked unknown. Any
 * path that leaves the category null falls back to a numeric test.
 */
package com.ibm.retail.mobile;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.util.Log;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.ibm.retail.si.util.AEFException;

public class ScanProcessorImpl
  implements ScanProcessor
{
  private static final Log log = new Log(ScanProcessorImpl.class);
  static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  protected boolean enable_RSS14_BarCodes;
  protected static ScanProcessor instance;

  /**
   * The first call creates the instance through the factory under the key scanProcessor; later
   * calls return that cached object.
   */
  public static ScanProcessor getInstance()
    throws DeviceException
  {
    if (instance == null) {
      instance = (ScanProcessor)FactoryImpl.getInstance().createObject("scanProcessor");
    }
    return instance;
  }

  public ScanProcessorImpl()
    throws DeviceException
  {
    try
    {
      // If the bundle cannot be read, the flag keeps its default of false.
      this.enable_RSS14_BarCodes = AEFBundleFactory.getBundle("mobileserver").getConfigBoolean("enable.RSS14.barcodes", false);
    }
    catch (AEFException e) {
      log.warn("Could not read bundle mobileserver");
    }
  }

  public String getLabelCategory(String type, String data)
  {
    if (log.isDebugEnabled()) {
      log.debug("Scan label length = " + data.length());
    }
    boolean numericRc = MobileUtilCommon.getInstance().isNumeric(data);

    String category = null;

    // Type 0 is tested before the loyalty-card check, so type 0 data is never classed as a loyalty
    // card.
    if (type.equals("0"))
    {
      category = "unknown";
     } else if (MobileUtilCommon.getInstance().isLoyaltyCard(type, data, true)) {
      category = "loyaltyCard";
    }
    else if (type.equals("14")) {
      if (this.enable_RSS14_BarCodes) {
        // A coupon needs at least 25 characters starting with 8110; a 16-character label that
        // fails this test becomes a long barcode.
        if ((data.length() >= 25) && (data.startsWith("8110")))
        {
          category = "coupon";
        }
        else if (data.length() > 15) {
          category = "long_barcode";
        }
        else if (MobileUtilCommon.getInstance().isNumeric(data))
        {
          category = "item";
        }
        else
        {
          category = "unknown";
        }
      }
      else {
        category = "unknown";
      }
    }
    else if (type.equals("16"))
    {
      category = "qr_barcode";
    }
    else if (((type.equals("1")) && (data.length() == 12) && (data.substring(0, 2).equals("99"))) || ((type.equals("1")) && (data.length() > 9) && (data.substring(0, 1).equals("5"))) || ((type.equals("1")) && (data.length() > 9) && (data.substring(0, 1).equals("1")) && (data.substring(1, 2).equals("0")) && (data.substring(2, 3).equals("0")) && (data.substring(3, 4).equals("0")) && (data.substring(4, 5).equals("0")) && (data.substring(5, 6).equals("0"))))
    {
      category = "coupon";
    }
    else if (type.equals("15"))
    {
      // This is the length after the 4-character prefix. A 10-character label starting with 8100
      // leaves 6 and is a coupon; any other label stays null for the fallback below.
      int data_length = data.length() - 4;
      if (((data.startsWith("8100")) && (data_length == 6)) || ((data.startsWith("8101")) && (data_length == 10)) || ((data.startsWith("8102")) && (data_length == 2)) || ((data.startsWith("8110")) && (data_length <= 30)))
      {
        category = "coupon";
      }
      else
        category = null;
    }
   
	else if (type.equals("12"))
    {
      if (data.length() > 0) {
        if (!numericRc)
        {
          category = "unknown";
        }
        else if (data.length() == SSSCALE_BARCODE_LENGTH)
        {
          category = "item";
        }
        else if ((data.substring(0, 1).equals("9")) && (data.length() == 4))
        {
          category = "endTransaction";
        }
        else if (data.length() > 15)
        {
          category = "long_barcode";
        }
        else if ((data.substring(0, 1).equals("8")) && (data.length() == 4))
        {
          category = "terminal";
        }
        else {
          category = "item";
        }
      }
    }
    else if (numericRc)
    {
      category = "item";
    }
    else
    {
      category = "unknown";
    }
    // Reached by type 15 without a coupon match and by empty type 12 data: numeric data becomes
    // item, anything else unknown.
    if (category == null)
      if (numericRc) {
        category = "item";
      }
      else {
        category = "unknown";
      }
    if (log.isDebugEnabled()) {
      log.debug("Label scanned is type " + category);
    }
    return category;
  }

  static String copyright() {
    return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  }
}
