package com.honeywell.license;

public class LicenseValidity
{
	private int validUntil;
	private int validityCheckStatus;
	
	public LicenseValidity(int validityStatus, int getValidUntil)
	{
		validityCheckStatus = validityStatus;
		validUntil = getValidUntil;
	}
	
	public int getValidUntil() {
		return validUntil;
	}
	
	/**
	 * This method returns the license status of an activated feature
	 * @return the ActivationResult matching the stored validity check status
	 */
	public ActivationResult getValidityCheckStatus() 
	{		
		// The stored raw status is converted on each call; validUntil is returned as the int it
		// was given.
		return ActivationResult.fromInt(validityCheckStatus);
	}    	
	
}
