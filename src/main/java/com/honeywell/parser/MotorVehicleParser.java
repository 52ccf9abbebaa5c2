/*
 * Turns raw bytes into a MotorVehicleData by passing them to the native EZMV routines in
 * ParserWrapper and splitting the text that comes back on tabs. Both version methods call
 * GetEZMVVersion and treat the exact string LICENSE_FAILED as a failed license; isLicenseEnabled
 * turns that into a boolean, while getVersion turns it into an empty string. parseRawData assigns
 * tokens by position, using one counter that runs across all 144 fields from the header to the
 * vehicle record. The native token order and the order of assignments here must therefore stay in
 * step. All methods are static and no state is kept between calls.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

public class MotorVehicleParser {
	/**
	 * String.split treats this as a regular expression; a tab has no special meaning there and
	 * matches literally, but a character such as | or . would need escaping.
	 */
	private static final String SEPERATOR = "\t";
	
	/**
	 * Queries the native version on every call, with no caching, and returns false only for the
	 * exact text LICENSE_FAILED; any other returned string counts as enabled.
	 */
	public static boolean isLicenseEnabled() {
		String ver = ParserWrapper.GetEZMVVersion();
		if (ver.equals("LICENSE_FAILED")) {
			return false;
		}
		return true;
	}
	/**
	 * Uses the same sentinel check, so callers get "" for a failed license and never see the
	 * sentinel text itself.
	 */
	public static String getVersion() {
		String ver = ParserWrapper.GetEZMVVersion();
		if (ver.equals("LICENSE_FAILED")) {
			return "";
		}
		return ver;
	}
	
	/**
	 * rawData must not be null, because its length is read to build the native call, and the whole
	 * array is passed as the data to parse. Returns null only when the native parser returns null.
	 * Otherwise it returns a MotorVehicleData that may be only partly filled.
	 */
	public static MotorVehicleData parseRawData(byte[] rawData) {
		MotorVehicleData motorVehicleData = new MotorVehicleData();
		// One running index serves every section, and each assignment takes the next token. Adding
		// or removing a single line below shifts every later field onto the wrong token.
		int i = 0;
		String results = ParserWrapper.ParseEZMVRawData(rawData, rawData.length);
		if (results == null) {
			return null;
		}
		
		// String.split drops trailing empty strings. If the last fields come back empty, the array
		// is shorter than 144 and the final reads fall past its end.
		String[] tokens = results.split(SEPERATOR);
	
		HSMLog.trace();
		
		// The native parser returns every field of every subfile in a fixed order.
		try {
			// Tokens 0 to 3 go to the header; the title section starts at token 4.
			motorVehicleData.documentHeader.fileType = tokens[i++];
			motorVehicleData.documentHeader.issuerIdentificationNumber = tokens[i++];
			
			motorVehicleData.documentHeader.aamvaVersionNumber = tokens[i++];
			
			motorVehicleData.documentHeader.subfileType = tokens[i++];
			
			motorVehicleData.titleDocumentData.TDTitlingJurisdiction = tokens[i++];	
			motorVehicleData.titleDocumentData.TDTitleNumber = tokens[i++];	
			motorVehicleData.titleDocumentData.TDTitleIssueDate = tokens[i++];	
			motorVehicleData.titleDocumentData.TDVehicleModelYear = tokens[i++];	
			motorVehicleData.titleDocumentData.TDVehicleMake = tokens[i++];	
			motorVehicleData.titleDocumentData.TDVehicleIDNumber = tokens[i++];	
			motorVehicleData.titleDocumentData.TDOdometerReading = tokens[i++];	
			motorVehicleData.titleDocumentData.TDVehiclePurchaseDate = tokens[i++];	
			motorVehicleData.titleDocumentData.TDLastName = tokens[i++];
			motorVehicleData.titleDocumentData.TDFirstName = tokens[i++];
			motorVehicleData.titleDocumentData.TDAddressStreet = tokens[i++];
			motorVehicleData.titleDocumentData.TDAddressCity = tokens[i++];
			motorVehicleData.titleDocumentData.TDAddressJurisdictionCode = tokens[i++];
			motorVehicleData.titleDocumentData.TDAddressZipCode = tokens[i++];
			
			motorVehicleData.titleDocumentData.TDOdometerDisclosure = tokens[i++];	
			motorVehicleData.titleDocumentData.TDPreviousTitlingJurisdiction = tokens[i++];	
			motorVehicleData.titleDocumentData.TDPreviousTitleNumber = tokens[i++];
			motorVehicleData.titleDocumentData.TDTitleBrand = tokens[i++];
			motorVehicleData.titleDocumentData.TDVehicleBodyStyle = tokens[i++];
			motorVehicleData.titleDocumentData.TDOdometerDate = tokens[i++];	
			motorVehicleData.titleDocumentData.TDNewOrUsedIndicator = tokens[i++];	
			motorVehicleData.titleDocumentData.TDFirstLienHolderName = tokens[i++];	
			motorVehicleData.titleDocumentData.TDFirstLienHolderID = tokens[i++];	
			motorVehicleData.titleDocumentData.TDVehicleModel = tokens[i++];
			motorVehicleData.titleDocumentData.TDOdometerReadingKM = tokens[i++];
			motorVehicleData.titleDocumentData.TDBusinessName = tokens[i++];
			motorVehicleData.titleDocumentData.TDVehicleName = tokens[i++];
			
			// The registration section starts at token 31, directly after the 27 title tokens.
			motorVehicleData.registrationDocumentData.RGIssueDate = tokens[i++];
			motorVehicleData.registrationDocumentData.RGExpiryDate = tokens[i++];
			
			motorVehicleData.registrationDocumentData.RGPlateNumber  = tokens[i++];
			motorVehicleData.registrationDocumentData.RGFamilyName = tokens[i++];
			motorVehicleData.registrationDocumentData.RGGivenName = tokens[i++];
			motorVehicleData.registrationDocumentData.RGAddressStreet = tokens[i++];
			motorVehicleData.registrationDocumentData.RGAddressCity = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGAddressJurisdictionCode = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGAddressZipCode = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGVehicleIdentficationNumber = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGVehicleMake = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGVehicleModelYear = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGVehicleBodyStyle = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGRegistrationYear = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGRegistrationWindowStickerDecal = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGVehicleUse = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGFuel = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGAxles = tokens[i++];	
			motorVehicleData.registrationDocumentData.RGGrossVehicleWeight = tokens[i++];	
			
			motorVehicleData.registrationDocumentData.RGVehicleModel= tokens[i++];	
			motorVehicleData.registrationDocumentData.RGBusinessName = tokens[i++];
			motorVehicleData.registrationDocumentData.RGVehicleColor = tokens[i++];
			
			// The motor carrier section starts at token 53.
			motorVehicleData.motorCarrierDocumentData.MCUSDOTNumber = tokens[i++];
			motorVehicleData.motorCarrierDocumentData.MCCarrierName = tokens[i++];
			motorVehicleData.motorCarrierDocumentData.MCStreetAddress = tokens[i++];	
			motorVehicleData.motorCarrierDocumentData.MCCity = tokens[i++];
			motorVehicleData.motorCarrierDocumentData.MCJurisdiction = tokens[i++];
			motorVehicleData.motorCarrierDocumentData.MCZip = tokens[i++];
			
			// The registrant and vehicle section starts at token 59.
			motorVehicleData.registrantAndVehicleDocumentData.IRCarrierNameRegistrant = tokens[i++];
			motorVehicleData.registrantAndVehicleDocumentData.IRAddressStreet = tokens[i++];
			motorVehicleData.registrantAndVehicleDocumentData.IRCity = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRJurisdiction = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRZipCode = tokens[i++];
			motorVehicleData.registrantAndVehicleDocumentData.IRUnitNumber = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRVehicleIdentificationNumber = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRModelYear = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRVehicleMake = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRTypeOfVehicle = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfAxles = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfSeats = tokens[i++];	
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationYear = tokens[i++];
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationIssueDate = tokens[i++];	 
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationPlateNumber = tokens[i++];	 
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationDecalNumber = tokens[i++];	 
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationEnforcementDate = tokens[i++];	 
			motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationExpirationDate = tokens[i++];			 
			motorVehicleData.registrantAndVehicleDocumentData.IRGrossVehicleWeight = tokens[i++];	 
			motorVehicleData.registrantAndVehicleDocumentData.IRBaseJurisdictionRegisteredWeight  = tokens[i++];	 			
			
			// The safety inspection section starts at token 79.
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStationNumber = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectorIdentificationNumber = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleMake = tokens[i++];
			
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleModelYear = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleBodyType = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSOdometerReadingAtInspection = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAddress = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAirPollutionDeviceConditions = tokens[i++];
			
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFacilityIdentifier = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberCurrent = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberPrevious = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionSmogCertificateIndicator = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberCurrent = tokens[i++];
			motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberPrevious = tokens[i++];
			
			// The owner section starts at token 93.
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFullName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLastName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFirstName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerMiddleName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFullName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLastName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFirstName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerMiddleName = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress1 = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress2 = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWMailingCity = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWMailingJurisdictionCode = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWMailingZipCode = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress1 = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress2 = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWResidinceCity = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWResidenceJurisdictionCode = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWResidenceZipCode = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerIDNumber  = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerIDNumber = tokens[i++];	
			motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLegalStatus = tokens[i++];
			motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLegalStatus = tokens[i++];
			
			// The vehicle section starts at token 115.
			motorVehicleData.vehicleDocumentData.VHMajorCode = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHMinorCode = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHTransmissionCode = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHVehicleIdentificationNumber = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHMSRPOrFLP = tokens[i++];	
			motorVehicleData.vehicleDocumentData.VHJunkedIndicator = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHDateJunked = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHStolenIndicator = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHDateStolen = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHDateRecovered = tokens[i++];
			
			motorVehicleData.vehicleDocumentData.VHVehicleMake = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHMakeYear = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHVehicleModel = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHFuelType = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHBodyStyle = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHNumberOfDoors = tokens[i++];	
			motorVehicleData.vehicleDocumentData.VHNumberOfCylinders = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHEngineSize = tokens[i++];
			
			motorVehicleData.vehicleDocumentData.VHVehicleStatusCode = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHManufactureGrossWeight = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHHorsePower = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHUnladenWeight = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHEngineDisplacement = tokens[i++];	
			motorVehicleData.vehicleDocumentData.VHIRPIndicator = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHIFTAIndicator = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHVLTClacFromDate = tokens[i++];
			motorVehicleData.vehicleDocumentData.VHVehicleIDNumber = tokens[i++];	
			motorVehicleData.vehicleDocumentData.VHVehicleTypeCode = tokens[i++];
			// This is token 143, the last one read, so a complete result needs at least 144
			// tokens; any tokens past that are ignored.
			motorVehicleData.vehicleDocumentData.VHNumberOfAxles = tokens[i++];
			
		} catch (Exception e) {
			HSMLog.e(e);
		}	
	
		// Reached whether or not the try block finished, so a non-null result can still be partly
		// empty.
		return motorVehicleData;
	}
}
