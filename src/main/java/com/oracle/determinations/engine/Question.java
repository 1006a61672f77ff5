/*
 * Exposes what a question asks about: an attribute or relationship, the entity instance it applies
 * to, and its text.
 */
package com.oracle.determinations.engine;

public interface Question {

    Attribute getAttribute();
    EntityInstance getEntityInstance();
    String getQuestionText();
    Relationship getRelationship();
}
