package com.oracle.determinations.util.authentication;

/**
 * Outcome of an authentication check, with the HTTP status the hub answers it with.
 */
public enum AuthenticationStatus
{
	OK(200),
	EXPIRED(401),
	FORBIDDEN(403),
	ERROR(500);

	private final int statusCode;

	private AuthenticationStatus(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The status for an HTTP response code of the hub's authentication answer; codes other than
	 * 200, 401 and 403 are errors.
	 */
	public static AuthenticationStatus fromCode(int code)
	{
		for (AuthenticationStatus status : values())
		{
			if (status.statusCode == code)
			{
				return status;
			}
		}

		return ERROR;
	}
}
