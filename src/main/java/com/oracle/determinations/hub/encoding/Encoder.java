package com.oracle.determinations.hub.encoding;

/**
 * One-way encoding: passwords, CSRF tokens and digests. The encoded form can only be compared
 * with a plain value, never turned back into it.
 */
public interface Encoder {

	public byte[] encodeToBytes(String value) throws HubEncodingException;

	public String encodeToString(String value) throws HubEncodingException;

	/**
	 * @param encoded a value returned by encodeToString
	 * @param plain the plain value to check
	 * @return true when plain encodes to encoded
	 */
	public boolean compare(String encoded, String plain) throws HubEncodingException, HubIncorrectKeyEncodingException;
}
