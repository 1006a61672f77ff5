/*
 * Collects changes reported through EngineUpdater callbacks into one InterviewUserData and submits
 * it to the interview session in apply. Callers walk instances with paired enterEntityInstance and
 * leaveEntityInstance calls, and two parallel stacks save the enclosing instance, so setValue,
 * setRelationship and setContainmentComplete act on the innermost entered instance. Deletions are
 * recorded apart from that position. Nothing reaches the session before apply, which turns
 * transaction errors into ErrorData.
 */
package com.oracle.determinations.web.platform.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.remote.EngineUpdater;
import com.oracle.determinations.remote.EntityInstanceData;
import com.oracle.determinations.remote.ErrorData;

import java.util.ArrayList;
import java.util.List;

/**
 * EngineUpdater to assist with storing the data it is given in an
 * InterviewUserData object, and applying it to the current
 * InterviewSession once all the data has been set.
 *
 */
public class InterviewEngineUpdater implements EngineUpdater {

	private InterviewSession iSession;
	private InterviewUserData data;
	/**
	 * Returned as-is by apply, so a second apply submits the data again and appends more errors to
	 * this same list.
	 */
	private final List<ErrorData> m_Errors;

	/**
	 * Parallel save stacks: enter pushes the current pair, which is null at the outermost level,
	 * and leave pops it back, so each enter needs exactly one leave.
	 */
	private List<InterviewEntityInstance> interviewInstanceStack = new ArrayList<InterviewEntityInstance>();
	private List<EntityInstance> engineInstanceStack = new ArrayList<EntityInstance>();
	private InterviewEntityInstance interviewEntInst;
	private EntityInstance engineEntInst;
	/**
	 * Set when setValue has no current instance; apply then adds a single error, however many
	 * values were dropped.
	 */
	private boolean ignoredInferredEntityInstance = false;

	public InterviewEngineUpdater(final InterviewSession iSession) {
		super();

		this.iSession = iSession;
		data = new InterviewUserData();
		m_Errors = new ArrayList<ErrorData>();
	}

	public boolean enterEntityInstance(Entity entity, EntityInstanceData entInstData) {
		EntityInstanceData parentInstData = entInstData.getContainmentParent();

		InterviewInstanceIdentifier id = getIdentifier(entity, entInstData.getInstanceLabel());

		interviewInstanceStack.add(interviewEntInst);
		engineInstanceStack.add(engineEntInst);

		// A global entity has a single instance fetched without a label; any other entity is
		// looked up by the instance label.
		if (entity.isGlobal()) {
			engineEntInst = entity.getEntityInstance(iSession.getRuleSession());
		} else {
			engineEntInst = entity
					.getEntityInstance(iSession.getRuleSession(), entInstData.getInstanceLabel());
		}

		interviewEntInst = data.findInstance(id);
		if (interviewEntInst == null) {
			// Parent identifier pairs the entity's parent entity with the containment parent's
			// label, or is null when there is no containment parent.
			InterviewInstanceIdentifier parentId = parentInstData != null ?
					getIdentifier(entity.getParentEntity(), parentInstData.getInstanceLabel()) : null;
			// a non pre-existing instance will cause the new instance to be created
			interviewEntInst = data.createInstance(id, parentId, InterviewEntityInstance.STATUS_CREATE_OR_UPDATE);
		}

		return true;
	}

	public void leaveEntityInstance() {
		// Popping an empty stack throws IndexOutOfBoundsException, so a leave without a matching
		// enter fails here.
		interviewEntInst = interviewInstanceStack.remove(interviewInstanceStack.size() - 1);
		engineEntInst = engineInstanceStack.remove(engineInstanceStack.size() - 1);
	}

	// If targets is null it's an unset or an unknown relationship...
	// otherwise it's just a normal assignment.
	public void setRelationship(Relationship relationship, List targets) {
		// Non-null targets must all be EntityInstanceData or the cast throws; an empty list
		// records a relationship with no target labels.
		if (targets == null) {
			interviewEntInst.setUnknownRelationship(relationship.getName());
		} else {
			List<String> targetNames = new ArrayList<String>(targets.size());
			for (Object o : targets) {
				EntityInstanceData targetEntInst = (EntityInstanceData) o;
				targetNames.add(targetEntInst.getInstanceLabel());
			}

			interviewEntInst.setRelationship(relationship.getName(), targetNames);
		}
	}

	public void setValue(Attribute attr, Object val) {
		if (interviewEntInst == null) {
			this.ignoredInferredEntityInstance = true;
			return;
		}
		interviewEntInst.setAttribute(attr.getName(), val);
	}

	public void deleteEntityInstance(EntityInstance entInst) {
		InterviewInstanceIdentifier id = getIdentifier(entInst.getEntity(), entInst.getName());
		// Adds a delete entry to the same pending data without touching the current instance;
		// global entities get a null parent.
		data.createInstance(id, entInst.getEntity().isGlobal() ? null : new InterviewInstanceIdentifier(entInst
				.getParent()),
		                    InterviewEntityInstance.STATUS_DELETE);
	}

	public List<ErrorData> apply() {
		TransactionResult result = iSession.submit(data);
		for (Object errObj : result.getErrors()) {
			com.oracle.determinations.interview.engine.data.error.Error err = (com.oracle.determinations.interview.engine.data.error.Error) errObj;
			// Rule script errors contribute their cause, other errors their message.
			if (err instanceof RuleScriptError) {
				m_Errors.add(new ErrorData(((RuleScriptError) err).getCause()));
			} else {
				m_Errors.add(new ErrorData(err.getMessage()));
			}
		}

		if (ignoredInferredEntityInstance) {
			m_Errors.add(new ErrorData("Unable to modify an inferred entity instance"));
		}

		return m_Errors;
	}

	public void setContainmentComplete(Entity entity, boolean isEntityComplete) {
		// Uses the innermost entered instance, so it must be called between enter and leave.
		data.setContainmentComplete(interviewEntInst.getIdentifier(), entity.getName(), isEntityComplete);
	}

	private static InterviewInstanceIdentifier getIdentifier(Entity entity, String name) {
		if (entity.isGlobal()) {
			// Every global instance shares one identifier and the name is ignored; otherwise
			// entity person with label p1 yields the identifier person, p1.
			return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
		}
		return new InterviewInstanceIdentifier(entity.getName(), name);
	}
}
