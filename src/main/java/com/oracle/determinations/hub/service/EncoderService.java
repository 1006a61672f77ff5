/*
 * Hands out encoders from EncoderFactory, derives and checks CSRF tokens from a session token, and
 * lazily builds one JWEBuilder keyed by the factory's JWE secret key. Only the JWEBuilder is kept
 * as state; every encoder lookup goes to the factory again.
 */
package com.oracle.determinations.hub.service;

import com.nimbusds.jose.JOSEException;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.util.JWEBuilder;
import com.oracle.determinations.util.Base64;

public class EncoderService {

    /**
     * Built on the first getJWEBuilder call and reused after that; it stays null if building
     * fails, so the next call tries again.
     */
    private JWEBuilder jweBuilder;

    public DecodingEncoder getEncoder() throws HubRuntimeException  {
        try {
            return EncoderFactory.getDecodingEncoderPBE();
        } catch (HubEncodingException e) {
            // Wrapping the encoding failure means callers only have to handle HubRuntimeException.
            throw new HubRuntimeException("Encoding exception loading data service encoder", e);
        }
    }

    public String generateCSRFToken(String sessionToken) throws HubEncodingException{
        // The token is the standard encoder's bytes for the session token, as Base64 text;
        // verifyCSRFToken checks it with the same encoder.
        return Base64.encodeToString(EncoderFactory.getStandardEncoder().encodeToBytes(sessionToken));
    }

    public boolean verifyCSRFToken(String sessionToken, String encodedToken) throws HubEncodingException, HubIncorrectKeyEncodingException{
        // The stored encoded token goes first and the raw session token second.
        return EncoderFactory.getStandardEncoder().compare(encodedToken, sessionToken);
    }

    public DecodingEncoder getDefaultEncoder() throws HubEncodingException  {
        return EncoderFactory.getDefaultDecodingEncoder();
    }
    
    /**
     * Synchronized so that concurrent first calls build a single shared builder.
     */
    public synchronized JWEBuilder getJWEBuilder() throws HubRuntimeException {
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
