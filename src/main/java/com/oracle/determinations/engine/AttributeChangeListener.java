package com.oracle.determinations.engine;

import java.util.EventListener;

/**
 * Told of every attribute value change in a session: userChangedAttribute for values set by the
 * caller, inferredAttribute for values set by inferencing. Registered with
 * Session.addAttributeChangeListener.
 */
public interface AttributeChangeListener extends EventListener
{
    void userChangedAttribute(AttributeChangeEvent event);

    void inferredAttribute(AttributeChangeEvent event);
}
