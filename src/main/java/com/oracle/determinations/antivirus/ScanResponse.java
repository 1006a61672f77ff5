package com.oracle.determinations.antivirus;

/**
 * Outcome of a virus scan: clean (Ok), infected (Found, with the virus name as message), failed
 * (Error) or an answer the scanner did not classify (Other).
 */
public final class ScanResponse
{
	public static enum ResponseCode
	{
		Ok,
		Found,
		Error,
		Other;
	}

	private final ResponseCode code;
	private final String message;

	public ScanResponse(ResponseCode code, String message)
	{
		this.code = code;
		this.message = message == null ? "" : message;
	}

	public ResponseCode getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return message.length() > 0 ? code + ": " + message : code.toString();
	}
}
