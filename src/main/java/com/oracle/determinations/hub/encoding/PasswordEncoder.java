package com.oracle.determinations.hub.encoding;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The standard encoder: a salted PBKDF2 hash. The encoded form is Base64 of a 16 byte random salt
 * followed by the 32 byte hash, so compare reads the salt back from the encoded value.
 */
class PasswordEncoder implements Encoder {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int SALT_LENGTH = 16;
	private static final int HASH_BITS = 256;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public byte[] encodeToBytes(String value) throws HubEncodingException {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		byte[] hash = hash(value, salt);
		return ByteBuffer.allocate(salt.length + hash.length).put(salt).put(hash).array();
	}

	@Override
	public String encodeToString(String value) throws HubEncodingException {
		return Base64.getEncoder().encodeToString(encodeToBytes(value));
	}

	@Override
	public boolean compare(String encoded, String plain) throws HubEncodingException {
		if (encoded == null || plain == null) {
			return false;
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encoded.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (bytes.length != SALT_LENGTH + HASH_BITS / 8) {
			return false;
		}
		byte[] salt = new byte[SALT_LENGTH];
		System.arraycopy(bytes, 0, salt, 0, SALT_LENGTH);
		byte[] expected = new byte[bytes.length - SALT_LENGTH];
		System.arraycopy(bytes, SALT_LENGTH, expected, 0, expected.length);
		return MessageDigest.isEqual(expected, hash(plain, salt));
	}

	private static byte[] hash(String value, byte[] salt) throws HubEncodingException {
		if (value == null) {
			throw new HubEncodingException("Cannot encode a null value");
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt, ITERATIONS, HASH_BITS);
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not hash value", e);
		}
	}
}
