package com.oracle.determinations.util.logging;

import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * Helpers for action capture logging.
 */
public final class ACSUtils
{
	/** Session attribute holding the action capture session id. */
	public static final String ACS_SESSION_ID_ATTRIBUTE = "opa.acs.SessionId";

	private ACSUtils() {}

	/**
	 * The id under which the actions of this HTTP session are logged: made on first use and kept
	 * in the session, so every action of one session carries the same id. A null session gives a
	 * fresh id each time.
	 */
	public static String getACSSessionId(HttpSession session)
	{
		if (session == null)
			return UUID.randomUUID().toString();
		synchronized (session)
		{
			Object id = session.getAttribute(ACS_SESSION_ID_ATTRIBUTE);
			if (!(id instanceof String))
			{
				id = UUID.randomUUID().toString();
				session.setAttribute(ACS_SESSION_ID_ATTRIBUTE, id);
			}
			return (String) id;
		}
	}
}
