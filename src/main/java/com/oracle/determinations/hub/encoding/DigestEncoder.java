package com.oracle.determinations.hub.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * An unsalted message digest (for identifiers, not for passwords).
 */
class DigestEncoder implements Encoder {

	private final String algorithm;

	DigestEncoder(String algorithm) throws HubEncodingException {
		try {
			MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new HubEncodingException("Unknown digest algorithm " + algorithm, e);
		}
		this.algorithm = algorithm;
	}

	@Override
	public byte[] encodeToBytes(String value) throws HubEncodingException {
		try {
			return MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new HubEncodingException("Unknown digest algorithm " + algorithm, e);
		}
	}

	@Override
	public String encodeToString(String value) throws HubEncodingException {
		return Base64.getEncoder().encodeToString(encodeToBytes(value));
	}

	@Override
	public boolean compare(String encoded, String plain) throws HubEncodingException {
		return encoded != null && plain != null && MessageDigest.isEqual(
				encoded.getBytes(StandardCharsets.UTF_8), encodeToString(plain).getBytes(StandardCharsets.UTF_8));
	}
}
