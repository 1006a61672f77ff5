/*
 * Wraps the Velocity context that templates read from while rendering. The no-argument constructor
 * seeds it with a new HaleyExtendedProperties. setScreen and setURLRewriter store objects under
 * the fixed keys "screen" and "urlRewriter", which templates must use to reach them.
 */
package com.oracle.determinations.web.platform.datamodel.template;

import com.oracle.determinations.web.platform.controller.URLRewriter;
import com.oracle.determinations.web.platform.datamodel.screen.Screen;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.util.Iterator;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;

/**
 * Provides a context holder wrapper for a Velocity template
 * 
 * 
 */
public final class VelocityTemplateContext {

    private VelocityContext context;

    public VelocityTemplateContext() {
        this(new HaleyExtendedProperties());
    }

    public VelocityTemplateContext(ExtendedProperties properties) {
        context = new VelocityContext(properties);
    }

    public void setScreen(Screen screen) {
        context.put("screen", screen);
    }

    public void setURLRewriter(URLRewriter rewriter) {
        context.put("urlRewriter", rewriter);
    }

    public boolean containsKey(String key) {
        return context.containsKey(key);
    }

    public VelocityContext getContext() {
        return context;
    }

    public void put(String key, Object value) {
        context.put(key, value);
    }

    /**
     * Each key is turned into a string with toString, and a put replaces any earlier entry. A
     * properties set that contains "screen", for example, overwrites the screen if this is called
     * after setScreen.
     */
    public void addProperties(ExtendedProperties properties) {
        Iterator itr = properties.getKeys();
        while (itr.hasNext()) {
            String key = itr.next().toString();
            context.put(key, properties.get(key));
        }
    }

}
