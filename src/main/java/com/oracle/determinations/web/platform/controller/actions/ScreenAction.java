package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.screens.DecisionReportInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.web.platform.controller.ScreenController;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * Action class for Screen functionality.
 */
public final class ScreenAction extends Action {
    /**
     * The action name for this action
     */
    public static final String NAME = "screen";

    /**
     * Package-private constructor to restrict instantiation to this package.
     */
    ScreenAction() {
    }

    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public Response getResource(SessionContext context, URI requestURI) {
        // A screen ID segment is mandatory. Its absence is an error, not a 404.
        if (requestURI.hasAdditionalParameter(0)) {
            String screenId = requestURI.getAdditionalParameter(0);
            Response resp = ScreenController.renderScreen(screenId, context, requestURI);
            return resp;
        } else {
            throw new IllegalStateException(
                "To display a screen, the screens action needs to be told which one you're interested in, invalid " +
                "request for '" + requestURI.toString() + "'");
        }
    }

    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public Response submit(SessionContext context, URI requestURI, Map parameterMap) {
        // Reads the screen ID without checking the segment exists, unlike getResource.
        String screenId = requestURI.getAdditionalParameter(0);
        RedirectResponse response;
        // submitScreen always runs. The redirect is followed only when it returns true and a
        // redirect exists. Otherwise the same screen URI is requested again.
        if (ScreenController.submitScreen(screenId, parameterMap, context) && requestURI.getRedirect() != null) {

            // A redirect to a decision report is diverted to the summary screen while the report's
            // top-level node is still unknown.
            if (requestURI.getRedirect().hasAdditionalParameter(0)) {
                InterviewScreen s =
                    ScreenController.getScreenInstance(requestURI.getRedirect().getAdditionalParameter(0), context);
                if (s.getScreenType().equals(InterviewScreenType.DECISION_REPORT)) {
                    // Assumes a decision report screen's first control is its
                    // DecisionReportInterviewControl.
                    DecisionReportInterviewControl drCtrl = (DecisionReportInterviewControl) s.getControls().get(0);
                    if (!drCtrl.getTopLevelNode().isKnown()) {
                        return new RedirectResponse(constructSummaryScreenURI(context));
                    }
                }
            }
            response = new RedirectResponse(requestURI.getRedirect());
        } else {
            response = new RedirectResponse(requestURI);
        }

        return response;
    }

    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public boolean requiresSession() {
        return true;
    }

    /**
     * Construct the URI to a screen in the Interview.
     * @param ctx SessionContext
     * @param screenId String
     * @return URI
     */
    public static URI constructResourceURI(SessionContext ctx, String screenId) {
        return constructResourceURI(ctx.getInterviewSession().getRulebase().getIdentifier(),
                ctx.getInterviewSession().getLocale(),
                ctx.getSecurityToken().getIdentifier(),
                ctx.getCaseID(),
                screenId);
    }

    /**
     * Construct a parameterized URI to a screen in the Interview.
     * @param rulebase String
     * @param locale String
     * @param userID String
     * @param caseID String
     * @param screenId String
     * @return URI
     */
    public static URI constructResourceURI(String rulebase, String locale, String userID, String caseID, String screenId) {
        // A null screen ID gives a URI with no additional parameters.
        return new URI(NAME, rulebase, locale, userID, caseID, screenId == null ? null : new String[] { screenId });
    }

    /**
     * Equivalent to constructResourceURI(ctx, "summary").
     */
    public static URI constructSummaryScreenURI(SessionContext ctx) {
        return constructResourceURI(ctx.getInterviewSession().getRulebase().getIdentifier(),
                ctx.getInterviewSession().getLocale(),
                ctx.getSecurityToken().getIdentifier(),
                ctx.getCaseID(),
                "summary");
    }

    /**
     * Points at the screen with the ID DefaultScreenOrder, built from the same context values as
     * the summary URI.
     */
    public static URI constructDataReviewURI(SessionContext ctx) {
        return constructResourceURI(ctx.getInterviewSession().getRulebase().getIdentifier(),
                ctx.getInterviewSession().getLocale(),
                ctx.getSecurityToken().getIdentifier(),
                ctx.getCaseID(),
                "DefaultScreenOrder");
    }
}
