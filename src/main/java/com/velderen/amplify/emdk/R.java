package com.velderen.amplify.emdk;

public final class R {

	public static final class raw {
		public static final int mobileclasses = 0x7f0d0005;
		public static final int mobileconfig = 0x7f0d0006;
	}
}
