// Stand-in for com.honeywell.license.ActivationResult of the Honeywell SwiftDecoder SDK (not served by any registry):
// the outcome of a licence activation. The stand-in ActivationManager only ever answers REFUSED.
package com.honeywell.license;

public enum ActivationResult
{
	SUCCESS(0),
	REFUSED(1);

	private final int value;

	ActivationResult(int value)
	{
		this.value = value;
	}

	// maps a status code to its result; an unknown code is a refusal
	public static ActivationResult fromInt(int value)
	{
		for (ActivationResult result : values())
		{
			if (result.value == value) return result;
		}
		return REFUSED;
	}
}
