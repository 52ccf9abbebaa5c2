// Stand-in for com.honeywell.license.ActivationManager of the Honeywell SwiftDecoder SDK, which checks the
// decoder licence against Honeywell's licence service. That service can't be had, so this stand-in always refuses.
package com.honeywell.license;

import android.content.Context;

import com.honeywell.misc.HSMLog;

public class ActivationManager
{
	public static ActivationResult activate(Context context, String key, byte[] licenseData)
	{
		HSMLog.e("no licence service: activation refused");
		return ActivationResult.REFUSED;
	}
}
