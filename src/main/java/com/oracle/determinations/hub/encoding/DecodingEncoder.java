package com.oracle.determinations.hub.encoding;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Two-way encoding of stored secrets (connection passwords, shared secrets, private keys) with
 * AES/GCM under a key from EncoderFactory. The encoded form is Base64 of a 12 byte IV followed by
 * the cipher text and tag; a value encoded under another key is refused with
 * HubIncorrectKeyEncodingException.
 */
public class DecodingEncoder implements Encoder {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey key;

	DecodingEncoder(SecretKey key) {
		this.key = key;
	}

	@Override
	public byte[] encodeToBytes(String value) throws HubEncodingException {
		return value == null ? null : encodeBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Encrypts binary data: a 12 byte IV followed by the cipher text and tag. */
	public byte[] encodeBytes(byte[] data) throws HubEncodingException {
		if (data == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not encode value", e);
		}
	}

	/** Reverses encodeBytes. */
	public byte[] decodeBytes(byte[] bytes) throws HubEncodingException, HubIncorrectKeyEncodingException {
		if (bytes == null) {
			return null;
		}
		if (bytes.length < IV_LENGTH + TAG_BITS / 8) {
			throw new HubEncodingException("Encoded value is too short");
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
			return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
		} catch (AEADBadTagException e) {
			throw new HubIncorrectKeyEncodingException("Value was encoded with a different key", e);
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not decode value", e);
		}
	}

	@Override
	public String encodeToString(String value) throws HubEncodingException {
		byte[] bytes = encodeToBytes(value);
		return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
	}

	public String decode(String encoded) throws HubEncodingException, HubIncorrectKeyEncodingException {
		if (encoded == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encoded.trim());
		} catch (IllegalArgumentException e) {
			throw new HubEncodingException("Encoded value is not Base64", e);
		}
		return new String(decodeBytes(bytes), StandardCharsets.UTF_8);
	}

	@Override
	public boolean compare(String encoded, String plain) throws HubEncodingException, HubIncorrectKeyEncodingException {
		String decoded = decode(encoded);
		return decoded == null ? plain == null : decoded.equals(plain);
	}
}
