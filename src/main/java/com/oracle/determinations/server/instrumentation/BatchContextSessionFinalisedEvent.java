/*
 * Immutable event for a finalised batch session, holding the batch context, session and REST
 * request exactly as passed to the constructor. It adds nothing to the interface, so listeners
 * tell it from its siblings only by its class.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.web.rest.RESTRequest;

public class BatchContextSessionFinalisedEvent implements BatchContextInstrumentationEvent
{

    private final BatchContext batchContext;
    private final BatchSession batchSession;
    private final RESTRequest request;

    public BatchContextSessionFinalisedEvent (BatchContext batchContext, BatchSession batchSession, RESTRequest request)
    {
        this.batchContext = batchContext;
        this.batchSession = batchSession;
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
}
