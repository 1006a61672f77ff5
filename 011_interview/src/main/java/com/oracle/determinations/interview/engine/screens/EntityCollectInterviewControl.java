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
}
