package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.info.NoSavedCasesAvailableForUserInfoMessage;
import com.oracle.determinations.web.platform.datamodel.info.SavedCasesAvailableForUserInfoMessage;
import com.oracle.determinations.web.platform.resources.MessageService;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.templatingengine.ScreenRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This action is used for loading cases.
 * This action lists all the available cases.
 *  
 */

public class LoadAction extends Action
{
    public static final String NAME = "load";
    
    private static final String TEMPLATE_DIR = "session_control";
    private static final String LIST_TEMPLATE = TEMPLATE_DIR + "/" + "list-cases.vm";
    private static final String CANCEL_URI_PARAM = "cancelURI";
    private static final String ACTIONCANCEL = "ACTIONCANCEL";
    public static final String HAS_CASES = "has-cases";
    public static final String HAS_ACTIVE_SESSION = "has-active-session";
    public static final String CASES = "cases";
    public static final String CANCEL_BUT_ID = "cancel-button-id";
    public static final String NO_CASES_MSG = "no-cases-message";
    public static final String CASE_LIST_CAPTION = "case-list-caption";

    private static final Logger logger = Logger.getLogger(LoadAction.class);

    /**
	 * @return Whether an existing session is needed, this implementation returns false.
	 */
	public boolean requiresSession()
    {
		return false;
    }
    
	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#getResource(SessionContext, URI)
	 */
	public Response getResource( SessionContext ctx, URI requestURI )
    {
        String nextGoalId = null;
        if (requestURI.hasAdditionalParameter(0))
        {
            nextGoalId = requestURI.getAdditionalParameter(0);
        }
        return getListCasesScreen(ctx, requestURI, nextGoalId);
    }

	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#submit(SessionContext, URI, Map)
	 */
	public Response submit( SessionContext ctx, URI requestURI, Map parameterMap ) 
    {
        if (parameterMap.containsKey(ACTIONCANCEL))
        {
            URI redirectURI;
            if (requestURI.hasQueryParam(CANCEL_URI_PARAM))
            {
                redirectURI = new URI(requestURI.getQueryParam(CANCEL_URI_PARAM));
            }
            else
            {
                if (ctx.hasActiveSession())
                {
                    logger.warn("No cancel load re-direct. Redirecting to the summary screen");
                    redirectURI = ScreenAction.constructResourceURI(ctx,"summary");
                }
                else
                {
                    logger.warn("No cancel load re-direct. Redirecting to start session");
                    redirectURI = StartSessionAction.constructResourceURI(ctx, requestURI.getRulebase(), requestURI.getLocale(), null, null);
                }
            }
            return new RedirectResponse(redirectURI);
        }
        else
        {
            return new FourOhFourResponse();
        }
	}
	
	/**
	 * 
	 * @param ctx The HaleyWebContext of the current session.
	 * @param requestURI The URI that resulted in this retrieval request.
	 * @param nextGoalId The goal to go to if there is a future goal.
	 * @return a DisplayScreenResponse that represents the case list screen.
	 */
	private DisplayScreenResponse getListCasesScreen(SessionContext ctx, URI requestURI, String nextGoalId)
	{
		HaleyExtendedProperties props = new HaleyExtendedProperties();
		
		boolean activeSession = ctx.hasActiveSession();
		boolean hasCases = false;
		MessageService msgService = ctx.getServletContext().getMessageService();
		String locale = activeSession ? ctx.getInterviewSession().getLocale() : ctx.getServletContext().getConfiguration().getDefaultLocale();
		if (activeSession)
		{
			String[] cases = ctx.getInterviewSession().getAvailableCases(ctx.getSecurityToken());
			if (cases != null && cases.length > 0)
			{
				hasCases = true;
				for (String caseId : cases)
				{
					// The comma needs to be escaped as it's being used as a delimiter in the "add" to the HaleyExtendedProperties.
					String escapedId = caseId.replace(",","\\,");
					URI startCaseURI = StartSessionAction.constructResourceURI(ctx, requestURI.getRulebase(), requestURI.getLocale(), caseId, nextGoalId);
					props.add(CASES, WebDeterminationsServletContext.encodeHTML(escapedId), ctx.getURLRewriter().getURL(startCaseURI, false));
				}
			}
		}
		props.addProperty(HAS_ACTIVE_SESSION, activeSession ? "true" : "false");
		props.addProperty(HAS_CASES, hasCases ? "true" : "false");
		props.addProperty(CANCEL_BUT_ID, ACTIONCANCEL);
		props.addProperty(NO_CASES_MSG, msgService.getMessage(new NoSavedCasesAvailableForUserInfoMessage(requestURI.getUserID()),locale));
		props.addProperty(CASE_LIST_CAPTION, msgService.getMessage(new SavedCasesAvailableForUserInfoMessage(requestURI.getUserID()),locale));
		
		String renderedPage = ScreenRenderer.getHTMLPage(ctx,props,LIST_TEMPLATE,requestURI,requestURI);
		return new DisplayScreenResponse("text/html",renderedPage);
	}
	
    /**
     * Constructs a URI that can be used to start a new case with the given rulebase, locale, and user.
     * This action constructs a URI that is identical to the StartSessionAction except the case ID is now required.
     * 
     * @param rulebase The rulebase identifier for the uri
     * @param locale The locale for the uri
     * @param user The user id for the uri
     * @param nextGoalID The goal to go to next, may be null
     * @param newCaseID The case id for the uri
     * @return The start session uri for the case.
     */
    static URI constructLoadURI(String rulebase, String locale, String user, String nextGoalID, String newCaseID)
    {
    	String[] goalParam = nextGoalID == null ? new String[0] : new String[] {nextGoalID};
        return new URI("startsession", rulebase, locale, user, newCaseID, goalParam);
    }

    /**
     * Creates a URI where this action will list a range of existing cases.
     * 
     * @param rulebase The rulebase identifier for the uri
     * @param locale The locale from this uri.
     * @param userID The user id for this uri.
     * @param cancelURI next place to go after this URI has been acted on.
     * @return The uri with the cancel redirect embedded.
     */
    public static URI getListCasesURI(String rulebase, String locale, String userID, URI cancelURI)
    {
        URI uri = new URI(LoadAction.NAME,rulebase,locale,userID,null,new String[0]);
        uri.setQueryParam(CANCEL_URI_PARAM,cancelURI.getEncodedURIPath());
        return uri;
    }
}
