package com.oracle.determinations.engine.util;

import com.oracle.determinations.engine.AttributeValueResetEvent;

import java.util.EventListener;

/**
 * Told when the session resets a value that is no longer allowed, e.g. an enumerated value that the
 * current filter value no longer lists. Registered like the other session event listeners.
 */
public interface AttributeValueResetListener extends EventListener
{
    void handle(AttributeValueResetEvent e);
}
