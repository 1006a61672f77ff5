/*
 * Common shape of the batch-context events: each exposes the batch context, the batch session and
 * the REST request it concerns. Listeners can handle the whole group through this type.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.web.rest.RESTRequest;

public interface BatchContextInstrumentationEvent extends DSInstrumentationEvent
{
    BatchContext getBatchContext ();

    BatchSession getBatchSession ();

    RESTRequest getRequest ();
}
