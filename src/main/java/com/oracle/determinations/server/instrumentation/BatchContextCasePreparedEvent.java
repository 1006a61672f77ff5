/*
 * Immutable event raised when a batch case has been prepared. It holds the batch context, batch
 * session and REST request, as the other batch events do, plus the case itself. The case is
 * exposed only through getCase, which is not part of BatchContextInstrumentationEvent. A listener
 * that receives the interface type must therefore cast to this class to reach it.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.web.rest.RESTRequest;

public class BatchContextCasePreparedEvent implements BatchContextInstrumentationEvent
{

    private final BatchContext batchContext;
    private final BatchSession batchSession;
    private final BatchCase batchCase;
    private final RESTRequest request;

    public BatchContextCasePreparedEvent (BatchContext batchContext, BatchSession batchSession, BatchCase batchCase, RESTRequest request)
    {
        this.batchContext = batchContext;
        this.batchSession = batchSession;
        this.batchCase = batchCase;
        this.request = request;
    }

    @Override
    public BatchContext getBatchContext ()
    {
        return this.batchContext;
    }

    @Override
    public BatchSession getBatchSession ()
    {
        return this.batchSession;
    }

    @Override
    public RESTRequest getRequest ()
    {
        return this.request;
    }

    /**
     * Not declared on the interface, so this is reached only through this concrete type.
     */
    public BatchCase getCase ()
    {
        return this.batchCase;
    }
}
