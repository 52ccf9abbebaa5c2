package com.velderen.amplify.util;

/**
 * Base of the constants classes that name the application's property bundles.
 */
public class BundleConstants
{
}
