/*
 * Generates a fresh RSA key pair, tags it with a random UUID key id and wraps both halves in a
 * JSON Web Key. It then encodes the key's JSON with the injected encoder and stores it through the
 * DAO as the active key. The constructor only keeps its two collaborators, and each initialize
 * call creates and stores a new key.
 */
package com.oracle.determinations.hub.exec;

import com.nimbusds.jose.jwk.RSAKey;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.KeyDAO;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubKeyPairInitializer {

	private DecodingEncoder encoder;

	private KeyDAO keyDAO;

	private static final Logger log = LogManager.getLogger( HubKeyPairInitializer.class );
	
	public HubKeyPairInitializer( KeyDAO keyDAO, DecodingEncoder encoder) {
		this.keyDAO = keyDAO;
		this.encoder = encoder;
	}
	
	public void initialize( ) throws HubEncodingException{
		// A new random UUID per call, so repeated calls never reuse a key id.
		String keyId = UUID.randomUUID().toString();
		log.info( "Creating new Key pair with kid {}", keyId );	
		KeyPair keyPair = EncoderFactory.generateKeyPair();
		// The casts require generateKeyPair to return an RSA pair; any other algorithm would fail
		// here with ClassCastException.
		RSAKey rsaJwk = new RSAKey.Builder( (RSAPublicKey) keyPair.getPublic() )
			.privateKey( (RSAPrivateKey) keyPair.getPrivate() )
			.keyID( keyId )
			.build();
		try {
			// The JWK JSON holds the private key, so it is encoded before it reaches storage; an
			// encoding failure leaves as an unchecked HubRuntimeException.
			keyDAO.setActiveKey( keyId, encoder.encodeToString( rsaJwk.toJSONString() ) );
		} catch ( HubEncodingException e ) {
			throw new HubRuntimeException( "Error storing ke pair", e );
		}
	}
}
