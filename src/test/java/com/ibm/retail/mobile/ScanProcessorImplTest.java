/*
 * Checks ScanProcessorImpl.getLabelCategory against symbology codes and scanned strings. It runs
 * first with no configuration, then with loyalty card prefixes set through a ConfigurationMsg that
 * the factory builds as type 11.
 */
package com.ibm.retail.mobile;

import static org.junit.Assert.assertEquals;

import com.ibm.retail.mobile.device.msg.ConfigurationMsg;
import com.ibm.retail.mobile.device.factory.FactoryImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Label categories of scanned data, by symbology and content. */
@RunWith(RobolectricTestRunner.class)
public class ScanProcessorImplTest {

	@After
	public void forgetConfiguration() {
		// The configuration is held by the MobileUtilCommon singleton, so without this reset the
		// prefixes set below would stay in force for later tests.
		MobileUtilCommon.getInstance().setConfigProperties(null);
	}

	@Test
	public void labelCategories() throws Exception {
		ScanProcessor scan = ScanProcessorImpl.getInstance();
		assertEquals("unknown", scan.getLabelCategory("0", "123"));
		assertEquals("item", scan.getLabelCategory("1", "012345678905"));
		assertEquals("coupon", scan.getLabelCategory("1", "991234567890"));
		assertEquals("qr_barcode", scan.getLabelCategory("16", "http://x"));
		// With symbology 15 the length decides: the 10-digit 8100123456 is a coupon, and the
		// 7-digit 8100123 is an item.
		assertEquals("coupon", scan.getLabelCategory("15", "8100123456"));
		assertEquals("item", scan.getLabelCategory("15", "8100123"));
		assertEquals("endTransaction", scan.getLabelCategory("12", "9123"));
		assertEquals("terminal", scan.getLabelCategory("12", "8123"));
		assertEquals("long_barcode", scan.getLabelCategory("12", "1234567890123456"));
		assertEquals("unknown", scan.getLabelCategory("12", "12AB"));
		// GS1 DataBar labels are unknown unless enable.RSS14.barcodes is set
		assertEquals("unknown", scan.getLabelCategory("14", "0123456789"));
		assertEquals("unknown", scan.getLabelCategory("3", "ABC"));
	}

	@Test
	public void loyaltyCardsAreTheConfiguredPrefixes() throws Exception {
		ScanProcessor scan = ScanProcessorImpl.getInstance();
		assertEquals("item", scan.getLabelCategory("1", "4401234567"));

		ConfigurationMsg config = (ConfigurationMsg) FactoryImpl.getInstance().createObject("11");
		// The list is comma separated with a space after the comma. Both 440 and 441 match, so
		// entries are taken without that space, while 442 matches neither and stays an item.
		config.setProperty(MobileUtilCommon.LOYALTY_CARD_PREFIXES, "440, 441");
		MobileUtilCommon.getInstance().setConfigProperties(config);
		assertEquals("loyaltyCard", scan.getLabelCategory("1", "4401234567"));
		assertEquals("loyaltyCard", scan.getLabelCategory("1", "4411234567"));
		assertEquals("item", scan.getLabelCategory("1", "4421234567"));
		// a loyalty id is digits only
		assertEquals("unknown", scan.getLabelCategory("3", "440ABC"));
	}
}
