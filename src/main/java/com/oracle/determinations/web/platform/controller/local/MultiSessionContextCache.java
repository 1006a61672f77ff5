/*
 * Holds every open interview session in a map keyed by session id, each entry a
 * SessionContextWrapper that keeps the live LocalSessionContext and, when clustering is enabled, a
 * serialised snapshot of it. createContext picks or generates the id, builds the context with the
 * cache's context path and timeout, wraps it and stores it. getContext looks the id up, rebuilds
 * an empty wrapper from scratch, stamps the access time and lets the wrapper restore the live
 * context from its snapshot if needed. syncSessionContext refreshes a stored snapshot after a
 * context changes, and destroySession tears an entry down and removes it. Every method that reads
 * or writes the map or counter is synchronized on the cache, or delegates to an overload that is.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.interview.web.common.exceptions.error.DuplicateSessionKeyError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextCreatedEvent;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * keeps track of all the different user sessions that are currently open, and manages
 * the link between servlet session (JSESSIONID) and interview session id.
 */
public final class MultiSessionContextCache implements SessionContextCache, Serializable {
   
    /**
     * Fixed stream version id; changing it makes earlier serialised copies of the cache
     * unreadable.
     */
    private static final long serialVersionUID = 3848815496440359482L;
    
    /**
     * Maps the supplied or generated session id to its wrapper; HashMap is not thread-safe, so it
     * is only touched inside synchronized methods.
     */
    private final HashMap<String, SessionContextWrapper> contextMap = new HashMap<>();
    private static final Logger logger = LogManager.getLogger(MultiSessionContextCache.class);
    /**
     * Source of ids for contexts created without a session id; incremented under the cache lock,
     * so ids run "0", "1", "2" in creation order.
     */
    private long sessionCounter = 0;
    private String contextPath;
    /**
     * Interview timeout handed to each new LocalSessionContext when it is constructed.
     */
    private int servletTimeout;
    
    public MultiSessionContextCache(String contextPath, int servletTimeout) {
        this.contextPath = contextPath;      
        this.servletTimeout = servletTimeout;
    }
    
    /**
     * Only contexts created after this call receive the new value; existing ones were built with
     * the earlier one.
     */
    public synchronized void setServletTimeout(int servletTimeout) {
        this.servletTimeout = servletTimeout;
    }
    
    @Override
    public synchronized boolean hasContext(WebDeterminationsServletContext servletContext,
            WebDeterminationsServletRequest request) {
        // The null check makes a request without a session id report no context instead of looking
        // up a null key.
        return request.getSessionContextId() != null && contextMap.containsKey(request.getSessionContextId());
    }
    

    private String getRequestSessionId(WebDeterminationsServletRequest request) {
        return request.getSessionContextId();
    }

