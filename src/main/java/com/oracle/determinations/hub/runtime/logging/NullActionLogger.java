/*
 * Implements the ActionLogger contract with no effect, for use where logging is switched off. It
 * reports itself disabled and says no client logging script is needed. Every record passed to it
 * is discarded. Each method that generates a script, JSON object or URL returns null.
 */
package com.oracle.determinations.hub.runtime.logging;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.logging.LogRecord;
import com.oracle.determinations.util.json.JSONObject;

import java.util.List;

public class NullActionLogger implements com.oracle.determinations.util.logging.ActionLogger
{
    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public boolean isClientLoggingScriptRequired()
    {
        return false;
    }
    
    /**
     * The record is dropped without being read, so a null record also passes through with no
     * exception.
     */
    @Override
    public void logAction( LogRecord logRecord ) throws HubRuntimeException
    {
        // do nothing
    }

    /**
     * Not part of ActionLogger, so it is only reachable through this class. The list is ignored.
     */
    public void logActions( List<LogRecord> iterator ) throws HubRuntimeException
    {
        // do nothing
    }

    /**
     * Returns null rather than an empty string, so any code that inserts the script must handle
     * null.
     */
    @Override
    public String generateClientLoggingScript( String tid, String product, String resource, String deployment )
            throws HubRuntimeException
    {
        // do nothing
        return null;
    }

    @Override
    public String generateClientLoggingScript( String tid, String product ) throws HubRuntimeException
    {
        // do nothing
        return null;
    }

    /**
     * Holds no resources, so this can run any number of times, or never.
     */
    @Override
    public void shutdown()
    {
        // do nothing
    }

    @Override
    public JSONObject generateClientLoggingObject(String tid, String product, String resource, String deployment) throws HubRuntimeException {
        return null;
    }

    @Override
    public JSONObject generateClientLoggingObject(String tid, String product) throws HubRuntimeException {
        return null;
    }

    @Override
    public String generateACSEngagementURL() throws HubRuntimeException {
        return null;
    }

    @Override
    public String generateACSLoggingURL() throws HubRuntimeException {
        return null;
    }
}
