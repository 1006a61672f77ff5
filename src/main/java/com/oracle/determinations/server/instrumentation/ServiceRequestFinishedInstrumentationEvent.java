/*
 * Adds case counts and elapsed time for requests that have finished.
 */
package com.oracle.determinations.server.instrumentation;

public interface ServiceRequestFinishedInstrumentationEvent extends ServiceInstrumentationEvent
{
    int getCasesRead();

    int getCasesProcessed();

    long getDurationMillis();
}
