package com.oracle.determinations.util.authentication;

/**
 * A cached authentication answer: the identity, the encoded password it was given for (basic
 * authentication only) and the time it expires, in epoch milliseconds.
 */
public class AuthenticationInfo
{
	private final String identity;
	private final String password;
	private final long expiryTime;

	public AuthenticationInfo(String identity, long expiryTime)
	{
		this(identity, null, expiryTime);
	}

	public AuthenticationInfo(String identity, String password, long expiryTime)
	{
		this.identity = identity;
		this.password = password;
		this.expiryTime = expiryTime;
	}

	public String getIdentity()
	{
		return identity;
	}

	public String getPassword()
	{
		return password;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() >= expiryTime;
	}
}
