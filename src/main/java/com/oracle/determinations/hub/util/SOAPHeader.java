package com.oracle.determinations.hub.util;

/**
 * The credentials of a SOAP request's WS-Security header: a user name token (user name and
 * password), or a security token reference (a key identifier, or a binary security token).
 * An empty header carries none.
 */
public final class SOAPHeader
{
	private final String usernameTokenUsername;
	private final String usernameTokenPasswordText;
	private final String securityTokenReference;
	private final boolean binarySecurityToken;

	public SOAPHeader()
	{
		this(null, null, null, false);
	}

	public SOAPHeader( String userName, String password )
	{
		this(userName, password, null, false);
	}

	public SOAPHeader( String securityToken, boolean binary )
	{
		this(null, null, securityToken, binary);
	}

	private SOAPHeader( String userName, String password, String securityToken, boolean binary )
	{
		this.usernameTokenUsername = userName;
		this.usernameTokenPasswordText = password;
		this.securityTokenReference = securityToken;
		this.binarySecurityToken = binary;
	}

	public String getUsernameTokenUsername()
	{
		return usernameTokenUsername;
	}

	public String getUsernameTokenPasswordText()
	{
		return usernameTokenPasswordText;
	}

	public String getSecurityTokenReference()
	{
		return securityTokenReference;
	}

	public boolean isBinarySecurityToken()
	{
		return binarySecurityToken;
	}
}
