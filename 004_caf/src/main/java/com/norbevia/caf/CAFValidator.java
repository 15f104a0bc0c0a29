package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFValidationData;
import com.norbevia.caf.common.CAFWeb64;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.caf.rule.CAFRuleException;
import com.norbevia.caf.rule.CAFRules;
import com.norbevia.caf.rule.CAFValidationRule;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Methods to validate various CAF elements.
	 */
public class CAFValidator
{
	// cookie names
	private static final String CRN_cookie = "crn";
	private static final String CRN_skin = "crn_skin";
	/**
	 * Captures everything after "skin=" up to the next '&' or the end; for
	 * "a=1&skin=corporate&b=2" group 1 is "corporate".
	 */
	private static final Pattern extractCRNskin = Pattern.compile("skin=([^&]*)");
	
	/**
	 * Check that a timestamp is valid: ie that it is no more than 72 hours old
	 * @param timestamp - a String that is expected to parse as a long that is a number of hours since the base time 
	 * @return true if the timestamp is in the range: [current_time - 72 hours, current_time + 1 hour]
	 * @throws CAFException in case of errors running the rules
	 */
	public static boolean checkTimestamp(String timestamp) throws CAFException
	{
		boolean valid = true;
		long objectTime = 0;
		long currentTime;
		
		if (valid)
		{
			try
			{
		         objectTime = Long.parseLong(timestamp);
			}
			catch (NumberFormatException e)
			{
				 CAFLog.error("object timestamp parsing failed", "timestamp",
						 	   timestamp, "exception", e.getMessage());
				 objectTime = 0;
				 valid = false;
			}
		}

		if (valid)
		{
	        currentTime = System.currentTimeMillis();
			// Integer division gives whole hours since the epoch, e.g. 7,200,000 ms becomes 2.
			// With the current hour at 1000, accepted values are 928 to 1001 inclusive.
			currentTime = (long)Math.floor(currentTime / (60 * 60 * 1000)); 
	
	        // One hour ahead is tolerated to allow for clock skew and hour rounding between the
	        // two sides.
	        if (objectTime > (currentTime + 1))
	        {
        		valid = false;
        		CAFLog.error("object timestamp is after current time");
	        }
	        else if (objectTime < (currentTime - CAFGlobals.EXTENDED_SIGNATURE_HOURS))
	        {
        		valid = false;
        		CAFLog.error("object timestamp is older than " + String.valueOf(CAFGlobals.EXTENDED_SIGNATURE_HOURS) + " hours");
	        }
	        
			if (!valid)
			{				
	         CAFLog.error("object timestamp mismatch", "timestamp", String.valueOf(objectTime),
	        		       "current time", String.valueOf(currentTime));
			}
		}
		
		return valid;
	}
	
    /** Checks if domain name in a URL is safe.
	 * @param strURL if URL
	 * @return true if URL domain is safe
	 */
	public static boolean isSafeURL(String strURL) throws CAFException
	{
		// When validation is disabled every URL is reported safe and no rule is consulted.
		if(CAFConfig.m_validationEnabled)
		{
			boolean res = false;
			
			CAFValidationData valData = new CAFValidationData();
			valData.value = strURL;
			valData.name = "safeurl";
			res = CAFValidator.validateVariableApi(valData);
			// The post-check runs only after the "safeurl" variable rule has passed.
			if(res)
			{
				res = CAFValidationRule.postCheck("safeurl", strURL);		
			}
			return res;
		}
		else
			return true;
	}
		
