package com.oracle.determinations.hub.service;

import com.nimbusds.jose.JOSEException;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.util.JWEBuilder;
import com.oracle.determinations.util.Base64;

/**
 * Service to support the use of shared encoders
 */
public final class EncoderService {
	
	/** JWE builder service */
	private JWEBuilder jweBuilder;
	
	/**
	 * Get the Encoder
	 * @return the {@link com.oracle.determinations.hub.encoding.DecodingEncoder} for the service
	 * @throws HubRuntimeException if an error occurs
	 */
	public DecodingEncoder getEncoder() throws HubRuntimeException {
		// The checked HubEncodingException is rewrapped so callers only need to handle
		// HubRuntimeException, the one exception this method declares.
		try {
			return EncoderFactory.getDecodingEncoderPBE();
		} catch (HubEncodingException e) {
			throw new HubRuntimeException("Encoding exception loading data service encoder", e);
		}		
	}
	
	/**
	 * generates a CSRF token for the given session token
	 * 
	 * @param sessionToken the session token
	 * @return the CSRF token, which is an Base64 encoded representation of the hash of the session token
	 * @throws HubEncodingException if an error occurs 
	 */
	public String generateCSRFToken(final String sessionToken) throws HubEncodingException {
		// The token is the standard encoder's bytes for the session token, Base64-encoded.
		// verifyCSRFToken compares through the same standard encoder, so both methods must keep
		// using getStandardEncoder.
		return Base64.encodeToString(EncoderFactory.getStandardEncoder().encodeToBytes(sessionToken));
	}

	/**
	 * verifies a CSRF token for the given session token
	 * 
	 * @param sessionToken the session token
	 * @param csrf the expected CSRF token
	 * @return <code>true</code> if the CSRF token is the encoded representation of the session
	 * token's hash, <code>false</code> otherwise
	 * @throws HubEncodingException if an error occurs 
	 * @throws HubIncorrectKeyEncodingException if a CSRF key does not match that expected
	 */
	public boolean verifyCSRFToken(final String sessionToken, final String csrf) throws HubEncodingException, 
		HubIncorrectKeyEncodingException {
		// The argument order is the CSRF token first and the session token second.
		return EncoderFactory.getStandardEncoder().compare(csrf, sessionToken);
	}

	/**
	 * Get the default Encoder
	 * @return the default {@link DecodingEncoder} for the service.
	 * @throws HubEncodingException if an encoding exception occurs
	 */
	public DecodingEncoder getDefaultEncoder() throws HubEncodingException {
		return EncoderFactory.getDefaultDecodingEncoder();
	}
	
	/**
	 * get the JWE builder
	 * @return a JWE builder
	 * @throws HubRuntimeException if an error occurs 
	 */
	public synchronized JWEBuilder getJWEBuilder() throws HubRuntimeException {
		// The builder is created lazily, once per service instance, under the instance lock. If
		// creation throws, the field stays null and the next call tries again.
		if (jweBuilder == null) {
			try {
				jweBuilder = new JWEBuilder(EncoderFactory.getJWESecretKey());
			} catch (JOSEException | HubEncodingException e) {
				throw new HubRuntimeException("Error creating JWEBuilder", e);
			}
		}
		return jweBuilder;
	}
}
