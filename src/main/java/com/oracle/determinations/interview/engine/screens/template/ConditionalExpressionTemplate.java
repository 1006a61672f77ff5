/*
 * Holds one condition from a screen definition: either an attribute test with operator and values,
 * or a relationship test carrying only a type. Both public constructors feed the private one, so
 * the relationship form always has a null operator and attribute and an empty value list.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

import java.util.Collections;
import java.util.List;

/**
 * A condition from a screen file: "IF|UNLESS attribute operator values", or, for list filters,
 * "IF|UNLESS related through relationship". Evaluated by ClientEvalExpression.
 */
public final class ConditionalExpressionTemplate {

    private final ExpressionType exprType;
    private final ExpressionOperator op;
    private final Attribute attribute;
    private final Relationship relationship;
    private final List<Object> values;

    public ConditionalExpressionTemplate(ExpressionType exprType, ExpressionOperator op, Attribute attribute, List<Object> values) {
        this(exprType, op, attribute, null, values);
    }

    public ConditionalExpressionTemplate(ExpressionType exprType, Relationship relationship) {
        this(exprType, null, null, relationship, null);
    }

    private ConditionalExpressionTemplate(ExpressionType exprType, ExpressionOperator op, Attribute attribute, Relationship relationship, List<Object> values) {
        this.exprType = exprType;
        this.op = op;
        this.attribute = attribute;
        this.relationship = relationship;
        // Null values become an empty list, so getValues never returns null; otherwise the
        // caller's list is wrapped read-only, not copied, so later changes to it show through.
        this.values = (values == null) ? Collections.<Object>emptyList() : Collections.unmodifiableList(values);
    }

    public ExpressionType getExprType() { return exprType; }

    public ExpressionOperator getOp() { return op; }

    public Attribute getAttribute() { return attribute; }

    public Relationship getRelationship() { return relationship; }

    public List<Object> getValues() { return values; }

    @Override
    public String toString() {
        // The relationship form prints type and relationship name; otherwise type, attribute name
        // (empty when null), operator and values, for example IF age EQUALS [18].
        return exprType + " " + (relationship != null ? relationship.getName() : (attribute != null ? attribute.getName() : "") + " " + op + " " + values);
    }
}