    /** Checks a URL's host against the list of valid domains and host:port combinations.
	 * @param strURL if URL
	 * @return true if URL is to a valid domain and host:port
	 */
	public static boolean checkURLHostDomain(String strURL) throws CAFException
	{
		// Any exception, including one from a null URL, is rethrown as a CAFRuleException with the
		// host-domain status.
		try
		{
			CAFLog.warn("Entering CheckURLHostDomain");
        	if(!CAFConfig.m_validationEnabled)
        		return true;
			
        	URL url = null;
			boolean res = false;
			boolean done = false;
        
			// relative URLs are ok; "//host/..." names a host and is checked below
			if(strURL.length() == 0 || (strURL.charAt(0) == '/' && !strURL.startsWith("//")) || strURL.charAt(0) == '?')
			{
				res = true;
				done = true;
			}
			
			if (done==false)
			{
				// try to create a valid URL
				try {
					// Lowercasing before parsing means the host is compared with the configured
					// lists in lowercase form.
					url = new URL((strURL.startsWith("//") ? "http:" + strURL : strURL).toLowerCase());
				} catch (MalformedURLException e) {
					// relative URLs were already handled above, anything else malformed fails
                    done = true;
					CAFLog.error("malformed URL", "message", e.getMessage());
				}
			}
			
			// With domain checking switched off, any well-formed absolute URL is accepted.
			if ((done==false) && (CAFConfig.m_checkValidDomains==false))
			{
                done = true;
                res = true;
                CAFLog.warn("Not checking valid domains at 1.");
			}
				                              
			if (done==false)
			{
				String host = url.getHost();
								
				CAFLog.warn("Checking " + host + " against valid domain list.");
                    
				int dotPos = host.indexOf('.');
				if (dotPos>0) {
				    String domain = host.substring(dotPos);
				    if (CAFConfig.validDomainsManager.isValid(domain))
				    {
				        res=true;
				    }
				}

				// getPort() returns -1 when the URL gives no explicit port.
				int port = url.getPort();
									
				if (res == false)
				{
					// first try ignoring the case that they gave the port
					//   even though it was the default port
					if (port == -1
					    && CAFConfig.m_validHostPorts.contains(host))
					{
						res = true;
					}
					else
					{
						// Without an explicit port, the scheme's default is appended so that
						// entries such as "host:80" or "host:443" can match.
						StringBuffer hostPort = new StringBuffer(host);

						if( port != -1 )
						{
							hostPort.append(':');
							hostPort.append(port);
						}
						else if( url.getProtocol().equals("http") )
						{
							hostPort.append(":80");
						}
						else if( url.getProtocol().equals("https") )
						{
							hostPort.append(":443");
						}
						else
						{
							done = true;
							CAFLog.error("URL with unknown protocol without port specified", "protocol",
									url.getProtocol(), "host", hostPort.toString());
						}

						// check again
						if( CAFConfig.m_validHostPorts.contains(hostPort.toString()) )
						{
							res = true;
						}
						// check the only remaining special case, if they
						//   specified the port of the implied default
						//   host:port and the plain host is valid
						else if( ((port == 80 && url.getProtocol().equals("http"))
								  || (port == 443 && url.getProtocol().equals("https")))
								  && CAFConfig.m_validHostPorts.contains(host) )
						{
							res = true;
						}
					}
				}

				// Logging only; res is already final at this point.
				if (done == false && res == false)
				{
					StringBuffer hostPort = new StringBuffer(host);

					if( port != -1 )
					{
						hostPort.append(':');
						hostPort.append(port);
					}

					CAFLog.error("Invalid URL domain or host", "host port", hostPort.toString());
					CAFLog.error("URL does not match any valid domain or host", 
							"valid hosts", CAFConfig.m_validHostPorts.toString(), 
							"valid domains",  CAFConfig.validDomainsManager.toString());
				}
			}

			if (res == false)
			{
				CAFLog.error("is valid URL failed", "URL", strURL);
			}

			return res;
		}
		catch (Exception e)
		{
			throw new CAFRuleException(e, CAFValidatorException.CHECK_URL_HOST_DOMAIN_FAILED);
		}
	}
	
