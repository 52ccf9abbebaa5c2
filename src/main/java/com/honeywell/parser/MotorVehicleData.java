/*
 * Holds the outcome of one motor vehicle parse as plain strings, one inner-class object per
 * section: a header, then title, registration, motor carrier, registrant and vehicle, safety
 * inspection, owner and vehicle records. MotorVehicleParser.parseRawData fills them by handing out
 * tab-separated tokens one after another, in the same order as the fields are declared here. The
 * token positions given on each section below come from that order. Every field starts as an empty
 * string, so any value the parser never reaches reads as "" rather than null.
 */
package com.honeywell.parser;

/**
 * No value is checked or converted here; dates, weights, years and indicators all stay as the text
 * they were read as.
 */
public class MotorVehicleData {
	/**
	 * Filled from tokens 0 to 3, before any section record.
	 */
	public class DocumentHeader {
		public String fileType = "";
		public String issuerIdentificationNumber = "";
		public String aamvaVersionNumber = "";
		public String subfileType = "";
	}

	/**
	 * Takes tokens 4 to 30, 27 fields in all, directly after the header.
	 */
	public class TitleDocumentData {
		public String TDTitlingJurisdiction = "";
		public String TDTitleNumber = "";
		public String TDTitleIssueDate = "";
		public String TDVehicleModelYear = "";
		public String TDVehicleMake = "";
		public String TDVehicleIDNumber = "";
		public String TDOdometerReading = "";
		public String TDVehiclePurchaseDate = "";
		public String TDLastName = "";
		public String TDFirstName = "";
		public String TDAddressStreet = "";
		public String TDAddressCity = "";
		public String TDAddressJurisdictionCode = "";
		public String TDAddressZipCode = "";
		public String TDOdometerDisclosure = "";
		public String TDPreviousTitlingJurisdiction = "";
		public String TDPreviousTitleNumber = "";
		public String TDTitleBrand = "";
		public String TDVehicleBodyStyle = "";
		public String TDOdometerDate = "";
		public String TDNewOrUsedIndicator = "";
		public String TDFirstLienHolderName = "";
		public String TDFirstLienHolderID = "";
		public String TDVehicleModel = "";
		public String TDOdometerReadingKM = "";
		public String TDBusinessName = "";
		public String TDVehicleName = "";
	}

	/**
	 * Takes tokens 31 to 52, 22 fields; the three below the inner comment are read last, after the
	 * gross vehicle weight.
	 */
	public class RegistrationDocumentData {
		public String RGIssueDate = "";
		public String RGExpiryDate = "";
		public String RGPlateNumber  = "";
		public String RGFamilyName = "";
		public String RGGivenName = "";
		public String RGAddressStreet = "";
		public String RGAddressCity = "";
		public String RGAddressJurisdictionCode = "";
		public String RGAddressZipCode = "";
		public String RGVehicleIdentficationNumber = "";
		public String RGVehicleMake = "";
		public String RGVehicleModelYear = "";
		public String RGVehicleBodyStyle = "";
		public String RGRegistrationYear = "";
		public String RGRegistrationWindowStickerDecal = "";
		public String RGVehicleUse = "";
		public String RGFuel = "";
		public String RGAxles = "";
		public String RGGrossVehicleWeight = "";
		
		// Model, business name, color.
		public String RGVehicleModel = "";
		public String RGBusinessName = "";
		public String RGVehicleColor = "";
	}

	/**
	 * Takes tokens 53 to 58.
	 */
	public class MotorCarrierDocumentData {
		public String MCUSDOTNumber = "";
		public String MCCarrierName = "";
		public String MCStreetAddress = "";
		public String MCCity = "";
		public String MCJurisdiction = "";
		public String MCZip = "";
	}

	/**
	 * Takes tokens 59 to 78, 20 fields.
	 */
	public class RegistrantAndVehicleDocumentData {
		public String IRCarrierNameRegistrant = "";
		public String IRAddressStreet = "";
		public String IRCity = "";
		public String IRJurisdiction = "";
		public String IRZipCode = "";
		public String IRUnitNumber = "";
		public String IRVehicleIdentificationNumber = "";
		public String IRModelYear = "";
		public String IRVehicleMake = "";
		public String IRTypeOfVehicle = "";
		public String IRNumberOfAxles = "";
		public String IRNumberOfSeats = "";
		public String IRRegistrationYear = "";
		public String IRRegistrationIssueDate = "";
		public String IRRegistrationPlateNumber = "";
		public String IRRegistrationDecalNumber = "";
		public String IRRegistrationEnforcementDate = "";
		public String IRRegistrationExpirationDate = "";
		public String IRGrossVehicleWeight = "";
		public String IRBaseJurisdictionRegisteredWeight = ""; 
	}

