/*
 * Shows and submits interview screens for a goal. For a rulebase that uses the JSON interview, a
 * GET resolves the goal from the state in the first extra URI parameter and renders an HTML page
 * holding that screen's JSON data. If the screen no longer exists, the user is redirected to
 * investigate the session's default goal. Legacy rulebases are handled by a
 * LegacyInvestigateAction built from this action, and only legacy interviews may submit here.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import org.apache.logging.log4j.LogManager;

public class InvestigateAction extends Action {
	
	public static final String NAME = "investigate";

	InvestigateAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	@Override
	public Response doGetResource() {

		final InterviewSession session = context.getInterviewSession();
		
		if (session.getRulebase().useJSONInterview()) {
			
			// JSON Interview
			
			final URI requestURI = request.getInterviewRequestURI();
			// A JSON investigate request without a goal state is rejected, and Action turns the
			// exception into an error response.
			if (!requestURI.hasAdditionalParameter(0))
				throw new IllegalStateException("To investigate a goal, the goal action needs to be told which one you're interested in, invalid request for '"+requestURI.toString()+"'");

			final String goalState = requestURI.getAdditionalParameter(0);
			final InterviewGoal goal;
			try {
				goal = InterviewGoal.getGoalFromState(session, goalState);
			} catch (ScreenNotFoundException ex) {
				LogManager.getLogger(getClass()).info("screen no longer exists, restarting...", ex);
				
				// The generated investigate URI includes the servlet context path; that prefix is
				// cut off so the rest can be parsed back into a URI for the redirect.
				final String investigateUri = URIUtils.generateInvestigateURI(context, 
						session.getDefaultGoal().getGoalState(), null).substring(request.getContextPath().length());
				
				final URI redirectURI = URI.fromWebDeterminationsURL(investigateUri, "", servletCtx.getConfigProvider().getDeployments().getNamespaces());
				return new RedirectResponse(context, redirectURI);
			}

			final JSONObject data = JSONController.getScreenData(context, goal, true, null);
			// A screen found this way is always sent with status 200.
			return JSONController.generateHTMLScreen(context.getApplicationContext(), context,
							URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()), data, 200);
		}
		
		// Legacy interview.
		
		final LegacyInvestigateAction action = new LegacyInvestigateAction(this);
		// Passes this action to the legacy handler, which produces the response.
		return action.getResource();
	}

	@Override
	public Response doSubmit() {
		
		// JSON interview screens must be posted to JSONInvestigateAction instead, so a post here
		// gets a 404.
		if (context.getInterviewSession().useJSONInterview())
			// Legacy UI can not submit to JSON screen.
			throw new FourOhFourError("You should be submitting to the JSONInvestigateAction");

		// Delegate submission to the legacy interview action.
		final LegacyInvestigateAction action = new LegacyInvestigateAction(this);
		return action.submit();
	}
}
