/*
 * Wraps a native boarding pass parser: the version string doubles as the license check, and
 * parseRawData turns the parser's tab-separated result into a BoardingPassData object. A version
 * equal to the LICENSE_FAILED marker means no license, so isLicenseEnabled reports false and
 * getVersion returns an empty string instead. parseRawData maps the split entries to fields purely
 * by position, so the order of the native output fixes every field.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

public class BoardingPassParser 
{
	public static boolean isLicenseEnabled()
	{
		// The native version string is the license check: any value other than the LICENSE_FAILED
		// marker counts as licensed.
		return !(ParserWrapper.GetEZBCBPVersion().equals("LICENSE_FAILED"));
	}
	 
    public static String getVersion()
    {
        String ezbcbp_SdkVersion = ParserWrapper.GetEZBCBPVersion();
        // The failure marker is turned into an empty string so callers never see it as a version.
        if(ezbcbp_SdkVersion.equals("LICENSE_FAILED"))
            return "";
        else
            return ezbcbp_SdkVersion;
    }
	 
	public static  BoardingPassData parseRawData(byte[] nBoardingPassData)
	{
		// Created before parsing so the catch path can still return it, possibly with only some
		// fields filled.
		BoardingPassData mBoardingPassData = new BoardingPassData();
		
		try
		{			
			String boardingPassParsedData;
			// A null input throws on .length here; that is caught below and an empty
			// BoardingPassData is returned.
			boardingPassParsedData=ParserWrapper.ParseEZBCBPRawData(nBoardingPassData, nBoardingPassData.length);
			// Null from the native parser is the only case in which this method returns null.
			if(boardingPassParsedData==null)
			{
				return null;
			}
			else
			{
				// Split takes the separator as a regex and drops trailing empty entries, so if
				// fewer than the 106 entries read below remain, an index throws and only the
				// fields assigned so far are kept.
				String[] exps=boardingPassParsedData.split(SEPERATOR);	
				
				HSMLog.trace(); 				
				// Entries 0 to 35 fill the unsuffixed fields, in the order the native parser emits
				// them.
				mBoardingPassData.formatCode=exps[0];
				mBoardingPassData.numberOfLegs=exps[1];
				mBoardingPassData.passengerName=exps[2];
				mBoardingPassData.electTicketInd=exps[3];
				mBoardingPassData.oprCarrierPNR=exps[4];
				mBoardingPassData.fromCityAirCode=exps[5];
				mBoardingPassData.toCityAirCode=exps[6];
				mBoardingPassData.oprCarriDesig=exps[7];
				mBoardingPassData.flightNumber=exps[8];
				mBoardingPassData.dateOfFlight=exps[9];
				mBoardingPassData.compartmentCode=exps[10];
				mBoardingPassData.seatNumber=exps[11];
				mBoardingPassData.checkInSequence=exps[12];
				mBoardingPassData.passengerStatus=exps[13];
				mBoardingPassData.fieldSizeVarField=exps[14];
				mBoardingPassData.beginningVersionNumber=exps[15];
				mBoardingPassData.versionNumber=exps[16];
				mBoardingPassData.fieldSizeOfStructMessageUnique=exps[17];
				mBoardingPassData.passengerDescription=exps[18];
				mBoardingPassData.sourceOfCheckIn=exps[19];
				mBoardingPassData.sourceOfBoardingPassIssuance=exps[20];
				mBoardingPassData.dateOfIssueBoardingPass=exps[21];
				mBoardingPassData.documentType=exps[22];
				mBoardingPassData.airlineDesigBoardingPassIssuer=exps[23];
				mBoardingPassData.baggageTagLicensePlateNumber=exps[24];
				mBoardingPassData.fieldSizeOfStructMessageRepeat=exps[25];
				mBoardingPassData.airlineNumericCode=exps[26];
				mBoardingPassData.documentFormOrSerialNumber=exps[27];
				mBoardingPassData.selecteeIndicator=exps[28];
				mBoardingPassData.internationalDocumentVerification=exps[29];
				mBoardingPassData.marketingCarrierDesignator=exps[30];
				mBoardingPassData.freqFlierAirlineDesignator=exps[31];
				mBoardingPassData.freqFlierNumber=exps[32];
				mBoardingPassData.idOrAdIndicator=exps[33];
				mBoardingPassData.freeBaggageAllowance=exps[34];
				mBoardingPassData.forIndividualAirlineUse=exps[35];
				// Fields suffixed 2, 3 and 4 each take a block of 22 entries, starting at 36, 58
				// and 80; block n starts at 36 + 22*(n-2), so block 3 starts at 58.
				mBoardingPassData.oprCarrierPNR2=exps[36];
				mBoardingPassData.fromCityAirCode2=exps[37];
				mBoardingPassData.toCityAirCode2=exps[38];
				mBoardingPassData.oprCarriDesig2=exps[39];
				mBoardingPassData.flightNumber2=exps[40];
				mBoardingPassData.dateOfFlight2=exps[41];
				mBoardingPassData.compartmentCode2=exps[42];
				mBoardingPassData.seatNumber2=exps[43];
				mBoardingPassData.checkInSequence2=exps[44];
				mBoardingPassData.passengerStatus2=exps[45];
				mBoardingPassData.fieldSizeVarField2=exps[46];
				mBoardingPassData.fieldSizeOfStructMessageRepeat2=exps[47];
				mBoardingPassData.airlineNumericCode2=exps[48];
				mBoardingPassData.documentFormOrSerialNumber2=exps[49];
				mBoardingPassData.selecteeIndicator2=exps[50];
				mBoardingPassData.internationalDocumentVerification2=exps[51];
				mBoardingPassData.marketingCarrierDesignator2=exps[52];
				mBoardingPassData.freqFlierAirlineDesignator2=exps[53];
				mBoardingPassData.freqFlierNumber2=exps[54];
				mBoardingPassData.idOrAdIndicator2=exps[55];
				mBoardingPassData.freeBaggageAllowance2=exps[56];
				mBoardingPassData.forIndividualAirlineUse2=exps[57];
				mBoardingPassData.oprCarrierPNR3=exps[58];
				mBoardingPassData.fromCityAirCode3=exps[59];
				mBoardingPassData.toCityAirCode3=exps[60];
				mBoardingPassData.oprCarriDesig3=exps[61];
				mBoardingPassData.flightNumber3=exps[62];
				mBoardingPassData.dateOfFlight3=exps[63];
				mBoardingPassData.compartmentCode3=exps[64];
				mBoardingPassData.seatNumber3=exps[65];
				mBoardingPassData.checkInSequence3=exps[66];
				mBoardingPassData.passengerStatus3=exps[67];
				mBoardingPassData.fieldSizeVarField3=exps[68];
				mBoardingPassData.fieldSizeOfStructMessageRepeat3=exps[69];
				mBoardingPassData.airlineNumericCode3=exps[70];
				mBoardingPassData.documentFormOrSerialNumber3=exps[71];
				mBoardingPassData.selecteeIndicator3=exps[72];
				mBoardingPassData.internationalDocumentVerification3=exps[73];
				mBoardingPassData.marketingCarrierDesignator3=exps[74];
				mBoardingPassData.freqFlierAirlineDesignator3=exps[75];
				mBoardingPassData.freqFlierNumber3=exps[76];
				mBoardingPassData.idOrAdIndicator3=exps[77];
				mBoardingPassData.freeBaggageAllowance3=exps[78];
				mBoardingPassData.forIndividualAirlineUse3=exps[79];
				mBoardingPassData.oprCarrierPNR4=exps[80];
				mBoardingPassData.fromCityAirCode4=exps[81];
				mBoardingPassData.toCityAirCode4=exps[82];
				mBoardingPassData.oprCarriDesig4=exps[83];
				mBoardingPassData.flightNumber4=exps[84];
				mBoardingPassData.dateOfFlight4=exps[85];
				mBoardingPassData.compartmentCode4=exps[86];
				mBoardingPassData.seatNumber4=exps[87];
				mBoardingPassData.checkInSequence4=exps[88];
				mBoardingPassData.passengerStatus4=exps[89];
				mBoardingPassData.fieldSizeVarField4=exps[90];
				mBoardingPassData.fieldSizeOfStructMessageRepeat4=exps[91];
				mBoardingPassData.airlineNumericCode4=exps[92];
				mBoardingPassData.documentFormOrSerialNumber4=exps[93];
				mBoardingPassData.selecteeIndicator4=exps[94];
				mBoardingPassData.internationalDocumentVerification4=exps[95];
				mBoardingPassData.marketingCarrierDesignator4=exps[96];
				mBoardingPassData.freqFlierAirlineDesignator4=exps[97];
				mBoardingPassData.freqFlierNumber4=exps[98];
				mBoardingPassData.idOrAdIndicator4=exps[99];
				mBoardingPassData.freeBaggageAllowance4=exps[100];
				mBoardingPassData.forIndividualAirlineUse4=exps[101];
				// The last four entries, 102 to 105, hold the security fields; 105 is the highest
				// index read.
				mBoardingPassData.beginningSecurityData=exps[102];
				mBoardingPassData.typeSecurityData=exps[103];
				mBoardingPassData.lengthSecurityData=exps[104];
				mBoardingPassData.securityData=exps[105];
				
				return mBoardingPassData;
			}
			
		
		}
		catch (Exception exception)
		{
			// Any exception, including one from a short split result, is only logged; execution
			// falls through to return the partly filled object.
			HSMLog.e(exception);
		}
		
		return mBoardingPassData;
	}
	
	/**
	 * A single tab; it has no special meaning in a regex, so split matches it literally.
	 */
	private static final String SEPERATOR = "\t";
	
}