    /**
     * Removes Web64 wrapping from a string value.  Returns a blank string for invalid data.
     * @param encoded a string value that CAF may have web64 encoded
     * @return a String value - a blank string means there was an error
     * @throws CAFException
     */
	public static String unwrapWeb64(String encoded) throws CAFException
	{
		try
		{
				
			boolean continueToCheck = true;
			String res = "";
        
			// Expected layout is "CAFW", an 8-character length field, then the encoded payload.
			// Input without the prefix returns an empty string, not the input.
			if (encoded.startsWith("CAFW"))
			{
				int prefixLen = "CAFW".length();
                String data = null;
                
                if (encoded.length() < (prefixLen + 8))
                {
                    CAFLog.error("web64 data too small",
                            "minimum expected", Integer.toString((prefixLen + 8)),
                            "actual", Integer.toString(encoded.length()));
                    continueToCheck = false;
                }
                else
                {                    
                    String dataLenStr = encoded.substring(prefixLen,(prefixLen +8));
                    int dataLen = CAFUtil.signatureDataLenStrToInt(dataLenStr);
                    
                    if (dataLen < 0)
                    {
                        CAFLog.error("web64 data length less than 0 invalid",
                                "data length", Integer.toString(dataLen));
                        continueToCheck = false;
                    }
                    else
                    {
                        data = encoded.substring(prefixLen + 8);
                        // The payload must be exactly the declared length; trailing or missing
                        // characters reject the whole value.
                        if (data.length() != dataLen)
                        {
                            CAFLog.error("invalid web64 data length",
                                    "expected", Integer.toString(dataLen),
                                    "actual", Integer.toString(encoded.length()));
                            continueToCheck = false;
                        }
                    }
                    
                    if (continueToCheck == true && data != null)
                    {
                        byte[] bytes = CAFWeb64.decode(data.getBytes("UTF-8"));
                    
                        res = new String(bytes, "UTF-8");
                    }
                }
			}
			return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.UNWRAP_WEB64_FAILED);
		}
	}
	    
    /** Removes HMAC signature from a string value for the first 
	 * 	HMAC found into a StringBuffer.
	 * @param value The string value that CAF has signed
	 * @param passportHMAC The first HMAC found
	 * @return the unwrapped data, a blank string for invalid data
	 * @throws CAFException
	 */
    public static String unwrapSignature(String value, StringBuffer passportHMAC) throws CAFException
    {
    	try
		{
	        // A web64 wrapper is removed first. If that unwrap fails, the empty result lacks a
	        // CAFS/CAFA prefix and is rejected below.
	        if (value.startsWith("CAFW"))
	        {
	            value = unwrapWeb64(value);
	        }
     	
    		byte[] passportIdHMACLenHex;
    		byte[] dataLenHex;
			long passportIdHMACLen = -1;
			int dataLen = -1;
			
			String res = "";
			
			boolean error = false;
			
			int strLen = value.length();
			int prefixLen = 0;
			// Both prefixes are 4 characters long, so hmacStart is always 14.
			if (value.startsWith("CAFS"))
			{
				prefixLen = "CAFS".length();
			}
			else if (value.startsWith("CAFA"))
			{
				prefixLen = "CAFA".length();
			}
			else
			{
				// no, something seriously wrong
				error = true;

				CAFLog.error("Invalid HMAC or signed data, CAFA, or CAFS prefix not found",
						"string", value);
			}

			// 2 hex characters of HMAC length plus 8 hex characters of data length
			int hmacStart = 10 + prefixLen;
			if (strLen < hmacStart)
			{
				error = true;
				CAFLog.error("HMACs lengths and data length required",
						"value length", Integer.toString(strLen),
						"required length", Integer.toString(hmacStart));
			}

			if (error == false)
			{
				// length (in hex characters) of passportID HMAC
				passportIdHMACLenHex = value.substring(prefixLen, (prefixLen + 2)).getBytes("UTF-8");
				passportIdHMACLen = CAFUtil.hexToLong(passportIdHMACLenHex);

				if (passportIdHMACLen <= 0)
				{
					error = true;
					CAFLog.error("HMACs length of 0 or less invalid",
							"passport HMAC length", Long.toString(passportIdHMACLen));
				}
			}

			if (error == false)
			{
				// total length of data following HMACs
				dataLenHex = value.substring(prefixLen + 2, (prefixLen + 2 + 8)).getBytes("UTF-8");
				byte[] dataLenByte = CAFUtil.hexToByte(dataLenHex);
				
				// The four bytes form a big-endian int. A first byte of 0x80 or above makes it
				// negative, and the check below rejects it.
				dataLen = (dataLenByte[0] & 0xff) << 24;
				dataLen += (dataLenByte[1] & 0xff) << 16;
				dataLen += (dataLenByte[2] & 0xff) << 8;
				dataLen += (dataLenByte[3] & 0xff);
				
				if (dataLen < 0)
				{
                    error = true;
					CAFLog.error("data length less than 0 invalid",
							"data length", Integer.toString(dataLen));
				}
			}

			// make sure we have the entire passportID HMAC
			if (!error && (value.length() < hmacStart + passportIdHMACLen))
			{
				error = true;
				CAFLog.error("HMACs not found",
						"string length", Integer.toString(strLen),
						"required length", Long.toString((hmacStart + passportIdHMACLen)));
			}

			if (!error && (value.length() < hmacStart + passportIdHMACLen + dataLen))
			{
				error = true;
				CAFLog.error("data not found",
						"string length", Integer.toString(strLen),
						"required length", Long.toString((hmacStart + passportIdHMACLen + dataLen)));
			}

			if (!error)
			{
				// if we got this far everything looks ok, pull out the data to return
				if (passportHMAC != null)
				{
                    // The HMAC is appended before the data length is verified, so the buffer can
                    // hold an HMAC even when an empty string is returned.
                    passportHMAC.append(
                    value.substring(hmacStart,
                            (int)(hmacStart + passportIdHMACLen)));
				}
                res = value.substring((int)(hmacStart + passportIdHMACLen));

				// Data must end exactly at the string's end. Any failure returns an empty string.
				if (res != null && res.length() != dataLen)
				{
					error = true;
					CAFLog.error("invalid data", "data", res);
					CAFLog.error("invalid data length", "expected length",
						String.valueOf(dataLen), "actual length", String.valueOf(res.length()));
					res = "";
				}
			}

			if (error)
			{
				CAFLog.error("unwrap signature failed", "string", value);
			}

			return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.UNWRAP_SIGNATURE_FAILED);
		}
	}
	
    /** Checks HMAC signature.
	 * @param hmac The HMAC to check
	 * @param data The plaintext data to check
	 * @param passport The passport passed in to CAF
     * @param signingSession the signing session to use
     * @param salted The boolean indicating if the data was salted
     * @param failureDetails A string buffer to append failure details to
	 * @return true if the signature successfully checks
	 * @throws CAFException
	 */
	public static boolean checkHMAC(String hmac, String data,
            String passport, SigningSession signingSession, boolean salted, StringBuffer failureDetails)
            throws CAFException
	{
		try
		{
            boolean res = false;
            
            // The extra 256 bytes only size the buffer to cover the passport and salt.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256 + data.length());
            
            // The message verified is data, then passport if present, then salt if salted.
            // Changing this order changes the bytes the HMAC covers.
            baos.write(data.getBytes("UTF-8"));
            
			if (passport != null)
				 baos.write(passport.getBytes("UTF-8"));
            
            if (salted) 
            {
                baos.write(CAFGlobals.CAF_SIGNATURE_SALT);
            }
            
            byte[] bytes = baos.toByteArray();
			byte[] hmacBytes = CAFWeb64.decode(hmac.getBytes("UTF-8"));
            
			// check signature
			try
			{
                res = signingSession.hmacVerify(hmacBytes, bytes);
				if (!res)
				failureDetails.append("CAM hmacVerify failed");
			}
			catch (CAMCryptoException e)
			{
				failureDetails.append("CAM crypto message - ");
                failureDetails.append(e.getMessage());
			}
            return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.CHECK_HMAC_FAILED);
		}
	}
    
    /** Checks signature using passports in the CAF cookie.
	 * @param data
	 * @param hmac
	 * @param salted
	 * @param passport
	 * @param signingSession
	 * @param cafCookie
	 * @return true if signature check succeeds
	 * @throws CAFException
	 */
	 private static boolean checkSignatureUsingCAFCookie (String data,
		String hmac,
		boolean salted,
		String passport,
		SigningSession signingSession,
		CAFCookie cafCookie)
		throws CAFException
	{
		boolean res = true;
	
		List passportList = null;
	
		if (cafCookie != null)
		{
			// The cookie is validated against the request passport before its backup passports are
			// read.
			cafCookie.validateAndExtract(passport, signingSession);
			passportList = cafCookie.passports();
			if ((passportList == null) || (passportList.isEmpty()))
			{
				res = false;
			}
		}

		if (res && cafCookie != null)
		{
			Iterator passportIterator = passportList.iterator();
			boolean valid = false;
			StringBuffer failureDetails = new StringBuffer();
			// Stops at the first passport that verifies. Details are reset each pass, so only the
			// last failure is traced.
			while (!valid && passportIterator.hasNext())
			{
				passport = (String)passportIterator.next();
				failureDetails.setLength(0);
				valid = checkHMAC(hmac, data, passport, signingSession, salted, failureDetails);
				if (CAFLog.isTracingEnabled)
				{
					if (valid)
					{
						CAFLog.trace("CAF cookie passport check succeeded",
								"cookie passport", passport == null ? null : "****",
								CAFLog.DEBUG);
					}
					else
					{
						CAFLog.trace("CAF cookie passport check failed",
								"cookie passport", passport == null ? null : "****",
								"details", failureDetails.toString(),
								CAFLog.DEBUG);
					}
				}
			}
			
			if (!valid)
			{
				res = false;
				CAFLog.error("failed to check signature with CAF cookie passports",
						"CAF cookie", cafCookie.toString());
			}
		}
		else
		{
            CAFLog.error("could not get backup passport from CAF cookie",
                    "CAF cookie", cafCookie == null ? null : cafCookie.toString());
		}
				
		return res;
	}
	
	private static boolean checkSignature(String data, String hmac,
			String passport, SigningSession signingSession,
			CAFCookie cafCookie, boolean salted, boolean pureHMAC)
			throws CAFValidatorException
		{
			try
			{
				boolean res = true;

				StringBuffer failureDetails = new StringBuffer();
				
				// Pure HMAC mode checks only the supplied passport and never falls back to the CAF
				// cookie.
				if (pureHMAC)
				{
					res = checkHMAC(hmac, data, passport, signingSession, salted, failureDetails);
					if (!res)
					{
						CAFLog.error("pure HMAC check failed", "details", failureDetails.toString());
					}
				}
				else
				{
							
				boolean done = false;

				// With no primary passport, verification relies only on the cookie passports.
				if (passport != null)
				{
					res = checkHMAC(hmac, data, passport, signingSession, salted, failureDetails);
					if (res)
					{
						done = true;
					}
					else
					{
						if (CAFLog.isTracingEnabled)
						{
							CAFLog.trace("primary passport signature check failed", "passport", 
									"****", "details", failureDetails.toString(),
									CAFLog.DEBUG, "validator");
						}
					}
				}
				
				if (!done)
				{
					if (cafCookie == null)
					{
						res = false;
						if (CAFLog.isTracingEnabled)
						{
							CAFLog.trace("no CAF cookie - no backup passports to check signature",
									CAFLog.DEBUG, "validator");
						}
					}
					else
					{
						if (CAFLog.isTracingEnabled)
						{
							CAFLog.trace("checking signature with CAF cookie",
									CAFLog.DEBUG, "validator");
						}
						res = checkSignatureUsingCAFCookie(data, hmac, salted,
								passport, signingSession, cafCookie);
						
						if (!res)
						{
							CAFLog.error("signature check failed using CAF cookie passports",
									"CAF cookie", cafCookie.toString());
						}
					}
				}
				}
				
				if (!res)
				{
					// Passports are masked as "****" in logs; only their presence is recorded.
					final String MSG = "check signature failed";
					CAFLog.error(MSG,
							"string", data,
							"hmac", hmac);
					CAFLog.error(MSG,
							"passport", passport == null ? null : "****",
							"salted", String.valueOf(salted));
				}
				
				return res;
			}
			catch (Exception e)
			{
				throw new CAFValidatorException(e, CAFValidatorException.CHECK_SIGNATURE_FAILED);
			}
		}
	
	
	/**
     * Unwraps and checks the signature on a string.  Returns the resulting value
     * and a boolean that is true for success and false for failure.  The success
     * or failure is also logged. If there is an error, then all of the information
     * that may be available about the value is logged, including a web64 decoded
     * value if one is available.
     * @param encValue The value to unwrap and check, may have any combination of
     * 		web64 and CAF signature wrapping
     * @param unwrapValue A return parameter, the passed in StringBuffer will
     *      contain the unwrapped value
     * @param passport A passport to check the signature with
	 * @param signingSession The signing session to use
     * @param cafCookie CAF cookie to check for backup passports
	 * @param saltRequired True if salt is required to pass signature check
	 * @param pureHMAC True if only the HMAC is checked, without falling back
	 *     to the CAF cookie passports
     * @return true/false depending on the signature check
     * @throws CAFException
     */

	public static boolean unwrapAndCheckSignature (String encValue,
		StringBuffer unwrapValue,
		String passport,
		SigningSession signingSession,
		CAFCookie cafCookie,
		boolean saltRequired,
		boolean pureHMAC)
		throws CAFException
	{
		try
		{
			boolean res = true;
			String unwrapStr = null;
			StringBuffer hmacBuf = new StringBuffer(128);
            
            String web64Decoded = null;
            
			// Salt detection and signature unwrapping below work on the web64-decoded value, so a
			// CAFW wrapper around CAFA data still counts as salted.
			if (encValue.startsWith("CAFW"))
			{
				encValue = unwrapWeb64(encValue);
				if (CAFLog.isTracingEnabled)
				{
					CAFLog.trace("unwrapAndCheckSignature() - web64 unwrap",
						"encoded value", encValue,
						CAFLog.DEBUG, "validator");
				}
				if (encValue == null || encValue.length() == 0)
				{
					CAFLog.error("failed to unwrap web64 for signature check");
					res = false;
				}
                else
                {
                    web64Decoded = encValue;
                }
			}
			// Salting is inferred only from the CAFA prefix; CAFS means unsalted.
			boolean salted = encValue.startsWith("CAFA");
			if (CAFLog.isTracingEnabled)
			{
				CAFLog.trace("unwrapAndCheckSignature()", "salted", String.valueOf(salted),
						CAFLog.DEBUG, "validator");
			}
				
			if (res && saltRequired)
			{
				if (!salted)
				{
					CAFLog.error("salted signature required");
					res = false;
				}
			}

			if (res)
			{
				unwrapStr = unwrapSignature(encValue, hmacBuf);
                // Empty unwrapped data is treated as failure because unwrapSignature returns ""
                // for every error.
                if (unwrapStr.length() == 0)
                {
                	CAFLog.error("empty unwrap not valid");
                    res = false;
                }
			}
			if (res)
			{
				res = checkSignature(unwrapStr, hmacBuf.toString(),
					passport, signingSession, cafCookie, salted, pureHMAC);
			}
            if (res)
            {
                // The caller's buffer is cleared and filled only on success; on failure its
                // contents are left untouched.
                if (unwrapValue != null)
                {
                    unwrapValue.setLength(0);
                    unwrapValue.append(unwrapStr);
                } // else don't need to return a value
            }
            else
            {
                // check signature failed, log info to find or recreate problem case
                final String msg = "unwrap and check signature failed";
                if (web64Decoded == null)
                {
                   	CAFLog.error(msg);
                }
                else
                {
                   	CAFLog.error(msg, "web64 decoded value", web64Decoded);
                }
            }
            
			return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.UNWRAP_AND_CHECK_SIGNATURE_FAILED);
		}
	}

		/** Validates a variable against the current rule set.
	 * 	@param valData CAF variable to be validated
	 *	@param requestObject Current CAF request object
 	 *	@return validCAF variable or not
	 */
	public static boolean validateVariable(CAFValidationData valData, CAFRequestObject requestObject) throws CAFException
	{
		try
		{
			boolean res = false;

			// Null name or value become empty strings before the rules run, so the rules never see
			// null.
			if( valData.name == null )
				valData.name = new String();
			if( valData.value == null )
				valData.value = new String();

			res = CAFRules.isVariableValid(valData, requestObject);
		
			// Signature checking happens only after the rules pass. Salt is not required here, and
			// the cookie-passport fallback is allowed.
			if(res && valData.sign)
            {
                if (CAFLog.isTracingEnabled) {
                    CAFLog.trace("validateVariable() - checking signature",
                            "sign", String.valueOf(valData.sign),
                            CAFLog.DEBUG, "validator");
                }
                res = unwrapAndCheckSignature(valData.value, null,
                    requestObject.getPassport(), requestObject.getSigningSession(), requestObject.getCAFCookie(),
                    false, false);
            }
			
			if (!res)
			{
				CAFLog.error("invalid variable", "name", valData.name, "value", valData.value);
			}
			return res;
		}
		catch (Exception e)
		{
 			throw new CAFValidatorException(e, CAFValidatorException.VALIDATE_VARIABLE_FAILED);
 		}
	}

	/** Validates a variable against the current rule set.
	 * 	@param valData CAF variable to be validated
	 *	@return validCAF variable or not
	 */
		public static boolean validateVariableApi(CAFValidationData valData) throws CAFException
		{
			try
			{
				boolean res = false;
				
				// When validation is disabled this returns true without touching valData.
				if(CAFConfig.m_validationEnabled)
				{
					if( valData.name == null )
						valData.name = new String();
					if( valData.value == null )
						valData.value = new String();

					res = CAFRules.isVariableValidApi(valData);
					if (!res)
					{
						CAFLog.error("HSC - validateVariableAPI - ","name", valData.name, "value", valData.value);
						CAFLog.error("invalid variable", "name", valData.name, "value", valData.value);
					}
					return res;
				}
				else
					return true;
			}
			catch (Exception e)
			{
					throw new CAFValidatorException(e, CAFValidatorException.VALIDATE_VARIABLE_FAILED);
			}
		}

	/** Validates a cookie against the current rule set.
	 * @param valData CAF cookie to be validated
	 *	@param requestObject Current CAF request object
	 *	@return valid or not
	 */
	public static boolean validateCookie(CAFValidationData valData, CAFRequestObject requestObject) throws CAFException
	{
		try
		{
			boolean res = false;

			// The name comparison ignores case. For the crn cookie only its skin values are
			// checked against the rules, not the whole cookie value. A null name throws and is
			// wrapped.
			if (valData.name.toLowerCase().equals(CRN_cookie))
			{
				res = CAFValidator.extractSkinProperty(valData, requestObject);
			}
			else
			{
				res = CAFRules.isCookieValid(valData, requestObject);
			}

			return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.VALIDATE_COOKIE_FAILED);
		}
	}

	/** Extracts the skin property of the crn cookie and validates it against the current rule set.
	 * @param valData CAF cookie to be validated
	 *	@param requestObject Current CAF request object
	 *	@return valid or not
	 */
	private static boolean extractSkinProperty(CAFValidationData valData, CAFRequestObject requestObject) throws CAFException
	{
		try
		{
			boolean res = true;
			boolean changed = false;
	
			String intermediate = valData.value;
			StringBuffer modified = new StringBuffer(valData.value.length());

			// URL decode repeatedly until nothing changes
			while (CAFUtil.perfURLDecode(intermediate.toCharArray(), modified))
			{
				intermediate = modified.toString();
				modified = new StringBuffer(intermediate.length());
				changed = true;
			}
			
			// valData is modified in place. The caller sees the decoded value and, after a match,
			// the name "crn_skin" and the last skin value checked.
			if (changed)
			{
				valData.value = intermediate;
			}
			
			Matcher skinMatcher = extractCRNskin.matcher(valData.value);
			
			// Every skin occurrence is checked, stopping at the first invalid one. A cookie
			// without any skin parameter is valid.
			while (skinMatcher.find() && res)
			{
				skinMatcher.groupCount();
				
				valData.name = CRN_skin;
				valData.value = skinMatcher.group(1);

                res = CAFRules.isCookieValid(valData, requestObject);
			}
			
			return res;
		}
		catch (Exception e)
		{
			throw new CAFRuleException(e, CAFRuleException.IS_COOKIE_VALID_FAILED);
		}
	}

	/** Checks context id
	 * @param contextId Input context id
	 * @return if contextId OK
	 * @throws CAFException
	 */
	public boolean verifyUnwrapContextId(String contextId) throws CAFException
	{
		try
		{
			boolean res = false;

			// check length of context id
			if (contextId.length() == 0)
			{
				CAFLog.error("invalid length 0 context id");
				res = false;
			}
			
			if (!res)
			{
				CAFLog.error("context id validation failed", "context id", contextId);
			}

			return res;
		}
		catch (Exception e)
		{
			throw new CAFValidatorException(e, CAFValidatorException.CHECK_CONTEXT_ID_FAILED);
		}
	}
}
