/*
 * Describes a control that holds other controls for a context entity, which is fixed at
 * construction, with an optional relationship and filter. Children join through addControl, which
 * also points each child back at this container so that its getIndex can find its position.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.List;

public final class ContainerControlTemplate extends ControlTemplate implements ControlTemplateContainer {

    private Entity context;
    private Relationship rel;
    private ConditionalExpressionTemplate filter;
    private ArrayList<ControlTemplate> controls = new ArrayList<ControlTemplate>();

    ContainerControlTemplate(ScreenTemplate screen, ControlType type, Entity context) {
	super(screen, type);
	this.context = context;
    }

    public Entity getContext() {
	return context;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter the children
     * and the indexes they report.
     */
    public List<ControlTemplate> getControls() {
	return controls;
    }

    public Relationship getRelationship() {
	return rel;
    }

    /**
     * The filter of an entity group: only instances for which it does not hold are shown. Null
     * shows all.
     */
    public ConditionalExpressionTemplate getFilter() {
	return filter;
    }

    void setFilter(ConditionalExpressionTemplate filter) {
	this.filter = filter;
    }

    void setRelationship(Relationship rel) {
	this.rel = rel;
    }

    /**
     * The back-reference is set first. Adding the same template twice leaves two entries, and
     * indexOf then reports the first one.
     */
    void addControl(ControlTemplate template){
	template.setContainer(this);
	controls.add(template);
    }
     
}
