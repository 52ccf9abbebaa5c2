/*
 * Reports version and build details built from fixed constants. For the device status message it
 * also reads the host app's generated BuildConfig class by reflection. Each reflective read falls
 * back to a constant when the class or field cannot be read.
 */
package com.ibm.retail.mobile;

import android.content.Context;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Version
{
  private static final String VERSION = "1";
  private static final String RELEASE = "3";
  private static final String PRODUCT = "Mobile Shopper";
  public static final String RETAILER_VERSION = "1.0";
  private static final String MAINT_LEVEL = "4082";
  private static final String MAINT_LEVEL_ITERATION = "0";
  private static final String CMVC_RELEASE = "Mobile.base.retailer ";
  private static final String BUILD_DATE_VERSION = "201907091807";
  public static final String BUILD_DATE = "Jul 09, 2019 06:07 PM";
  static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";

  public static String getVersion()
  {
    return getProductName() + " Version: " + getBaseVersion() + " (" + getRelease() + ") - build date:" + getBaseBuildDate();
  }

  public static String getVersionForDeviceStatusMsg(Context context)
  {
    // The parts are joined with spaces; because the release string ends with a space, two spaces
    // come before the build date.
    return getRetailerVersion(context) + " " + getBaseVersion() + " " + getRelease() + " " + getBuildDate(context);
  }

  public static String getMajorVersion()
  {
    return "1";
  }

  public static String getMinorVersion()
  {
    return "3";
  }

  public static String getProductName()
  {
    return "Mobile Shopper";
  }

  public static String getRelease()
  {
    return "Mobile.base.retailer ";
  }

  /**
   * Both conditions test constants. The iteration test always passes, and the maintenance level
   * does not end in 999, so the four-part form results, for example 1.3.4082.0.
   */
  public static String getBaseVersion()
  {
    if ("0".equals("0")) {
      if ("4082".endsWith("999")) {
        return getMajorVersion() + "." + getMinorVersion() + "." + "201907091807" + "-NIGHTLY";
      }

    }
    return getMajorVersion() + "." + getMinorVersion() + "." + getMaintenanceLevel() + "." + getMaintenanceLevelIteration();
  }

  public static String getBaseBuildDate()
  {
    return "Jul 09, 2019 06:07 PM";
  }

  public static String getMaintenanceLevel()
  {
    return "4082";
  }

  public static String getMaintenanceLevelIteration()
  {
    return "0";
  }

  public static String getBuildDate(Context context)
  {
    try
    {
      // Reads the static BUILD_TIME_MILLIS field of the app package's BuildConfig and formats it
      // in the default locale; any exception makes the method return BUILD_DATE instead.
      Class<?> c = Class.forName(context.getApplicationContext().getPackageName() + ".BuildConfig");
      Field bt = c.getField("BUILD_TIME_MILLIS");
      Date date = new Date(bt.getLong(null));
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.getDefault());
      return sdf.format(date);
    }
    catch (Exception e) {
    }
    return "Jul 09, 2019 06:07 PM";
  }

  public static String getRetailerVersion(Context context)
  {
    try
    {
      // Reads the static VERSION_NAME field of the app package's BuildConfig; a missing class or
      // field, or a null value, makes the method return RETAILER_VERSION instead.
      Class<?> c = Class.forName(context.getApplicationContext().getPackageName() + ".BuildConfig");
      Field bt = c.getField("VERSION_NAME");
      return bt.get(null).toString();
    }
    catch (Exception e)
    {

    }
    return "1.0";
  }

  static String copyright()
  {
    return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  }
}
