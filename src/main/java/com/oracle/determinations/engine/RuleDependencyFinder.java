/*
 * Walks a rule's expression tree and collects the attributes and relationships it depends on.
 * Attribute references add their attribute. Current-date and current-time expressions add the
 * attribute holding the current date or date-time. Each relationship entered is added as well.
 * Children are visited after every node, so the whole tree is covered.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionCurrentDate;
import com.oracle.determinations.engine.eval.ExpressionCurrentTime;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RuleDependencyFinder extends ExpressionVisitor {
	private Set usedObjects = new HashSet();
	
	public Set getUsedObjects() {
		// A read-only live view, so later visits still show through a set obtained earlier.
		return Collections.unmodifiableSet(usedObjects);
	}
	
	public void visitExpression(Expression expr, Object arg) {
		if (expr instanceof ExpressionAttributeRef) {
			addAttribute(((ExpressionAttributeRef) expr).getAttribute());
		} else if (expr instanceof ExpressionCurrentDate) {
			addAttribute(((ExpressionCurrentDate) expr).getCurrentDateAttribute());
		} else if (expr instanceof ExpressionCurrentTime) {
			addAttribute(((ExpressionCurrentTime) expr).getCurrentDateTimeAttribute());
		}
		expr.acceptChildren(this, arg);
	}
	
	private void addAttribute(Attribute attr) {
		usedObjects.add(attr);
	}
	
	public boolean enterRelationship(Relationship relationship, boolean hypotheticalTargets, Object arg) {
		// add returns false for a relationship already seen, so its containment chain is walked at
		// most once. For hypothetical targets on a non-containment relationship, each containing
		// relationship is added, starting at the target entity and moving up until an entity has
		// none.
		if (usedObjects.add(relationship)) {
			if (hypotheticalTargets && !relationship.isContainmentRelationship()) {
				// Make containment relationships from target also dependencies
				Relationship containmentRel = relationship.getTargetEntity().getContainingRelationship();
				while (containmentRel != null) {
					usedObjects.add(containmentRel);
					containmentRel = containmentRel.getSourceEntity().getContainingRelationship();
				}
			}
		}
		return true;
	}
	
}
