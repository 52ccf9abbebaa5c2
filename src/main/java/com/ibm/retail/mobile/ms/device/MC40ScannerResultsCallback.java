package com.ibm.retail.mobile.ms.device;

import android.content.Intent;

/**
 * This interface must be implemented by applications to recieve scanner output.
 *
 * @deprecated
 */
@Deprecated
public interface MC40ScannerResultsCallback
{
	/**
	 * The license for the package.
	 */
	String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Works Ltd. (NRW)\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with NRW Ltd.\n\n";

	/**
	 * This method is called any time information is available from the scanner. The {@link Intent} object will
	 * carry the scanner data. To decode the parsed data, please reference the
	 * delivered Motorola 3RD Party EMDK documentation.
	 *
	 * @param msg
	 *            The scanner data as an {@link Intent} object.
	 */
	@Deprecated
	void onMC40ScanResult( Intent msg );
}
