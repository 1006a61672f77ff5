package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.ScreenController;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationEndedEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationStartedEvent;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The implementation of Haley Web's investigate behavior. This behavior the 
 * web developer a means to extend the haley rulebase with a custom goal seeking
 * pattern that can handle context absent of a traditional Haley goal.
 * 
 * The investigate pattern allows an authored to specify points within it's 
 * rulebase where they wish to execute Java code in order to do additional 
 * processing or prompt the next screen to gather unasserted assertions.
 */

public final class InvestigateAction extends Action
{
	public static final String NAME = "investigate";
	
	InvestigateAction() {
            super();
	}
        
	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#getResource(SessionContext, URI)
	 */
	public Response getResource( SessionContext ctx, URI requestURI )
        {
            LocalSessionContext lctx = (LocalSessionContext) ctx;
            if (requestURI.hasAdditionalParameter(0))
            {
                String goalID = requestURI.getAdditionalParameter(0);
                InterviewGoal goal = lctx.getCurrentGoal();

                if (goal == null || !goalID.equals(goal.getId()))
                {
                    Logger.getLogger(getClass()).debug("current goal was null or did not match what was passed in in the URI ("+goalID+") and has been discarded.");
                    goal = lctx.getInterviewSession().getGoalService().getGoalById(goalID);
                }
                    
                if (requestURI.hasAdditionalParameter(1))
                {
                    String screenId = requestURI.getAdditionalParameter(1);
                    HaleyExtendedProperties props = new HaleyExtendedProperties();
                    props.addProperty("goal-state",WebDeterminationsServletContext.encodeHTML(goal.getGoalState()));
                    return ScreenController.renderScreen(screenId, lctx, requestURI, props);
                }
                else
                {
                    OnInvestigationStartedEvent startEvent = new OnInvestigationStartedEvent(lctx, goal);
                    EventUtils.fireEvent(lctx, this, startEvent);

                    lctx.setCurrentGoal(goal);
                    URI uri = constructResourceURI( lctx, goal.getId(), lctx.getInterviewSession().getNextScreen(goal).getId() );
                    return new RedirectResponse(uri);
                }
            }
            else
            {
                throw new IllegalStateException("To investigate a goal, the goal action needs to be told which one you're interested in, invalid request for '"+requestURI.toString()+"'");
            }
	}
	
	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#submit(SessionContext, URI, Map)
	 */
	public Response submit( SessionContext ctx, URI requestURI, Map parameterMap ) 
	{
            LocalSessionContext lctx = (LocalSessionContext) ctx;
            String goalId = requestURI.getAdditionalParameter(0);
            String screenId = requestURI.getAdditionalParameter(1);
            SubmitScreenResults submitScreenResults = ScreenController.submitScreenAndCollectGoal(screenId, goalId, parameterMap, lctx);

            URI uri;
            if (submitScreenResults.shouldContinueToNextScreen())
            {
                InterviewGoal goal = submitScreenResults.getScreenGoal();
                InterviewScreen nextScreen = lctx.getInterviewSession().getNextScreen(goal);
                if (goal.isKnown())
                {
                    OnInvestigationEndedEvent endEvent = new OnInvestigationEndedEvent(lctx, goal);
                    EventUtils.fireEvent(lctx, this, endEvent);

                    uri = ScreenAction.constructSummaryScreenURI(lctx);
                    lctx.setCurrentGoal(null);
                }
                else
                {
                    uri = constructResourceURI( lctx, goal.getId(), nextScreen.getId() );
                    lctx.setCurrentGoal(goal);
                }
            }
            else
            {
                uri = requestURI;
                lctx.setCurrentGoal(submitScreenResults.getScreenGoal());
            }
            return new RedirectResponse(uri);
	}
	
	/**
	 * @return Whether an active session as required. 
	 */
	public boolean requiresSession() 
	{
		return true;
	}

	/**
	 * @param ctx The HaleyWebContext containing the goal to be constructed in the URI.
	 * @param goal The goal id to construct in the URI.
	 * @param screen The screen id to construct in the URI.
	 * @return Construct the URI path to this action in solving a goal.
	 */
	public static URI constructResourceURI( SessionContext ctx, String goal, String screen )
	{
		return constructResourceURI
		(
			ctx.getInterviewSession().getRulebase().getIdentifier(),
			ctx.getInterviewSession().getLocale(),
			ctx.getSecurityToken().getIdentifier(),
			ctx.getCaseID(),
			goal,
			screen
		);
	}

	/**
	 * @param rulebase The rulebase id to be constructed in the URI.
	 * @param locale The locale to be constructed in the URI.
	 * @param userID The local user id to be constructed in the URI.
	 * @param caseID The case id to be constructed in the URI.
	 * @param goal The goal id to construct in the URI.
	 * @param screen The screen id to construct in the URI.
	 * @return Construct the URI path to this action in solving a goal.
	 */
	public static URI constructResourceURI( String rulebase, String locale, String userID, String caseID, String goal, String screen )
	{
            String[] otherParams = screen != null ? new String[]{ goal, screen} : new String[]{ goal };
			return new URI
			(
				NAME,
				rulebase,
				locale,
				userID,
				caseID,
				otherParams
			);
	}

}
