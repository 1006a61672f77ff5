package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

/**
 * keeps track of all the different user sessions that are currently open, and manages
 * the link between servlet session (JSESSIONID) and interview session id.
 */
public interface SessionContextCache {

    /**
     * Reports whether the request carries a session context id that is currently cached.
     * getContext throws NoActiveSessionError when no context is cached and
     * IllegalArgumentException when the id is null, so this is the non-throwing check. In
     * MultiSessionContextCache, a true result may still lead getContext to replace an empty entry
     * with a fresh context under the same id.
     */
    public boolean hasContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request);

    /**
     * @param servletContext
     * @param request
     * @return a session context if there is an active session, otherwise throws NoActiveSession
     */
    public LocalSessionContext getContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request);

    /**
     * @param servletContext
     * @param deploymentNamespace
     * @param secure
     * @param sessionId
     * @return a session context if there is an active session, otherwise throws NoActiveSession 
     */
    public LocalSessionContext getContext(WebDeterminationsServletContext servletContext, String deploymentNamespace, boolean secure, String sessionId);

    /**
     * creates a new interview session using the request and the servlet context
     * of the application.  Will also store the interview session internally against a new
     * ID, which will be passed back to the client to use as a session token.
     * @param servletContext
     * @param request
     * @return the new session context
     */
    public LocalSessionContext createContext(WebDeterminationsServletContext servletContext,
            WebDeterminationsServletRequest request);

    /**
     * creates a new interview session from the values provided to the API call.
     * Will also store the interview session internally against a new
     * ID, which will be passed back to the client to use as a session token.
     * @param servletContext
     * @param sessionId 
     * @param deploymentNamespace
     * @param secure
     * @param urlContextId
     * @return the new session context
     */
    public LocalSessionContext createContext(WebDeterminationsServletContext servletContext, String sessionId,
            String deploymentNamespace, boolean secure, String urlContextId);

    /**
     * deletes the interview from local storage
     * @pre the interview MUST have a valid session id
     */
    public void destroySession(LocalSessionContext sessionContext);

    /**
     * @return path to context e.g "http://host.example{context path}"
     */
    public String getContextPath();

    /**
     *
     * @param servletContext
     * @return true if there are any active connections that originate from HTTPS
     */
    public boolean hasAnySecureSessions(WebDeterminationsServletContext servletContext);
    
    /**
     * Hook called by the web platform where the state of a session context may have been altered, so that
     * the cache can synchronise its stored copy of the context.
     * @param context
     */
    public void syncSessionContext(LocalSessionContext context);
    
}