	/**
	 * Takes tokens 79 to 92, 14 fields.
	 */
	public class VehicleSafetyInspectionDocumentData {
		public String VSInspectionStationNumber = "";
		public String VSInspectorIdentificationNumber = "";
		public String VSVehicleMake = "";
		public String VSVehicleModelYear = "";
		public String VSVehicleBodyType = "";
		public String VSOdometerReadingAtInspection = "";
		public String VSInspectionAddress = "";
		public String VSInspectionAirPollutionDeviceConditions = "";
		public String VSInspectionFacilityIdentifier = "";
		public String VSInspectionFormNumberCurrent = "";
		public String VSInspectionFormNumberPrevious = "";
		public String VSInspectionSmogCertificateIndicator = "";
		public String VSInspectionStickerNumberCurrent = "";
		public String VSInspectionStickerNumberPrevious = "";
	}

	/**
	 * Takes tokens 93 to 114, 22 fields: first owner, second owner, mailing address, residence
	 * address, then the paired ID and legal status values.
	 */
	public class VehicleOwnerDocumentData {
		public String OWFirstOwnerFullName  = "";
		public String OWFirstOwnerLastName = "";
		public String OWFirstOwnerFirstName = "";
		public String OWFirstOwnerMiddleName = "";
		public String OWSecondOwnerFullName = "";
		public String OWSecondOwnerLastName = "";
		public String OWSecondOwnerFirstName = "";
		public String OWSecondOwnerMiddleName = "";
		public String OWMailingAddress1 = "";
		public String OWMailingAddress2 = "";
		public String OWMailingCity = "";
		public String OWMailingJurisdictionCode = "";
		public String OWMailingZipCode = "";
		public String OWResidenceAddress1 = "";
		public String OWResidenceAddress2 = "";
		public String OWResidinceCity = "";
		public String OWResidenceJurisdictionCode = "";
		public String OWResidenceZipCode = "";
		public String OWFirstOwnerIDNumber = "";
		public String OWSecondOwnerIDNumber = "";
		public String OWFirstOwnerLegalStatus = "";
		public String OWSecondOwnerLegalStatus = "";
	}

	/**
	 * Takes the last 29 tokens, 115 to 143; VHVehicleIdentificationNumber is token 118 and
	 * VHVehicleIDNumber is token 141, so the two are filled separately.
	 */
	public class VehicleDocumentData {
		public String VHMajorCode = "";
		public String VHMinorCode = "";
		public String VHTransmissionCode = "";
		public String VHVehicleIdentificationNumber = "";
		public String VHMSRPOrFLP = "";
		public String VHJunkedIndicator = "";
		public String VHDateJunked = "";
		public String VHStolenIndicator  = "";
		public String VHDateStolen = "";
		public String VHDateRecovered = "";
		public String VHVehicleMake = "";
		public String VHMakeYear = "";
		public String VHVehicleModel = "";
		public String VHFuelType = "";
		public String VHBodyStyle  = "";
		public String VHNumberOfDoors = "";
		public String VHNumberOfCylinders = "";
		public String VHEngineSize = "";
		public String VHVehicleStatusCode = "";
		public String VHManufactureGrossWeight = "";
		public String VHHorsePower = "";
		public String VHUnladenWeight = "";
		public String VHEngineDisplacement = "";
		public String VHIRPIndicator = "";
		public String VHIFTAIndicator = "";
		public String VHVLTClacFromDate = "";
		public String VHVehicleIDNumber = "";
		public String VHVehicleTypeCode = "";
		public String VHNumberOfAxles = "";
	}

	/**
	 * Each section object is created along with the outer object, so a caller can read any section
	 * without a null check, even when parsing stopped before reaching it; its fields then simply
	 * stay empty.
	 */
	public DocumentHeader documentHeader = new DocumentHeader();
	public TitleDocumentData titleDocumentData = new TitleDocumentData();
	public RegistrationDocumentData registrationDocumentData = new RegistrationDocumentData();
	public MotorCarrierDocumentData motorCarrierDocumentData = new MotorCarrierDocumentData();
	public RegistrantAndVehicleDocumentData registrantAndVehicleDocumentData = new RegistrantAndVehicleDocumentData();
	public VehicleSafetyInspectionDocumentData vehicleSafetyInspectionDocumentData = new VehicleSafetyInspectionDocumentData();
	public VehicleOwnerDocumentData vehicleOwnerDocumentData = new VehicleOwnerDocumentData();
	public VehicleDocumentData vehicleDocumentData = new VehicleDocumentData();
}
