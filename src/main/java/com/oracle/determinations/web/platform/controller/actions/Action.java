/*
 * Base for request actions. The constructor looks up the request's session context, and the public
 * getResource and submit entry points check that a session exists and accepts the request before
 * handing over to a subclass's doGetResource or doSubmit. Each exception from those steps is
 * turned into a response by getErrorResponse instead of propagating, so callers get a Response
 * either way. Subclasses shape the pipeline by overriding boolean hooks such as requiresInterview,
 * mutatesSession and isJSONAction, and syncroniseChanges writes a changed context back to the
 * cache.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Action {
	private static final Logger log = LogManager.getLogger(Action.class);

	final SessionContextCache contextCache;
	final WebDeterminationsServletContext servletCtx;
	final WebDeterminationsServletRequest request;
	/**
	 * Stays null when no cache was given or the cache holds no context for this request;
	 * getResource and submit use that null to detect a missing session.
	 */
	LocalSessionContext context = null;

	public Action(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
		super();
		this.contextCache = contextCache;
		this.servletCtx = servletCtx;
		this.request = request;
		
		if (contextCache != null && contextCache.hasContext(servletCtx, request))
			this.context = contextCache.getContext(servletCtx, request);
	}

	public Response getResource() {
		
		final URI requestURI = request.getInterviewRequestURI();

		// An interview action cannot run without a context, so the caller gets a
		// NoActiveSessionError carrying a start-session URI to restart from.
		if (requiresInterview() && context == null) {
			return getErrorResponse(new NoActiveSessionError("Invalid session id: "+request.getSessionContextId(),
										URIUtils.generateStartSessionUri(requestURI, contextCache.getContextPath())));
		}

		try {
			if (requiresInterview())
				context.validateRequest(request.getInterviewRequestURI(), requiresInterview());
		} catch (Exception ex) {
			final Exception err;
			// An InvalidRequestError from validation is reported as is; any other failure is
			// logged and treated as a lost session, pointing the user at a fresh start-session
			// URI.
			if (ex instanceof InvalidRequestError)
				err = ex;
			else {
				log.error("Error retrieving session", ex);
				err = new NoActiveSessionError("Invalid session id: "+request.getSessionContextId(),
						URIUtils.generateStartSessionUri(requestURI, contextCache.getContextPath()));
			}
			return getErrorResponse(err);
		}

		// Exceptions from the subclass are caught here, so they render as an error screen or JSON
		// error instead of leaving this method.
		try {
			return doGetResource();
		} catch (Exception ex) {
			return getErrorResponse(ex);
		}
	}
	
	/**
	 * Runs the same session checks as getResource, then hands posted data to doSubmit.
	 */
	public Response submit() {
		final URI requestURI = request.getInterviewRequestURI();
		
		if (requiresInterview() && context == null) {
			final String restartURI = URIUtils.generateStartSessionUri(requestURI, contextCache.getContextPath());
			return getErrorResponse(new NoActiveSessionError("Invalid session id: "+request.getSessionContextId(), restartURI));
		}

		try {
			if (requiresInterview())
				context.validateRequest(request.getInterviewRequestURI(), requiresInterview());
		} catch (Exception ex) {
			final Exception err;
			if (ex instanceof InvalidRequestError)
				err = ex;
			else {
				log.error("Error validating session", ex);
				err = new NoActiveSessionError("Invalid session id: "+request.getSessionContextId(),
						URIUtils.generateStartSessionUri(requestURI, contextCache.getContextPath()));
			}
			return getErrorResponse(err);
		}

		try {
			return doSubmit();
		} catch (Exception ex) {
			return getErrorResponse(ex);
		}
	}

	abstract Response doGetResource();
	abstract Response doSubmit();

	/**
	 * Builds the response for any failure. It does not throw for a missing rulebase, because a
	 * failure while loading the policy model is swallowed and the method falls back to a JSON
	 * error.
	 */
	Response getErrorResponse(Exception ex) {

		final Logger logger = LogManager.getLogger(getClass());
		logger.error(ex.getMessage(), ex);
		// A TransactionError wraps a result with its own error list, so each nested error is
		// logged too, with a stack trace when it is also an exception.
		if (ex instanceof TransactionError)
			for (com.oracle.determinations.interview.engine.data.error.Error e : ((TransactionError)ex).getResult().getErrors()) {
				if (e instanceof Exception)
					logger.error(e.getMessage(), (Exception)e);
				else
					logger.error(e.getMessage());
			}

		final URI uri = request.getInterviewRequestURI();
		InterviewRulebase rb = null;
		String locale = null;

		// Prefers the live session's rulebase and locale. Otherwise it loads the policy model
		// named in the request URI and uses the URI's locale only if the model supports it, else
		// the model's default locale.
		if (context != null && context.hasActiveSession()) {
			rb = context.getInterviewSession().getRulebase();
			locale = context.getInterviewSession().getLocale();
		} else {
			try {
				rb = servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(), uri.getRulebase(),
											DeploymentService.INTERVIEW, false);
				locale = rb.supportsLocale(uri.getLocale()) ? uri.getLocale() : rb.getDefaultLocale();
			} catch (Exception e) {
				// Eat this.
				rb = null;
				locale = null;
			}
		}

		// A JSON error is produced when no rulebase was found, when the rulebase uses the JSON
		// interview, or when the action is a JSON action; only a legacy rulebase reached through a
		// non-JSON action gets the HTML renderer.
		if (rb == null || rb.useJSONInterview() || isJSONAction()) {
			// Need to render a JSON error, either JSON error screen or JSON error object.
			int statusCode = 500;
			// The status defaults to 500 unless the exception carries its own HTTP response code.
			if (ex instanceof HTTPResponseError)
				statusCode = ((HTTPResponseError)ex).getResponseCode();

			final com.oracle.determinations.interview.engine.data.error.Error err;
			// Rule script details are exposed only when the debugger is enabled; otherwise an
			// exception that is not already an Error is reduced to a GenericError with its
			// message.
			if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
				err = (com.oracle.determinations.interview.engine.data.error.Error)ex;
			else if (servletCtx.isEnableDebugger() && ex instanceof RuleScriptException)
				err = new RuleScriptError((RuleScriptException)ex);
			else
				err = new GenericError(ex.getMessage());

			// The final flag is false only for chat actions.
			final JSONObject obj = JSONController.getFatalError(servletCtx,
						rb, locale, err, !isJSONChatAction());

			// JSON actions get the error object directly; other actions get an HTML page built
			// around the same object, with the same status code.
			return isJSONAction() ? new JSONResponse(obj, statusCode) :
				JSONController.generateHTMLScreen(
						servletCtx, context, URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()),
						obj, statusCode);

		} else {
			// Render an HTML Error
			return ErrorRenderer.renderError(
					uri,
					servletCtx,
					request.getDeploymentNamespace(),
					contextCache.getContextPath(),
					ex);
		}
	}
	
	public boolean requiresInterview() {
		return true;
	}
	
	public boolean mutatesSession() {
		return true;
	}
	
	public SessionContext getContext() {
		return context;
	}
	
	public boolean isJSONAction() {
		return false;
	}
	
	public boolean isJSONChatAction() {
		return false;
	}
	
	public boolean isACSLoggable() {
		return true;
	}

	/**
	 * CORS headers are sent for actions that work without an interview session and for JSON
	 * actions.
	 */
	public boolean sendCORSHeaders() {
		return !requiresInterview() || isJSONAction();
	}
	
	/**
	 * Authentication is not required when the KUBERNETES feature flag is set.
	 */
	public boolean requiresAuthentication() {
		return !FeatureFlags.KUBERNETES;
	}

	/**
	 * Only actions that change session state push their context back into the cache. The cast
	 * holds because context is only ever set from the cache as a LocalSessionContext.
	 */
	public void syncroniseChanges() {
		if (mutatesSession())
			contextCache.syncSessionContext((LocalSessionContext)getContext());
	}
}
