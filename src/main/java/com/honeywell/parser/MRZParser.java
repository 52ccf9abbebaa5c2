/*
 * Wraps the ParserWrapper MRZ calls: the version string doubles as a license check, and
 * parseRawData splits the wrapper's semicolon-delimited output into an MRZData object. Fields are
 * read by position in a fixed order, so the wrapper's output layout and noOfFields must stay in
 * step.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

/**
 * MRZParser - Wrapper for the MRZ functions of ParserWrapper
 */
public class MRZParser {


    // NOTE: noOfFields should be equal to the number of fields set in struct MRZData
    private static final int noOfFields = 8;

    /**
     * Licensing is judged only by whether the wrapper returns the LICENSE_FAILED sentinel as its
     * version.
     */
    public static boolean isLicenseEnabled() {
        String mrzVersion = ParserWrapper.GetMRZVersion();
        return ! (mrzVersion.equals("LICENSE_FAILED"));
    }

    public static String getVersion() {
        String mrzVersion = ParserWrapper.GetMRZVersion();
        // A failed license is reported as an empty version rather than as the sentinel.
        if(mrzVersion.equals("LICENSE_FAILED")) {
            return "";
        } else {
            return mrzVersion;
        }
    }

    /**
     * Returns null when the wrapper yields null or when parsing throws; the exception is only
     * logged.
     */
    public static MRZData parseRawData(String rawResult) {

        HSMLog.trace();

        try {
            String result = "";
            int start = 0, end = 0;
            MRZData mrz = new MRZData();

            result = ParserWrapper.ParseMRZRawData(rawResult);

            if (result != null) {
                // Parse the result string based on the ;
                for (int i = 0; i < noOfFields; i++) {
                    // Every field, the last included, must end with a ';'; with fewer separators,
                    // charAt runs past the end, the exception is caught, and null is returned.
                    while(result.charAt(end) != ';' )
                        end++;

                    // Position picks the field: for "A;B;...", the first pass has start 0 and end
                    // 1, giving "A" as DocumentNo.
                    switch (i) {
                        case 0:
                            mrz.DocumentNo = result.substring(start, end);
                            break;
                        case 1:
                            mrz.LastName = result.substring(start, end);
                            break;
                        case 2:
                            mrz.GivenName = result.substring(start, end);
                            break;
                        case 3:
                            mrz.Nationality = result.substring(start, end);
                            break;
                        case 4:
                            mrz.DOB = result.substring(start, end);
                            break;
                        case 5:
                            mrz.Gender = result.substring(start, end);
                        case 6:
                            mrz.DocumentDateOfExpiry = result.substring(start, end);
                        case 7:
                            mrz.IssuingCountry = result.substring(start, end);

                    }

                    // Skips the ';' so the next field starts right after it, and the scan for its
                    // end begins there.
                    start = end + 1;
                    end = start;

                }

                return mrz;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

}
