package com.oracle.determinations.interview.engine.data.model;

/**
 * How an InterviewInstanceIdentifier names its entity instance: by the instance name, by the
 * value of the entity's identifying attribute, or by the target of its identifying relationship.
 */
public enum InstanceIdentifierType
{
	InstanceName,
	IdentifyingAttribute,
	IdentifyingRelationship
}
