package com.oracle.determinations.hub.idcs;

/**
 * An OAuth access or identity token was refused, for the given reason. The parsed token
 * is kept where there is one.
 */
public class InvalidTokenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static enum InvalidTokenReason {
		COULD_NOT_PARSE,
		ERROR_REINITIALISING_JWT,
		UNEXPECTED_TOKEN_TYPE,
		NO_SUBJECT,
		EXPIRED,
		NOT_VALID_YET,
		SCOPE_MISSING,
		AUDIENCE_MISSING,
		AUTHORIZED_PARTY_DID_NOT_MATCH,
		ISSUER_DID_NOT_MATCH,
		NONCE_DID_NOT_MATCH
	}

	private final InvalidTokenReason reason;
	private final transient OAuthToken token;

	public InvalidTokenException(String message, InvalidTokenReason reason, OAuthToken token) {
		super(message);
		this.reason = reason;
		this.token = token;
	}

	public InvalidTokenReason getReason() {
		return reason;
	}

	/** The refused token, or null when it could not be parsed. */
	public OAuthToken getToken() {
		return token;
	}
}
