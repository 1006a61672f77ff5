/*
 * Holds the outcome of one authentication check as an immutable pair; the one-argument constructor
 * leaves the identity null, which the failing statuses use.
 */
package com.oracle.determinations.util.authentication;

/**
 * Status of an authentication check and, when it succeeded, the identity it established.
 */
public class AuthenticationResult
{
	private final AuthenticationStatus status;
	private final String authenticatedIdentity;

	public AuthenticationResult(AuthenticationStatus status)
	{
		this(status, null);
	}

	public AuthenticationResult(AuthenticationStatus status, String authenticatedIdentity)
	{
		this.status = status;
		this.authenticatedIdentity = authenticatedIdentity;
	}

	public AuthenticationStatus getStatus()
	{
		return status;
	}

	public String getAuthenticatedIdentity()
	{
		return authenticatedIdentity;
	}

	@Override
	public String toString()
	{
		// Shows the identity only when present: OK with identity "u1" prints
		// AuthenticationResult{OK, u1}, and ERROR alone prints AuthenticationResult{ERROR}.
		return "AuthenticationResult{" + status + (authenticatedIdentity != null ? ", " + authenticatedIdentity : "") + "}";
	}
}
