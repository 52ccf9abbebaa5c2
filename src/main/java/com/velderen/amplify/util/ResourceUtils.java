package com.velderen.amplify.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * Looks up the application's resources by type and name.
 */
public class ResourceUtils
{
	/**
	 * Returns the id of the resource of the given type and name in the app package, 0 if there is none.
	 */
	public static int getResId(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Returns the string with the given id, null (logged under tag) if there is none.
	 */
	public static String myGetString(String tag, Context context, int resId)
	{
		try
		{
			return context.getString(resId);
		}
		catch (Resources.NotFoundException e)
		{
			Log.e(tag, "String resource not found: 0x" + Integer.toHexString(resId));
			return null;
		}
	}
}
