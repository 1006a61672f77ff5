package com.oracle.determinations.engine;

/**
 * Base of the rules that infer instances of an associative entity (one instance per related pair
 * of instances). Relationships proved by such a rule are reversed like user-set ones
 * (RelationshipReverseRule) and are not auto-completed (RelationshipRegistry).
 */
abstract class AssociativeEntityInstanceRule extends AbstractRule
{
    protected AssociativeEntityInstanceRule(Entity entity)
    {
        super(entity);
    }
}
