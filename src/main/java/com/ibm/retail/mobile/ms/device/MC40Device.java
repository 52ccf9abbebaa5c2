package com.ibm.retail.mobile.ms.device;

import android.content.Context;
import android.content.Intent;

import com.velderen.amplify.emdk.EMDKDevice;
import com.velderen.amplify.emdk.EMDKScannerResultsCallback;

/**
 * Class representing the Motorola MC40 mobile computer devices.
 *
 * @deprecated
 */
@Deprecated
public class MC40Device extends EMDKDevice
{
	/**
	 * The license for the package.
	 */
	static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Works Ltd. (NRW)\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with NRW Ltd.\n\n";

	/**
	 * The class constructor stuffs the application context into our abstract base class.
	 * @param context Application context
	 */
	public MC40Device( Context context )
	{
		super( context );
	}

	/**
	 * Sets the callback context object of the caller.
	 * @param callback The callback context
	 */
	public void setOnMC40ScanResultCallback( MC40ScannerResultsCallback callback )
	{
		// Each call builds a new wrapper around the given callback, so EMDK scan events reach the
		// MC40 callback interface.
		super.setOnEMDKScanResultCallback( new EMDKWrapper( callback ) );
	}
	
	/**
	 * Internal class to act as a bridge between the EMDK and the {@link MC40ScannerResultsCallback} interface.
	 *
	 */	
	private class EMDKWrapper implements EMDKScannerResultsCallback
	{
		protected MC40ScannerResultsCallback callback;

		public EMDKWrapper( MC40ScannerResultsCallback callback )
		{
			this.callback = callback;
		}

		@Override
		public void onEMDKScanResult( Intent intent )
		{
			// A null callback is stored as given, so this throws NullPointerException on the first
			// scan result.
			callback.onMC40ScanResult( intent );
		}
	};
	
	/**
	 * Returns the package copyright.
	 * @return The package copyright.
	 */
	static String copyright()
	{
		return COPYRIGHT;
	}
}
