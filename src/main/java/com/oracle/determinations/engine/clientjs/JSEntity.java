/*
 * Mutable record of an entity with its names, a parent entity, a containment relationship, and
 * lists of attributes and relationships.
 */
package com.oracle.determinations.engine.clientjs;

import java.util.ArrayList;
import java.util.List;

public class JSEntity
{
    public String name;
    public String compileName;
    JSEntity parentEntity;
    JSRelationship containmentRelationship;
    List<JSAttribute> attributes = new ArrayList<JSAttribute>();
    List<JSRelationship> relationships = new ArrayList<JSRelationship>();

}
