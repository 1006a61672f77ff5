/*
 * Asks the user to confirm ending the interview session, then acts on the answer. getResource
 * builds a question screen in code, with a heading label and a group holding an OK and a Cancel
 * button, and renders it. submit checks which button id came in as a posted parameter key: OK
 * destroys the session, Cancel clears the current screen, and both then redirect. The optional
 * okURI and cancelURI query parameters, added by getResourceURI, set the redirect targets; without
 * them OK goes to a start-session URI and Cancel to the summary screen.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.screen.LocalDynamicScreen;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonGroup;
import com.oracle.determinations.web.platform.datamodel.screen.controls.LabelControl;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.HashMap;
import java.util.Map;

public final class EndSessionAction extends Action
{
    public static final String NAME = "endsession";

    public static final String CANCEL_URI_PARAM = "cancelURI";
    public static final String OK_URI_PARAM = "okURI";

    /**
     * These ids name the two buttons built in getResource and are the same keys submit looks for
     * in the parameter map.
     */
    public static final String CONFIRM_END_SESSION_BUTTON = "ACTIONOK";
    public static final String CANCEL_END_SESSION_BUTTON = "ACTIONCANCEL";

    /**
     * @see com.oracle.determinations.web.platform.controller.actions.Action#getResource(SessionContext, URI)
     */
    public Response getResource( SessionContext ctx, URI requestURI )
    {
        LocalSessionContext lctx = (LocalSessionContext) ctx;

        // The same reset of current screen, errors and warnings is done again on the Cancel branch
        // of submit.
        lctx.setCurrentScreen(null);
        lctx.clearErrorsAndWarnings();

        // Heading and button texts come from the message bundle for the request URI's locale,
        // under the keys confirm-end-session-text, end-session-button-text and cancel-button-text.
        HaleyExtendedProperties messages = lctx.getServletContext().getMessageService().getMessageBundleOrDefault(requestURI.getLocale());

        LocalDynamicScreen screen = new LocalDynamicScreen(
            lctx,
            NAME,
            NAME ,
            "",
            requestURI.getLocale(),
            InterviewScreenType.QUESTION 
        );

        screen.addControl(new LabelControl(
            true,
            "confirm-end-session-text",
            messages.getString("confirm-end-session-text"),
            "Heading1",
            new HashMap(),
            screen,
            screen
        ));

        ButtonGroup btnGrp = new ButtonGroup
        (
            true,
            "endsessionbtnGrp",
            "",
            "",
            new HashMap(),
            screen,
            screen
        );

        screen.addControl(btnGrp);
        btnGrp.addControl(new ButtonControl
        (
            true,
            CONFIRM_END_SESSION_BUTTON,
            messages.getString("end-session-button-text"),
            "",
            new HashMap(),
            btnGrp,
            screen,
            ""
        ));
        btnGrp.addControl(new ButtonControl
        (
            true,
            CANCEL_END_SESSION_BUTTON,
            messages.getString("cancel-button-text"),
            "",
            new HashMap(),
            btnGrp,
            screen,
            ""
        ));

        return screen.render( "confirm_end_session_screen.vm", requestURI, requestURI );
    }


    /**
     * @see com.oracle.determinations.web.platform.controller.actions.Action#requiresSession()
     * @return Whether an active session as required.
     */
    public boolean requiresSession()
    {
        // Reports that no active session is required, although both methods cast the context to
        // LocalSessionContext.
        return false;
    }


    public Response submit( SessionContext ctx, URI requestURI, Map parameterMap)
    {
        LocalSessionContext lctx = (LocalSessionContext) ctx;
        URI redirectURI;
        // OK is tested first, so if both button keys are present the session is ended.
        if (parameterMap.containsKey(CONFIRM_END_SESSION_BUTTON))
        {
            // The session is destroyed before the redirect target is chosen; the fallback target
            // uses only the user ID from the request URI.
            lctx.destroySession();
            if (requestURI.hasQueryParam(OK_URI_PARAM))
            {
                redirectURI = new URI(requestURI.getQueryParam(OK_URI_PARAM));
            }
            else
            {
                redirectURI = StartSessionAction.constructResourceURI
                (
                    requestURI.getUserID()!=null && !requestURI.getUserID().equals("")?requestURI.getUserID():"guest",
                    null,
                    null,
                    null,
                    null
                );
            }
        }
        else if (parameterMap.containsKey(CANCEL_END_SESSION_BUTTON))
        {
            lctx.setCurrentScreen(null);
            lctx.clearErrorsAndWarnings();
            if (requestURI.hasQueryParam(CANCEL_URI_PARAM))
            {
                redirectURI = new URI(requestURI.getQueryParam(CANCEL_URI_PARAM));
            }
            else
            {
                // Without a cancelURI, the user returns to the summary screen of the session that
                // was kept.
                redirectURI = ScreenAction.constructSummaryScreenURI(lctx);
            }
        }
        else
        {
            // A post carrying neither button key is rejected.
            throw new InvalidActionError(NAME,"missing expected params");
        }
        return new RedirectResponse(redirectURI);
    }

    /**
     * @param okURI URI to 'redirect' to when the session is ended
     * @param cancelURI URI to 'redirect' to when the session is cancelled
     * @return Construct the URI path to this action.
     */
    public static URI getResourceURI( SessionContext ctx, URI okURI, URI cancelURI )
    {
            // Only non-null URIs are added, so an okURI of null with a cancelURI given yields a
            // map holding just cancelURI; submit later passes these encoded paths to new URI(...).
            HashMap queryParams = new HashMap(2);
            if (okURI != null) queryParams.put(OK_URI_PARAM,okURI.getEncodedURIPath());
            if (cancelURI != null) queryParams.put(CANCEL_URI_PARAM,cancelURI.getEncodedURIPath());

            return new URI
            (
                NAME,
                ctx,
                null,
                queryParams
            );
    }
}
