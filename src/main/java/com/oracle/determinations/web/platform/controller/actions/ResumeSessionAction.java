/*
 * Handles a request to resume an earlier interview. The constructor drops any session context the
 * request already carries and creates a new one. GET and submit both go through processRequest,
 * which loads the named rulebase. Interviews that use the JSON interview path load a checkpoint
 * through the data adaptor and render it as an HTML screen. Other interviews are handed to the
 * legacy resume action. A RuntimeException in processRequest becomes an error response, and the
 * new session context is destroyed.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.NoDataAdaptorError;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.plugins.DataAdaptorFactoryPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java servlet action starting a DRE interview from a previously started interview. Coded using the Action pattern
 * (i.e. Command pattern variant).
 *
 * <p>
 * Extends Action.
 *
 */
public final class ResumeSessionAction extends Action  {

	/**
	 * Action registry name
	 */
	public static final String NAME = "resumesession";
	
	private static final Logger logger = LogManager.getLogger(ResumeSessionAction.class);

	/**
	 * Constructor.
	 * <p>
	 * Destroys any existing local web session context and creates a new one.
	 * @param contextCache session LocalSessionContextCache
	 * @param servletCtx Interview servlet context
	 * @param request HTTP request wrapped in WebDeterminationsServletRequest object
	 */
	/* package private */ ResumeSessionAction (
			final SessionContextCache contextCache,
			final WebDeterminationsServletContext servletCtx,
			final WebDeterminationsServletRequest request) {

		// After super, this.context may hold the context of the session named by the request; it
		// is destroyed so the resumed interview starts in a fresh context.
		super(contextCache, servletCtx, request);

		// discard any existing session before resuming.
		try {
			if (this.context != null) {
				contextCache.destroySession(this.context);
			}
		} catch (NoActiveSessionError ex) {
			// A missing session is only logged, and construction goes on to create the new
			// context.
			logger.info("resume session called with a session ID that doesn't exist. Ignoring...");
		}

		// This replacement context is the one processRequest and generateJsonResumeScreen work
		// with, and the one destroyed if processing fails.
		this.context = contextCache.createContext(servletCtx, request);
	}

	/**
	 * @see Action#getResource
	 */
	@Override
	public Response doGetResource() {
		return this.processRequest(false); 
	}

	/**
	 * @see Action#submit
	 */
	@Override
	public Response doSubmit() {
		return this.processRequest(true);
	}
	
	public Response processRequest(boolean isSubmit) {
		boolean modernInterview = true;

		URI uri = this.request.getInterviewRequestURI();
		InterviewRulebase rb = null;

		try {
			// An empty rulebase name ends the request with a FourOhFourError before any lookup is
			// made.
			if (uri.getRulebase().length() > 0) {
				try {
					rb = this.servletCtx.getPolicyModelManager().getPolicyModel(this.request.getDeploymentNamespace(), uri.getRulebase(), DeploymentService.INTERVIEW, true);
					modernInterview = rb.useJSONInterview();
				} catch (Exception ex) {
					logger.error(ex);
					throw new FourOhFourError("Can not load rulebase \"" + uri.getRulebase() + "\": " + ex.getMessage());
				}
			} else {
				throw new FourOhFourError("No rulebase specified");
			}

			if (modernInterview) {
				return generateJsonResumeScreen(contextCache, this.context, this.request, uri, rb);
			}
			else {
				// The legacy action is built from this action, and isSubmit decides whether it
				// runs submit or getResource.
				LegacyResumeSessionAction action = new LegacyResumeSessionAction(this);
				return isSubmit ? action.submit() : action.getResource();
			}
			
		} catch (RuntimeException ex) {
			// The error response is built first; then the context created in the constructor is
			// destroyed, so a failed resume leaves no session behind.
			Response response = this.getErrorResponse(ex);
			destroySessionContext();
			return response;
		}
	}
	
	static Response generateJsonResumeScreen(
			SessionContextCache contextCache, 
			LocalSessionContext context, 
			WebDeterminationsServletRequest request, 
			URI uri, 
			InterviewRulebase rb) {
		
		TransactionResult result = new TransactionResult();
		// The parameter map is copied, so removing seedData leaves the request's own map
		// unchanged; the remaining entries are passed to both the checkpoint fetch and
		// resumeSession.
		HashMap<String, String> restoreParams = new HashMap<String, String>(request.getSimplifiedParameterMap());
		String seedData = restoreParams.remove("seedData"); // get seedData out of the restore parameters
		
		DataAdaptorFactoryPlugin dataAdaptorFactory = context.getServletContext().getDataAdaptorFactory();
		if (dataAdaptorFactory!=null) {
			// Request cookies go to the adaptor cookie updater before the checkpoint is fetched.
			context.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());	
			// The checkpoint stream is closed after the resume, whether it succeeds or fails; an
			// IOException, including one raised on close, is recorded as a DataAdaptorError.
			try (final InputStream is = context.getCheckpointFromConnector(rb, restoreParams)) {
				JSONObject json = JSONController.resumeSession(context, rb, context.getDeploymentNamespace(), uri.getLocale(), is, seedData, restoreParams);				
				return JSONController.generateHTMLScreen(context.getApplicationContext(), context, URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()), json, 200);
			} catch (IOException ex) {
				result.addError(new DataAdaptorError("Error attempting to load checkpoint ", ex.getMessage()));
			}
		} else {
			result.addError(new NoDataAdaptorError());
		}	
		// Reached only when no screen was returned, so the TransactionError carries either the
		// adaptor error or the missing-adaptor error.
		throw new TransactionError("Error resuming session", result);		
	}
	
	@Override
	public boolean requiresInterview() {
		return false;
	}
	
	private void destroySessionContext() {
		// Destroy the session and clear the context.
		if (this.context != null) {
			this.contextCache.destroySession(this.context);
			// Clearing the field after destroying the context makes any later call do nothing.
			this.context = null;
		}
	}

}
