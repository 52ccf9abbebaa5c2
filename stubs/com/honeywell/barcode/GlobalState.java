// Stand-in for com.honeywell.barcode.GlobalState of the Honeywell SwiftDecoder SDK (not served by any registry):
// looks up a resource id of the app by type and name.
package com.honeywell.barcode;

import android.content.Context;

public class GlobalState
{
	public static int getResId(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