    @Override
    public LocalSessionContext getContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request) {
        // Not synchronized itself; the lock is taken by the overload it calls.
        return getContext(servletContext, request.getDeploymentNamespace(), request.isSecure(), getRequestSessionId(request));
    }


    @Override
    public synchronized LocalSessionContext getContext(WebDeterminationsServletContext servletContext, String deploymentNamespace, boolean secure, String sessionId) {

        // A missing id is a caller error, kept distinct from the NoActiveSessionError raised below
        // for an unknown id.
        if(sessionId == null) throw new IllegalArgumentException("No session context key specified");
        
        logger.info("attempting to get context: " + sessionId);

        SessionContextWrapper ctxWrapper = contextMap.get(sessionId);
        if(ctxWrapper == null) throw new NoActiveSessionError( "invalid context key: " + sessionId + " (Either the session was never created, was destroyed, or timed out)");

        // An empty wrapper holds neither a live context nor a snapshot, so nothing can be
        // restored; the entry is removed first because createContext rejects an id already in the
        // map, then rebuilt under the same id as a blank context whose url id defaults to the
        // session id.
        if (ctxWrapper.isEmpty()) {
            logger.warn( "SessionContextWrapper \"" + sessionId + "\" exists but is empty. This could be "
                    + "caused due to a serialisation error. Creating a new one from "
                    + "scratch...");
            contextMap.remove(sessionId);
            createContext(servletContext, sessionId, deploymentNamespace, secure, null);
            ctxWrapper = contextMap.get(sessionId);
        }

        // The access time is stamped on every successful lookup, including right after a rebuild.
        ctxWrapper.updateLastAccessed();

        logger.debug("got context, returning: " + sessionId);
        // When the wrapper holds only a snapshot, this rebuilds the live context from it and keeps
        // it for later calls.
        return ctxWrapper.getSessionContext(servletContext);
    }

    @Override
    public synchronized void syncSessionContext(LocalSessionContext context) {
        // Null contexts and ids not in the map are ignored; for unclustered wrappers synchronise
        // does nothing.
        SessionContextWrapper ctxWrapper = context != null ? contextMap.get(context.getId()) : null;
        if (ctxWrapper != null) {
            ctxWrapper.synchronise();
        }
    }

    /*
     * Simulates a failover event for every cached session
     */
    public synchronized void simulateFailover() throws Exception {
        // Each wrapper is forced into clustered mode, loses its live context and round-trips its
        // snapshot through Java serialisation, so the next lookup must rebuild from the snapshot;
        // a serialisation failure propagates and leaves later wrappers untouched.
        for (SessionContextWrapper wrapper : contextMap.values()) {
            wrapper.simulateFailover();
        }
    }

    public synchronized Collection<SessionContext> getAllContexts(WebDeterminationsServletContext context) {
        // Order follows HashMap iteration and is unspecified; snapshot-only wrappers are rebuilt
        // as a side effect.
        List<SessionContext> contexts = new ArrayList<SessionContext>(contextMap.size());
        for (SessionContextWrapper w : contextMap.values()) {
            contexts.add(w.getSessionContext(context));
        }
        return contexts;
    }

    @Override
    public LocalSessionContext createContext(WebDeterminationsServletContext servletContext, WebDeterminationsServletRequest request) {
        // The request's session context id is passed both as the map key and as the url id, so the
        // two end up equal.
        return createContext(servletContext, getRequestSessionId(request), request.getDeploymentNamespace(), request.hasSecureParam(), request.getSessionContextId());
    }

    @Override
    public synchronized LocalSessionContext createContext(WebDeterminationsServletContext servletContext, String sessionId, String deploymentNamespace, boolean secure, String urlContextId) {

        logger.debug( "attempting to create new context...");

        String newId = null;

        // create a new id to assign to the session
        if(sessionId != null) {
            // A supplied id must be new; reusing a live id raises DuplicateSessionKeyError rather
            // than replacing the entry.
            if (this.contextMap.containsKey(sessionId))
                throw new DuplicateSessionKeyError(sessionId);
            newId = sessionId;
            if (urlContextId == null) {
                urlContextId = sessionId;
            }
        } else {
            // Without a supplied id the counter value becomes both key and url id, e.g. the third
            // such context gets "2".
            newId = "" + this.sessionCounter++;
            urlContextId = newId;
        }

        LocalSessionContext newContext = new LocalSessionContext(contextPath,
                servletContext, deploymentNamespace, secure, urlContextId, UUID.randomUUID().toString(), servletTimeout);
        // The wrapper constructor calls synchronise, so with clustering enabled a snapshot is
        // taken at once.
        SessionContextWrapper contextWrapper = new SessionContextWrapper(newContext, servletContext.getConfiguration().isSessionClusterEnabled());
        
        // The creation event is logged before the context is put in the map.
        InstrumentationUtils.log(newContext, this, new SessionContextCreatedEvent(newContext));

        logger.debug( "created new session: " + newId);

        // store in table
        contextMap.put(newId, contextWrapper);

        return newContext;

    }

    /**
     * Unknown or null ids are ignored; destroy ends the live context's session and drops the
     * snapshot before the entry is removed.
     */
    public synchronized void destroySession(String sessionId) {
        SessionContextWrapper ctxWrapper = contextMap.get(sessionId);
        if(ctxWrapper != null) {
            logger.debug( "destroying session: " + sessionId);
            ctxWrapper.destroy();
            this.contextMap.remove(sessionId);
        }
    }

    @Override
    public synchronized void destroySession(LocalSessionContext context) {
        // The context's own id is used as the map key, so the entry is found only when that id
        // equals the key it was stored under.
        SessionContextWrapper ctxWrapper = contextMap.get(context.getId());
        if(ctxWrapper != null) {
            logger.debug( "destroying session: " + context.getId());
            ctxWrapper.destroy();
            this.contextMap.remove(context.getId());
        }
    }

    public synchronized int getSessionCount() {
        return contextMap.size();
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public synchronized boolean hasAnySecureSessions(WebDeterminationsServletContext servletContext) {
        for(SessionContextWrapper contextWrapper : contextMap.values()) {
            // Empty wrappers are skipped because getSessionContext returns null for them and
            // isSecure would then throw.
            if (contextWrapper.isEmpty())
                continue;
            // Snapshot-only contexts may be rebuilt during the scan, which stops at the first
            // secure one.
            LocalSessionContext sessionContext = contextWrapper.getSessionContext(servletContext);
            if (sessionContext.isSecure()) {
                return true;
            }
        }
        return false;
    }
}
