/*
 * When an interview session is created, reads a Siebel object ID from the request URI, loads
 * preseed data for the session's rulebase through a Siebel data adapter acting as the authorized
 * user, and submits that data to the session. Errors and warnings from the submit are always
 * logged. If the submit fails, the session is destroyed and an exception is thrown. Requests that
 * resume a case, or that carry no preseed parameter, leave the session untouched.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnInterviewSessionCreatedEvent;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.OnInterviewSessionCreatedEventHandler;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

import org.apache.log4j.Logger;

public class PreseedOnSessionCreatedHandler
	implements OnInterviewSessionCreatedEventHandler
{
	private static final Logger log = Logger.getLogger(PreseedOnSessionCreatedHandler.class);
	
	/**
	 * Query parameter names are tried in this order and the first one present wins, so "preseedID"
	 * takes precedence if a URI carries more than one casing.
	 */
	static final String[] PRESEED_OBJECT_ID_VARS = new String[] {
		"preseedID", "preseedid", "preseedId"
	};
	
	/**
	 * Ignores the registration args and returns a fresh handler each time; the handler keeps no
	 * fields of its own.
	 */
	@Override
	public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args)
	{
		return new PreseedOnSessionCreatedHandler();
	}
	
	@Override
	public void handleEvent(Object sender, OnInterviewSessionCreatedEvent event)
	{
		// The session holds no data adaptor, so a Siebel data adaptor is made for the preseed, acting
		// for the context's authorized user.
		InterviewSession session = event.getSession();
		
		// Null when the URI names a case or has no preseed parameter, and then the whole preseed
		// is skipped.
		String siebelObjectID = getPreseedID(event.getURI());
		if (siebelObjectID != null)
		{
			// The adapter is obtained through its own getInstance with no registration args and
			// cast back to its concrete type.
			SiebelDataAdapter dataAdapter = (SiebelDataAdapter)new SiebelDataAdapter().getInstance(null);
			final String user = event.getContext().getAuthorizedUser();
			// The anonymous token captures the final local user, so the adapter sees the context's
			// authorized user as the identifier.
			SecurityToken token = new SecurityToken() {
				@Override
				public String getIdentifier() {
					return user;
				}
			};
			
			InterviewUserData userData =
				dataAdapter.preseed(token, siebelObjectID, session.getRulebase());
			
			TransactionResult result = session.submit(userData);
			// Logging comes before the success check, so warnings from a successful submit are
			// recorded as well.
			logTransactionErrorsAndWarnings(result, event.getContext(), siebelObjectID);
			
			// Destroying the session before throwing means the context does not keep a session
			// whose preseed data was rejected.
			if (!result.isSuccess()) {
				event.getContext().destroySession();
				
				throw new WebDeterminationsException(
					"Failed to preseed from preseedId=" + siebelObjectID
				);
			}
		}
	}

	/**
	 * Writes a header line naming the Siebel ID, then one line per message. Errors go at error
	 * level and warnings at warn level; an empty list writes nothing. Elements are cast because
	 * the lists are untyped.
	 */
	private static void logTransactionErrorsAndWarnings(
		TransactionResult result, SessionContext context, String siebelObjectID)
	{
		if (!result.getErrors().isEmpty()) {
    		log.error("Transaction result errors for preseeding session with Siebel id = ["+siebelObjectID+"]: ");
    		for (Object p : result.getErrors()) {
    			log.error(((com.oracle.determinations.interview.engine.data.error.Error) p).getMessage());
    		}
    	}
  		if (!result.getWarnings().isEmpty()) {
    		log.warn("Transaction result warning for preseeding session with Siebel id = ["+siebelObjectID+"]: ");
    		for (Object w : result.getWarnings()) {
    			log.warn(((Warning) w).getMessage());
    		}
    	}
	}
	
	/**
	 * Only a URI without a case ID (null or empty) can yield a preseed ID. For example,
	 * "?preseedid=1-X" with no case gives "1-X", while the same query with case ID "c1" gives
	 * null.
	 */
	private static final String getPreseedID(URI uri)
	{
		log.debug("getPreseedID: " + uri.toString());
		
		if ((uri.getCaseID()==null || uri.getCaseID().equals("")))
		{	
			for (String key : PRESEED_OBJECT_ID_VARS) {
				if (uri.hasQueryParam(key)) {
					return uri.getQueryParam(key);
				}
			}
		}
		
		return null;
	}
}
