/*
 * Resolves the commentary target named in the "target" query parameter into either an external
 * redirect or displayed content, using the session's commentary service. getCommentaryURI builds a
 * URI carrying that parameter, and getResource reads it back under the same key. A target the
 * service cannot resolve gets a 404 response instead of an error.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.ExternalRedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.resources.BinaryResource;
import com.oracle.determinations.web.platform.util.URI;

import java.util.HashMap;
import java.util.Map;

/**
 * An action that reporesents commentary. This will declare it's target via an a target=<TARGET> query
 * parameter. If the target represents a URL (like an HRef) it will perform a redirect to that location,
 * otherwise it will display content (like text or markup) directly.
 *
 */
public class CommentaryAction extends Action
{
    public static final String NAME = "commentary";
    public static final String DEFAULT_COMMENTARY_TARGET = "default";
    private static final String TARGET_KEY = "target";

    public CommentaryAction() {}

    public Response getResource( SessionContext ctx, URI requestURI )
    {
        String target = requestURI.getQueryParam(TARGET_KEY);
        InterviewSession session = ctx.getInterviewSession();

        // The service decides the branch: for a redirect target only the URL is fetched, otherwise
        // only the content stream.
        if ( session.getCommentaryService().isCommentaryRedirect(target) )
        {
            String url = session.getCommentaryService().getCommentaryURL(target);

            // A redirect target with no URL is answered with 404 rather than a redirect to
            // nothing.
            if ( url == null )
            {
                return new FourOhFourResponse();
            }
            return new ExternalRedirectResponse(url);
        }
        else
        {
            TypedInputStream commentary = session.getCommentaryService().getCommentaryContent( target );
            // Missing content is likewise answered with 404.
            if ( commentary == null ) return new FourOhFourResponse();
            return new DisplayBinaryResourceResponse( new BinaryResource(commentary) );
        }
    }

    public Response submit( SessionContext ctx, URI requestURI, Map parameterMap )
    {
        // Commentary is read-only; every submit throws InvalidActionError.
        throw new InvalidActionError(NAME,"Can't submit to a commentary action.");
    }

    public boolean requiresSession()
    {
        return true;
    }

    /**
     * The action path gets no additional parameters; the target travels only as a query parameter
     * under TARGET_KEY, the key getResource reads.
     */
    public static URI getCommentaryURI(SessionContext ctx, String target)
    {
        Map params = new HashMap();
        params.put(TARGET_KEY,target);
        return new URI(NAME,ctx,new String[]{},params);

    }
}
