package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Relationship;

import java.util.List;

/**
 * A control that collects the instances of a containment relationship: one
 * EntityInstanceInterviewControl per target instance, each holding the controls for it.
 * Implemented by ContainmentRelationshipInterviewControl.
 */
public interface EntityCollectInterviewControl extends GroupInterviewControl, RelationshipInterviewControl
{
	/**
	 * @return the containment relationship whose targets are collected
	 */
	public Relationship getRelationship();

	/**
	 * @return the controls of the collected instances, in screen order
	 */
	public List<EntityInstanceInterviewControl> getInstances();

	/**
	 * @return the control of the instance with the given name, or null
	 */
	public EntityInstanceInterviewControl findInstance(String name);

	public EntityInstanceInterviewControl addNewInstance(String name);

	public void deleteInstance(String name);

	public String getAddInstanceButtonText();

	public String getRemoveInstanceButtonText();

	/** Adds the blank instance the screen file asks for when the collection is still unknown and empty. */
	public void generateDefaultBlankInstances();

	/** True if instances can be added and removed (control property "show-add-remove", default true). */
	public boolean showAddRemoveButtons();
}
