/*
 * Keeps one rulebase service's open interview sessions in a map keyed by random UUID strings and
 * guarded by a read-write lock. openInterviewSession creates a session through the shared
 * interview engine and stores it. getInterviewSession looks a session up and refreshes its
 * last-access time, and closeInterviewSession removes and destroys it. A daemon thread started
 * during construction calls cleanupSessions at intervals to destroy sessions idle for at least the
 * configured timeout, and destroy stops that thread. The map, lock and thread exist only after
 * initSessionCleaner has run, which the five-argument constructor does.
 */
package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidLanguageException;
import com.oracle.determinations.server.exceptions.SessionCreationException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.util.xml.XmlUtils;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractInterviewService extends AbstractNativeService {
    private static final Logger log = Logger.getLogger(AbstractInterviewService.class);

    // sessions
    private HashMap sessionMap;
    protected InterviewEngine interviewEngine;
    private long sessionExpiryTimeInMillis;
    protected String rulebaseXmlId;
    private ReadWriteLock rwLock;
    private SessionCleanerRunnable sessionCleanerRunnable;
    private Thread sessionCleanerThread;

    /**
     * A default constructor should be implemented by any subclass.
     */
    public AbstractInterviewService() {
        super();
    }

    /**
     * Create an interview service, using the specified server context, targetNamespace,
     * and base endpoint for this service. This constructor should be invoked by all
     * subclasses.
     *
     * @param targetNamespace the XML namespace that will be associated with this rule service.
     * @param baseEndpoint    The endpoint of the address to which requests to the SOAP messaging
     *                        binding must be sent to invoke the operation abstracted by this port.
     *                        This is <b>not</b> the full endpoint address.  It is used simply as a common
     *                        base for generating endpoints for services.
     * @param context         the server context associated with this service.
     */
    protected AbstractInterviewService(String name, InterviewRulebase rulebase, DSServletContext context,
                                       String targetNamespace, String baseEndpoint) {
        // The endpoint gets the rulebase name, converted to a valid XML element name, after a
        // slash, so each rulebase has its own address under the shared base.
        super(name, rulebase, context, targetNamespace, baseEndpoint + "/" +
                XmlUtils.makeValidXmlElementName(rulebase.getName()));
        this.rulebaseXmlId = XmlUtils.makeValidXmlElementName(this.rb.getName());
        this.interviewEngine = context.getInterviewEngine();
        // initialize sessions
        initSessionCleaner(context);
    }

    protected void initSessionCleaner(final DSServletContext context) {
        this.sessionMap = new HashMap();
        // The configured timeout is in minutes; for example 30 becomes 30 * 60 * 1000 = 1,800,000
        // ms.
        this.sessionExpiryTimeInMillis = context.getConfig().getInterviewSessionTimeout() * 60 * 1000;
        this.rwLock = new ReentrantReadWriteLock();
        this.sessionCleanerRunnable = new SessionCleanerRunnable(this, this.sessionExpiryTimeInMillis);
        this.sessionCleanerThread = new Thread(this.sessionCleanerRunnable);
        // As a daemon, this thread does not keep the JVM running at shutdown if destroy is never
        // called.
        this.sessionCleanerThread.setDaemon(true);
        this.sessionCleanerThread.setName("InterviewSessionCleanerThread - " + getEndpoint());
        this.sessionCleanerThread.start();
    }


    @Override
    public abstract DSServicePlugin getInstance(DSServicePluginInitArgs initArgs);

    public abstract String getSOAPAction(String operationName);

    public String getRulebaseXmlId() {
        return rulebaseXmlId;
    }

    /**
     * Only the map lookup runs under the read lock, so lookups can run at the same time; the
     * timeout check and the last-access refresh happen after the lock is released.
     */
    public InterviewSession getInterviewSession(String sessionID) {
        if (sessionID == null || sessionID.isEmpty())
            throw new DeterminationsServerException("No Session ID specified");

        InterviewServiceSession wrappedSession;
        rwLock.readLock().lock();
        try {
            wrappedSession = (InterviewServiceSession) sessionMap.get(sessionID);
        } finally {
            rwLock.readLock().unlock();
        }

        // An expired session can stay in the map until the cleaner's next pass, so it is rejected
        // here with the same error as an unknown ID.
        if (wrappedSession == null || hasSessionTimedOut(wrappedSession)) {
            throw new DeterminationsServerException("The session is invalid or has timed out: " + sessionID);
        }
        wrappedSession.updateLastAccessedTime();
        log.debug("session last accessed updated for '" + sessionID + "': " + wrappedSession.getLastAccessed());
        return wrappedSession.getSession();
    }


    /**
     * Returns the new session ID. A null or empty locale falls back to the rulebase default, and
     * underscores become hyphens, so "en_US" reaches the engine as "en-US".
     */
    public String openInterviewSession(String locale) {
        try {
            String sessionLocale;
            if (locale == null || locale.isEmpty()) sessionLocale = getRulebase().getDefaultLocale();
            else sessionLocale = locale.replace('_', '-');

            String sessionID = UUID.randomUUID().toString();
            InterviewSession session = interviewEngine.createSession(getRulebase(), sessionLocale, null);
            // Second-person substitution is switched on per session when the server config asks
            // for it, before the session is stored where other calls can see it.
            if (this.ctx.getConfig().isSecondPersonSub()) session.enableSecondPerson();
            InterviewServiceSession isSession = new InterviewServiceSession(session);
            rwLock.writeLock().lock();
            try {
                sessionMap.put(sessionID, isSession);
            } finally {
                rwLock.writeLock().unlock();
            }
            log.info("Opened session " + sessionID + " with locale " + session.getLocale());
            return sessionID;
        } catch (InvalidLocaleException ex) {
            throw new InvalidLanguageException(locale, getRulebase());
        } catch (InterviewEngineException ex) {
            throw new SessionCreationException(getRulebase().getName(), locale, ex);
        }
    }


    /**
     * The log line comes before the null or empty check, so a bad call is still logged. An unknown
     * ID only logs a warning, so closing twice does no harm.
     */
    public void closeInterviewSession(String sessionID) {
        log.info("Closing session: " + sessionID);
        if (sessionID == null || sessionID.isEmpty()) throw new DeterminationsServerException("No session ID specified");

        rwLock.writeLock().lock();
        try {
            // Removal and destroy both happen under the write lock, so no lookup can find this
            // session once its destroy has started.
            InterviewServiceSession isSession = (InterviewServiceSession) sessionMap.remove(sessionID);
            if (isSession != null) {
                (isSession.getSession()).destroy();
            } else {
                log.warn("Attempting to close session that does not exist: " + sessionID + ". Ignoring...");
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Holds the write lock for the whole pass, so lookups, opens and closes wait until every
     * expired session is removed and destroyed.
     */
    public void cleanupSessions() {
        log.info("Cleaning interview sessions");
        rwLock.writeLock().lock();
        try {
            // Iterates over a copy of the keys because removing from the map while iterating its
            // own key set would throw ConcurrentModificationException.
            ArrayList sessionKeys = new ArrayList(this.sessionMap.keySet());
            for (Object key : sessionKeys) {
                InterviewServiceSession wrappedSession = (InterviewServiceSession) sessionMap.get(key);
                if (hasSessionTimedOut(wrappedSession)) {
                    sessionMap.remove(key);
                    wrappedSession.getSession().destroy();
                    log.info("Removed timed out session: " + key);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private boolean hasSessionTimedOut(InterviewServiceSession wrappedSession) {
        // The comparison is inclusive, so with a 30-minute timeout a session last touched exactly
        // 1,800,000 ms ago counts as expired.
        return ((System.currentTimeMillis() - wrappedSession.getLastAccessed()) >= sessionExpiryTimeInMillis);
    }

    @Override
    public void destroy() {
        log.info("Destroy event received - terminating session cleaner thread " + this.sessionCleanerThread.getName());
        // The flag must be cleared before the interrupt. The run loop ignores
        // InterruptedException, so an interrupt alone would only cut the current sleep short and
        // the loop would carry on.
        sessionCleanerRunnable.kill();
        sessionCleanerThread.interrupt();
    }


    // This is the thread that cleans out abandoned sessions at regular intervals
    private static class SessionCleanerRunnable implements Runnable {
        private static Logger log = Logger.getLogger(SessionCleanerRunnable.class);
        private long interval;
        private AbstractInterviewService svc;
        /**
         * Volatile so that a kill called from another thread is seen by the loop in run.
         */
        private volatile boolean keepAlive = true;

        public SessionCleanerRunnable(AbstractInterviewService svc, long sessionExpiryTime) {
            this.svc = svc;
            // poll at the session timeout if it is under 10 minutes, otherwise at half of it
            if (sessionExpiryTime < 10 * 60 * 1000) {
                interval = sessionExpiryTime;
            } else {
                // For example, a 30-minute expiry polls every 15 minutes, while a 5-minute expiry
                // polls every 5 minutes.
                interval = sessionExpiryTime / 2;
            }
        }

        public void run() {
            while (keepAlive) {
                try {
                    Thread.sleep(interval);
                    // Rechecks the flag after waking, so a kill during the sleep skips one last
                    // cleanup pass.
                    if (keepAlive) this.svc.cleanupSessions();
                } catch (InterruptedException ex) {
                    log.info("Cleaner thread received interrupt exception, ignoring...", ex);
                } catch (Exception ex) {
                    // Any other failure is logged and the loop goes on, so one bad pass does not
                    // stop later cleanups.
                    log.error("Error attempting to clean up session!", ex);
                }
            }
            log.info("Session cleaner thread terminated");
        }

        public void kill() {
            keepAlive = false;
        }
    }


    //static private class to hold an interview session
    private static class InterviewServiceSession {
        private long lastAccessed;
        private InterviewSession session;

        public InterviewServiceSession(InterviewSession session) {
            this.session = session;
            this.lastAccessed = System.currentTimeMillis();
        }

        public void updateLastAccessedTime() {
            this.lastAccessed = System.currentTimeMillis();
        }

        public long getLastAccessed() {
            return this.lastAccessed;
        }

        public InterviewSession getSession() {
            return this.session;
        }
    }
}
