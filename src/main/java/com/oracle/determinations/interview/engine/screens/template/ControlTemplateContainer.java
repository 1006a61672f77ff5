/*
 * A holder of controls: it gives the entity they belong to and their ordered list, which
 * ControlTemplate.getIndex searches.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Entity;

import java.util.List;

public interface ControlTemplateContainer {
    
    public Entity getContext();
    
    public List<ControlTemplate> getControls();
    
}
