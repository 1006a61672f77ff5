/*
 * Converts an AssessData tree into a new InterviewUserData for an interview session. toTransaction
 * first runs mapInstance on the global instance, which copies attributes and then recurses
 * depth-first so every child instance is created in the target model. Only after that does
 * mapRefRels copy relationship targets, because it finds each target instance by entity id and
 * instance name and so relies on those instances already existing. The session's rule session
 * supplies entity and relationship metadata, and for instances being updated it also supplies the
 * children they already have.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.server.assess.RuleSessionUtils;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.exceptions.InvalidEntityException;
import com.oracle.determinations.server.exceptions.RelationshipSetException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DataTransformer {
	public static InterviewUserData toTransaction(AssessData data, InterviewSession session) {
		InterviewUserData toModel = new InterviewUserData();
		
		mapInstance(data.getGlobalEntityInstance(), toModel.getGlobalInstance(), session);
		mapRefRels(data, toModel, session);
		
		return toModel;
	}

	
	/**
	 * Visits every instance in data.getAllInstances(), not only the global one. For each instance,
	 * each relationship id must resolve to a relationship in its primary direction. The first one
	 * that does not aborts the whole transform with RelationshipSetException, even if earlier
	 * instances already have targets set.
	 */
	private static void mapRefRels(AssessData data, InterviewUserData toModel, InterviewSession session) {
		for (Object obj : data.getAllInstances().values()) {
			AssessEntityInstance fromInst = (AssessEntityInstance) obj;
			AssessEntityInstanceIdentifier identifier = fromInst.getIdentifier();
			
			InterviewEntityInstance toInst = toModel.findInstance(identifier.getEntityId(), identifier.getInstanceName());
			
			for (Map.Entry<String, List<String>> entry : fromInst.getRelationships().entrySet()) {
				String relId = entry.getKey();
				List<String> targets = entry.getValue();
				
				Relationship rel = RuleSessionUtils.getRelationship(session.getRuleSession(), identifier.getEntityId(), relId);
				if (!rel.isPrimaryDirection()) {
					throw new RelationshipSetException(relId, identifier.getEntityId(), "Relationship is not in the primary direction.");
				}
				toInst.setRelationship(relId, targets);
			}
			
		}
	}

	
	/**
	 * Copies all attributes first, then handles one child entity at a time. Each supplied child is
	 * created with STATUS_CREATE_OR_UPDATE and filled by a recursive call, so grandchildren are
	 * mapped before the next sibling.
	 */
	private static void mapInstance(
			AssessEntityInstance fromInst,
			InterviewEntityInstance toInst,
			InterviewSession session) {

		for (Map.Entry<String, Object> entry : fromInst.getAttributes().entrySet()) {
			toInst.setAttribute(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, List<AssessEntityInstance>> entry : fromInst.getChildren().entrySet()) {
			String entId = entry.getKey();
			Entity childEnt = RuleSessionUtils.getEntity(session.getRuleSession(), entId);
			// The child entity's parent must be the entity of the instance being filled. For
			// example, a "person" list under the global instance is accepted only if person's
			// parent entity is named the same as the global instance's entity id.
			if (!childEnt.getParentEntity().getName().equals(toInst.getEntityId())) {
				throw new InvalidEntityException(entId, "The entity is not parented by '" + toInst.getEntityId() + "'");
			}
			List<AssessEntityInstance> children = entry.getValue();
			
			// For non-inferred entities the supplied list is marked as the complete set of
			// children of this entity for this instance.
			if (!childEnt.isInferred()) {
				toInst.getOwnerDataSet().setContainmentComplete(toInst.getIdentifier(), entId, true);
			}
			
			// Names of the supplied children, kept so the update step below can tell which
			// existing children were left out.
			HashSet<String> childInsts = new HashSet<String>();
			for (AssessEntityInstance fromChild : children) {
				InterviewInstanceIdentifier childId = new InterviewInstanceIdentifier(fromChild.getIdentifier().getEntityId(), fromChild.getIdentifier().getInstanceName());
				childInsts.add(childId.getInstanceName());
				InterviewEntityInstance toChild = toInst.getOwnerDataSet().createInstance(childId, toInst.getIdentifier(), InterviewEntityInstance.STATUS_CREATE_OR_UPDATE);
				mapInstance(fromChild, toChild, session);
			}
			
			// The session's existing children of this entity are compared by name with childInsts.
			// For example, if the session holds a, b and c and the data supplies a and c, then
			// only b is created with STATUS_DELETE.
			if (toInst.getStatus() == InterviewEntityInstance.STATUS_UPDATE) {
				// existing children not supplied in the assess data are added with a different status
				EntityInstance inst = toInst.getIdentifier().getEntityInstance(session);
				List<EntityInstance> targets = inst.getChildren(childEnt);
				for (EntityInstance childInst : targets) {
					if (!childInsts.contains(childInst.getName())) {
						toInst.getOwnerDataSet().createInstance(new InterviewInstanceIdentifier(childInst), toInst.getIdentifier(), InterviewEntityInstance.STATUS_DELETE); 
					}
				}
			}
		}
	}
}
