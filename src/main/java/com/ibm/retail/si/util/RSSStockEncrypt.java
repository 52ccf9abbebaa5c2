package com.ibm.retail.si.util;

import java.util.Random;

/**
 * Stock encoder/decoder for the RSS package.
 * <P>
 * This class has basic encode/decode ability using hexadecimal.
 * </P>
 * 
 */

public class RSSStockEncrypt implements RSSEncrypt
{

	final protected static String TAG = RSSEncryptImpl.class.getSimpleName();
	final private String BLOCK = "                ";
	final private char ENCRYPT = 0xE5;         
	private hexUtils hexutil = new hexUtils();
	private char boundary = 0;
	private char cuff = 0;

	/** Key name that points to this particular Crypto encryption class. */
	public final static String ENCRYPT_KEYWORD = "E5"; 

	/** The name of this encryption scheme */
	public final static String ENCRYPT_NAME = "RSSStockEncrypt";
	
	/** Construct your basic encoder/decoder. */
	public RSSStockEncrypt(){}


	/**
	 * Encode the passed in string
	 * @param stream - the text to encode
	 * @return hexadecimal text of the encoded bytes
	 */
	public String encode(String stream)
	{
		final Random random = new Random(System.currentTimeMillis());
		char deco;
		char kange;
		int index = 0;
		 byte  linkey[];
		char  gimme;
		 String rts ;
		rts = stream;
		if (stream == null) return rts;  // note this will be return to the caller without any changes.

		// I like my text in block form
		index = stream.length() / BLOCK.length();

		// Pads to whole 16-character blocks. Example: length 20 gives index 1, 16 < 20 so index
		// becomes 2, 16 spaces are appended and the first 32 characters are kept. A length that is
		// already a multiple of 16, including 0, is not padded.
		if (BLOCK.length() * index < stream.length()) {
			index++;
			stream = stream + BLOCK;
		}

		rts = stream.substring(0,index * BLOCK.length());

		deco = ENCRYPT;   //0xE5
		kange   = (char)(random.nextInt(7) & 0xff);

		boundary = deco;  // used for decoding
		cuff    = kange;

		// Now real work begins
		linkey = new byte[(rts.length()) + 2];

		// Output layout: byte 0 is the value subtracted from every character, byte 1 is always 0,
		// then one byte per padded character. decode depends on this, adding byte 0 back and
		// skipping byte 1.
		linkey[0] = (byte)((deco  ) & 0xff);
		linkey[1] = (byte)((random.nextInt(7)) & 0xff);    
		linkey[1] = 0;
		// Build the key.
		String keyPart = "" + ENCRYPT + boundary;     // string part of key

		for (index = 0; index < rts.length() ; index++ )
		{
			gimme = rts.charAt(index);

			// Each character is cut to its low 8 bits, so only characters up to 0xFF are carried.
			linkey[index+2]  = (byte)gimme   ; // convert value
			linkey[index+2]  -= linkey[0];
		}

		rts = hexutil.convertToHex(linkey);
		return rts;
	}

	/**
	 * Decode the passed in string
	 * @param stream - the text to decode
	 * @return String - The decoded string
	 */
	public String decode(String stream)
	{
       

		if (stream == null) return stream;
		if (stream.length() >= 2 ) {
			// Only even-length input is decoded. Odd length, or any character nibbleMunger
			// rejects, returns the input as given.
			if ((stream.length() & 1) == 0 ) {
				final int ilen = stream.length();
				final StringBuffer gimme;
				gimme = new StringBuffer(ilen/2);

				char  body   = 0;
			    char highbit;
			    char  lowbit;
			    byte  leader = 0;
		
				for (int index = 0; index < ilen ; index += 2 )
				{
					try {
						highbit = hexutil.nibbleMunger(stream.charAt(index));
						lowbit  = hexutil.nibbleMunger(stream.charAt(index+1));
					} catch (Exception slack) {
						return stream;
					}

					body = (char)((highbit << 4) + lowbit);
					if (index == 0)
					{
						leader = (byte)(body);
						continue;
					}
					else if (index == 2)
					{
						// the second byte carries no text
						continue;
					}
					
					// Adds byte 0 back and keeps the low 8 bits as the character.
					gimme.append( (char)(((byte)(body+leader))&0xff) );
				}

				// trim removes the block padding, and with it any leading or trailing whitespace
				// of the original text.
				stream = gimme.toString().trim();
			}
		}
		return stream;
	}

	static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }

	/**
	 * This method is to aid in identification and collection of Encryption classes.
	 * No other real future behaviour should be associated with this.
	 * @return name of the encryption class
	 */
	public String getEncryptorName()
	{
		return ENCRYPT_NAME;
	}

	public String getIdentifier()
	{
		return ENCRYPT_KEYWORD;
	}
}
