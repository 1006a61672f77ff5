/*
 * An action control of the fixed type GOAL that adds an attribute and a flow id, both null until
 * set by code in this package.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

public final class GoalControlTemplate extends ActionControlTemplate{
    
    private Attribute attr;
    private String flowId;

    GoalControlTemplate(ScreenTemplate screen) {
        super(screen, ControlType.GOAL);
    }

    public Attribute getAttribute() {
        return attr;
    }

    public String getFlowId() {
        return flowId;
    }
    
    void setAttr(Attribute attr) {
        this.attr = attr;
    }

    void setFlowId(String flowId) {
        this.flowId = flowId;
    }
    
}
