/*
 * Request wrapper that, when FeatureFlags.OPA_HUB_SESSIONLESS is set, answers session calls with a
 * HubSessionlessSession built from the request and response instead of the container session. The
 * constructor restores an authenticated session from state carried by the request.
 * getSession(true) creates a session only when none exists; when the flag is off, both getters
 * delegate to the wrapped request.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.web.util.OPACloudRequestWrapper;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HubRequestWrapper extends OPACloudRequestWrapper
{
    private HttpServletResponse response = null;
    private ServletContext servletContext;

    private boolean sessionless;
    private HubSessionlessSession session = null;

    public HubRequestWrapper(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
    {
        super(request);
        // The flag is read once per wrapper, so a change to it only affects requests wrapped
        // afterwards.
        this.sessionless = FeatureFlags.OPA_HUB_SESSIONLESS;
        this.response = response;
        this.servletContext = servletContext;

        // Restore an existing authenticated session from the session state carried by the request
        if (this.sessionless && HubSessionlessSession.requestHasSessionState(this, response)) {
        	HubSessionlessSession s = new HubSessionlessSession(this, response, servletContext);
        	// Restored state that is not authenticated is discarded, so session stays null until
        	// getSession(true) creates one.
        	if (s.isAuthenticatedSession()) {
        		session = s;
        	}
        }
    }

    public boolean isSessionless() {
    	return sessionless;
    }

    @Override
    public HttpSession getSession()
    {
    	if ( sessionless ) {
    		// Unlike the servlet contract for the no-argument call, this never creates a session
    		// and returns null when none was restored or created.
    		return session;
    	} else {
    		return super.getSession();
    	}
    }

    @Override
    public HttpSession getSession(boolean create)
    {
    	if ( sessionless ) {
    		// In sessionless mode a stand-in session is created only when asked for;
    		// otherwise null is returned to the callers
    		if ( create && session == null ) {
    			session = new HubSessionlessSession(this, response, servletContext);
    		}
    		return session;
    	} else {
    		return super.getSession(create);
    	}
    }
}
