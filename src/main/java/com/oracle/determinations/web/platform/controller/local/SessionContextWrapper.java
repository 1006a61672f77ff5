package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the live context and, when clustered, a serialised snapshot of it. The live context is
 * transient, so after Java serialisation only the snapshot survives, and getSessionContext
 * rebuilds from it on demand.
 */
final class SessionContextWrapper implements Serializable {

    private long lastAccessed;
    private SerialSessionContext serialContext;    
    private boolean isClustered = false;
    private transient LocalSessionContext sessionContext;
    //Futures of the pending serialisation requests for this session
    private List<Future<Boolean>> serialisationFutures;
    
    private final static Logger log = LogManager.getLogger(SessionContextWrapper.class);

    private static final long serialVersionUID = -7077944118490660605L;

    public SessionContextWrapper(LocalSessionContext sessionContext, boolean isClustered) {
        this.sessionContext = sessionContext;
        this.isClustered = isClustered;
        this.lastAccessed = System.currentTimeMillis();
        // Taking the snapshot in the constructor means a clustered wrapper is never without one.
        this.synchronise();
    }
    
    

    /**
     * Method to update the serialised version of the local session context
     *
     * @return the serialised context, or null if the session is not clustered
     */
    public SerialSessionContext synchronise() {
        // When not clustered, serialContext is left untouched and the caller gets null.
        if (isClustered) {
            log.info("Storing session context as serialized data");
            this.serialContext = new SerialSessionContext(sessionContext);
            log.info("Completed storing session context as serialized data");
            
            return this.serialContext;
        }
        
        return null;

    }
    
    /**
     * Stores the futures of pending serialisation requests, cancelling any previously stored ones.
     * @param futures
     */
    void setSerialisationFutures(List<Future<Boolean>> futures) {
        //First of all, cancel the previous ones
        if (this.serialisationFutures != null) {
            for (Future<Boolean> future : this.serialisationFutures) {
                // cancel(false) does not interrupt a serialisation already running. Only requests
                // that have not started are cancelled.
                future.cancel(false);
            }
        }
        this.serialisationFutures = futures;
    }

    /*
     * Simulates the failover of a session.
     */
    public void simulateFailover() throws Exception {

        // Forcing clustered mode makes synchronise take a snapshot even for a non-clustered
        // session. Clearing the live context makes the next getSessionContext rebuild from the
        // snapshot, as after a real failover.
        this.isClustered = true;
        this.synchronise();
        this.sessionContext = null;
        
        // create a failover session by writing the serialised context to memory and reading it back
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        
        // write the context
        oos.writeObject(this.serialContext);
        // The round trip through bytes fails with an exception if anything in the snapshot cannot
        // be serialised or read back.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        this.serialContext = (SerialSessionContext) ois.readObject();            
    }
    
    /**
     * We need to reconstruct the actual Interview session again if we are in
     * the case that it has been stored in the cluster.
     */
    public LocalSessionContext getSessionContext(WebDeterminationsServletContext servletCtx) {
        LocalSessionContext result = this.sessionContext;

        // The context is rebuilt at most once, then cached. The result is null when the wrapper is
        // empty.
        if (result == null && this.serialContext != null) {
            log.info( "Re-creating session context from serialized data");
            result = this.serialContext.create(servletCtx);
            this.sessionContext = result;
            log.info( "Completed re-creation of session context from serialized data");
        }

        return result;
    }

    public void destroy() {
        if (this.sessionContext != null) {
            // Only a live context is destroyed. A wrapper holding just a snapshot is discarded
            // without calling destroySession.
            this.sessionContext.destroySession();
        }
        this.sessionContext = null;
        this.serialContext = null;
    }

    public boolean isEmpty() {
        // This is true after destroy. MultiSessionContextCache treats it as a lost context and
        // rebuilds it.
        return this.sessionContext == null && this.serialContext == null;
    }

    public long getLastAccessed() {
        return this.lastAccessed;
    }

    public void updateLastAccessed() {
        this.lastAccessed = System.currentTimeMillis();
    }

    public void setLastAccessed(long accessed) {
        this.lastAccessed = accessed;
    }

}
