/*
 * Reads the active RSA key pair from storage, decodes it with EncoderService's PBE decoding
 * encoder, parses it as a JWK, and returns the public or private half together with its key ID.
 * Nothing is cached, so every call reads the DAO and decodes the key again.
 */
package com.oracle.determinations.hub.service;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SecurityKeyContainer;
import com.oracle.determinations.hub.storage.KeyDAO;

import java.text.ParseException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyService {

    private static final Logger log = LogManager.getLogger(KeyService.class);

    /**
     * Both dependencies are null-checked in the constructor, so a missing one fails at
     * construction rather than on the first key request.
     */
    private final KeyDAO keyDAO;
    private final EncoderService encService;

    public KeyService(KeyDAO keyDao, EncoderService encService) {
        Objects.requireNonNull(keyDao);
        Objects.requireNonNull(encService);
        this.keyDAO = keyDao;
        this.encService = encService;
    }

    public SecurityKeyContainer getActivePublicKey() throws HubServiceException {
        log.debug("Getting the active public key");
        try {
            RSAKey jwk = getActiveKey();
            // The key ID travels with the key so that consumers can tell which stored key it came
            // from.
            return new SecurityKeyContainer(jwk.getKeyID(), jwk.toRSAPublicKey());
        } catch (JOSEException e) {
            // Turning the JWK into a Java key can throw JOSEException, which is rethrown as
            // HubRuntimeException.
            throw new HubRuntimeException("Error getting active public key", e);
        }
    }

    public SecurityKeyContainer getActivePrivateKey() throws HubServiceException {
        log.debug("Getting the active private key");
        try {
            RSAKey jwk = getActiveKey();
            return new SecurityKeyContainer(jwk.getKeyID(), jwk.toRSAPrivateKey());
        } catch (JOSEException e) {
            throw new HubRuntimeException("Error getting active private key", e);
        }
    }

    /**
     * Gets the one active key in the DB, failing if there isn't one
     */
    private synchronized RSAKey getActiveKey() throws HubRuntimeException {
        // The DAO gives back the encoded key string; null is treated as no key being active.
        String encKey = keyDAO.getActiveKey();
        if (encKey == null) {
            // Thrown with no message or cause when no active key exists.
            throw new HubRuntimeException();
        }
        try {
            log.debug("Getting the encoded key and parsing as RSA keypair");
            // The string is decoded first, then parsed as JWK JSON; a decoding, wrong-key or parse
            // failure becomes a HubRuntimeException that carries the cause.
            return RSAKey.parse(encService.getEncoder().decode(encKey));
        } catch (ParseException | HubEncodingException | HubIncorrectKeyEncodingException e) {
            throw new HubRuntimeException("Error getting key", e);
        }
    }

}
