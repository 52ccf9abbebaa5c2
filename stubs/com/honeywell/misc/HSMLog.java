// Stand-in for com.honeywell.misc.HSMLog of the Honeywell SwiftDecoder SDK (not served by any registry):
// the SDK's logger, written to android.util.Log under the tag "HSMLog".
package com.honeywell.misc;

import android.util.Log;

public class HSMLog
{
	private static final String TAG = "HSMLog";

	// logs the calling class and method
	public static void trace()
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length > 1) Log.v(TAG, stack[1].getClassName() + "." + stack[1].getMethodName());
	}

	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void e(String msg)
	{
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable t)
	{
		Log.e(TAG, String.valueOf(t), t);
	}
}
