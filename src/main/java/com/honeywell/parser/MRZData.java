package com.honeywell.parser;

/**
 * Filled by MRZParser.parseRawData from consecutive ';'-terminated fields, in declaration order.
 */
public class MRZData
{
    public String DocumentNo;			// Document Number or Passport Number
    public String LastName;				// Last Name
    public String GivenName;			// Given Name
    public String Nationality;			// Nationality
    public String DOB;				    // Date of Birth
    public String Gender;			    // Gender
    public String DocumentDateOfExpiry;	// Document Date of Expiry
    public String IssuingCountry;		// Issuing country code

}
