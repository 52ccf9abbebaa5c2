/*
 * Checks that an AEFBundle for the "aeftest" name resolves plain, layered and encrypted keys, and
 * that a map passed to setOverride then replaces plain and encrypted values alike.
 */
package com.ibm.retail.si.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Property lookup through the bundle stack: overlay files, overrides and encrypted values. */
@RunWith(RobolectricTestRunner.class)
public class AEFBundleTest {

	@Test
	public void overridesAndOverlaysWinAndEncryptedValuesComeBackDecoded() throws Exception {
		AEFBundle bundle = new AEFBundle("aeftest", null);
		assertEquals("base", bundle.getConfigString("plain", null));
		assertEquals("user", bundle.getConfigString("layered", null));
		assertEquals("s3cret", bundle.getConfigString("secret", null));

		HashMap override = new HashMap();
		override.put("plain", "override");
		override.put("secret", "changed");
		bundle.setOverride(override);
		assertEquals("override", bundle.getConfigString("plain", null));
		assertEquals("changed", bundle.getConfigString("secret", null));
		// No layer or override holds this key, so the caller's default comes back.
		assertEquals("fallback", bundle.getConfigString("missing", "fallback"));
	}
}
