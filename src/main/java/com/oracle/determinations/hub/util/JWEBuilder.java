/*
 * Builds and reads compact JWE tokens under one symmetric key. Claims are signed with HMAC-SHA256
 * into a JWT, and that JWT is then encrypted directly with the same key. Reading reverses the
 * steps: it decrypts first, then verifies the signature. A plain-string variant encrypts text
 * without signing it. The four crypto objects are built once in the constructor and reused by
 * every call.
 */
package com.oracle.determinations.hub.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.web.util.JWEUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.SecretKey;

public class JWEBuilder {

	private JWSSigner signer;
	private JWEEncrypter encrypter;
	private JWEDecrypter decrypter;
	private JWSVerifier verfier;

	/**
	 * The same key serves both signing and direct encryption. A key length that MACSigner or
	 * DirectEncrypter rejects makes this constructor throw JOSEException.
	 */
	public JWEBuilder(SecretKey secretKey) throws JOSEException{
		this.signer = new MACSigner(secretKey);
		this.verfier = new MACVerifier(secretKey);
		this.encrypter = new DirectEncrypter(secretKey);
		this.decrypter = new DirectDecrypter(secretKey);
	}

	public String makeJwe (String subject, String uiid, String issuer,
			Map<String,String> extraClaims) throws HubRuntimeException {
		// The issuer also serves as the audience. Tokens expire 30 minutes after creation: 30 * 60
		// * 1000 = 1,800,000 ms.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
				.issuer(issuer)
				.subject(subject)
				.audience(issuer)
				.expirationTime(new Date(System.currentTimeMillis() + (30 *60 * 1000)))
				.jwtID(uiid);
		// Extra claims are added after the standard ones, so a key such as sub or exp overrides
		// the value set above.
		if (extraClaims != null) {
			for (Entry<String, String> claim : extraClaims.entrySet()) {
				builder.claim(claim.getKey(), claim.getValue());
			}
		}
		try {
			return makeJwe(builder.build());
		} catch (JOSEException e) {
			throw new HubRuntimeException("Error creating jwe", e );
		}
	}


	public JWTClaimsSet getJWTClaims(String jweString) throws JOSEException, ParseException {
		JWEObject decrypted = JWEObject.parse(jweString);
		// Decryption comes before the signature check. A failed decrypt throws JOSEException,
		// while a bad signature is reported as ParseException at offset 0.
		decrypted.decrypt(decrypter);
		SignedJWT dSignedJWT = decrypted.getPayload().toSignedJWT();

		if (!dSignedJWT.verify(verfier)) {
			throw new ParseException("Verification of claims failed", 0);
		}

		return dSignedJWT.getJWTClaimsSet();
	}

	/**
	 * The payload is returned as text with no signature check, which matches makeJwe(String),
	 * since that method does not sign.
	 */
	public String getString(String jweString) throws JOSEException, ParseException {
		JWEObject decrypted = JWEObject.parse(jweString);
		decrypted.decrypt(decrypter);

		return decrypted.getPayload().toString();
	}

	/**
	 * All claims are copied and only the expiry is replaced, then re-signed and re-encrypted,
	 * giving a new token string.
	 */
	public String rollExpirationTime (JWTClaimsSet jwtClaims, Date newExpiry)
			throws JOSEException {
		JWTClaimsSet updated = new JWTClaimsSet.Builder(jwtClaims)
				.expirationTime(newExpiry).build();
		return makeJwe(updated);
	}

	private String makeJwe (JWTClaimsSet jwtClaims) throws JOSEException {
		SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), jwtClaims);
		signedJWT.sign(signer);
		// The content type JWT marks the payload as a nested signed JWT, which getJWTClaims
		// unwraps with toSignedJWT.
		JWEObject jweObject = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, JWEUtil.getJWEEncryptionMethod())
				.contentType("JWT").build(),
			      new Payload(signedJWT));//the self signed JWT
		jweObject.encrypt(encrypter);
		return jweObject.serialize();
	}

	public String makeJwe (String payload) throws JOSEException {
		// No content type is set here, because the payload is plain text rather than a signed JWT.
		JWEObject jweObject = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, JWEUtil.getJWEEncryptionMethod())
				.build(),	      new Payload(payload));
		jweObject.encrypt(encrypter);
		return jweObject.serialize();
	}


}
