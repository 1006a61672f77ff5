/*
 * Builds the session's tree of screen order items once, when the instance is constructed. The
 * constructor walks the model once for each instance of the order's entity. addItems recurses
 * through folders, keeping the same instance, and through for-each groups, once for each known
 * target, and creates screen instances through the session's screen service. Each new item is
 * attached to its parent group and also appended to one flat list.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderFolder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderForEach;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItemContainer;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen order as it stands in a session: each screen is instantiated for the entity
 * instance it belongs to; a for-each repeats its items for every known target of its
 * relationship. The relevance data of the session is taken once, when the instance is built.
 */
public class ScreenOrderInstance extends ScreenOrderItemContainerInstance {

	private final ScreenOrder screenOrder;
	/**
	 * Shared by every screen instance built here, so all screens judge relevance against the same
	 * data.
	 */
	private final InterviewRelevanceData relData;
	/**
	 * Filled as items are created, so a group lands before its children: folder F holding screens
	 * A and B gives F, A, B.
	 */
	private final List<ScreenOrderItemInstance> allItems = new ArrayList<ScreenOrderItemInstance>();

	public ScreenOrderInstance(ScreenOrder screenOrder, InterviewSession session) {
		super(null, screenOrder.getTitle());
		this.screenOrder = screenOrder;
		// Must be set before the loop below, because addItems passes relData to each new screen
		// instance.
		this.relData = session.generateRelevanceData();
		// With two entity instances, the order's top-level items appear twice, once for each
		// instance, in the order the rule session returns them.
		for (EntityInstance inst : screenOrder.getEntity().getEntityInstances(session.getRuleSession())) {
			addItems(screenOrder, this, inst, session);
		}
	}

	/**
	 * Model items of any other type are skipped.
	 */
	private void addItems(ScreenOrderItemContainer model, ScreenOrderItemContainerInstance target, EntityInstance inst, InterviewSession session) {
		for (Object obj : model.getItems()) {
			if (obj instanceof ScreenOrderScreen) {
				ScreenOrderScreenInstance screen = new ScreenOrderScreenInstance(target,
						session.getScreenService().createScreenInstance(((ScreenOrderScreen) obj).getScreen(), new InterviewInstanceIdentifier(inst)),
						relData);
				target.addItem(screen);
				allItems.add(screen);
			} else if (obj instanceof ScreenOrderFolder) {
				ScreenOrderFolder folder = (ScreenOrderFolder) obj;
				// The caption is substituted for the current instance; the folder's own items
				// below keep that same instance.
				ScreenOrderItemContainerInstance folderInst = new ScreenOrderItemContainerInstance(target, folder.getSubstiutedCaption(inst));
				target.addItem(folderInst);
				allItems.add(folderInst);
				addItems(folder, folderInst, inst, session);
			} else if (obj instanceof ScreenOrderForEach) {
				ScreenOrderForEach forEach = (ScreenOrderForEach) obj;
				// The group is titled with the target entity's name and is added even when there
				// are no targets, leaving it empty.
				ScreenOrderItemContainerInstance forEachInst = new ScreenOrderItemContainerInstance(target, forEach.getRelationship().getTargetEntity().getName());
				target.addItem(forEachInst);
				allItems.add(forEachInst);
				List<EntityInstance> targets = forEach.getRelationship().getKnownTargets(inst);
				// Null known targets are treated like none.
				if (targets != null) {
					for (EntityInstance targetInst : targets) {
						// Every target's items go into the one group: with targets X and Y, it
						// holds X's items, then Y's.
						addItems(forEach, forEachInst, targetInst, session);
					}
				}
			}
		}
	}

	public ScreenOrder getScreenOrder() {
		return screenOrder;
	}

	/** Every item of the order, groups and screens, depth first in screen order. */
	public List<ScreenOrderItemInstance> getAllItems() {
		// A read-only view of the live list, not a copy.
		return Collections.unmodifiableList(allItems);
	}

	public InterviewRelevanceData getRelevanceData() {
		return relData;
	}
}
