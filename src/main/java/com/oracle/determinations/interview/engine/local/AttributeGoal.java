package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DependenciesReport;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Question;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewProgress;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.exceptions.NoMoreQuestionsException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoopingException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderFolder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderForEach;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItem;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItemContainer;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.LocalAbstractGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.LocalScreen;
import com.oracle.determinations.interview.engine.screens.LocalSessionScreenService;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An interview goal representing an attribute goal.
 */
public final class AttributeGoal implements InterviewGoal
{
	/**
	 * TYPE and SEPARATOR build the goal id "Attribute~name~entityId~instanceName". The string
	 * constructor parses the same layout, so both must change together.
	 */
	public static final String TYPE = "Attribute";
	public static final String SEPARATOR = "~";

	private InterviewSession      iSession;
	private InterviewRulebase     rulebase;
	private String                locale;
	private Attribute             attr;
	private InterviewInstanceIdentifier context;

	/**
	 * The constructor.
	 *
	 * @param iSession the active interview session
	 * @param context the interview entity instance identifier
	 * @param attribute the attribute to retrieve as a goal
	 */
	public AttributeGoal(InterviewSession               iSession,
	                     InterviewInstanceIdentifier context,
	                     Attribute                      attribute)
	{
		this.iSession = iSession;
		this.context  = context;
		this.attr     = attribute;

		// Rulebase and locale are read once here. Later screen order and template lookups use
		// these values rather than asking the session again.
		rulebase = iSession.getRulebase();
		locale   = iSession.getLocale();
	}

	/**
	 * The constructor.
	 *
	 * @param iSession the active interview session
	 * @param goalState the goal state that represents an attribute goal
	 */
	AttributeGoal(InterviewSession iSession,
	              String           goalState)
	{
		this.iSession = iSession;
		rulebase = iSession.getRulebase();
		locale   = iSession.getLocale();

		// Rebuilds a goal from getGoalState output. The state must split into exactly four pieces:
		// type, attribute name, entity id and instance name. Any other count, or a first piece
		// other than TYPE, throws InvalidGoalStateException.
		String[] peices = StringUtils.split(goalState, SEPARATOR);
		if (peices.length != 4) {
			throw new InvalidGoalStateException("Goal state is not valid for a question goal:" + goalState);
		}

		if (!peices[0].equals(TYPE)) {
			throw new InvalidGoalStateException("Goal state does not represent a question goal");
		}

		// The context is built before the attribute lookup because the attribute name is resolved
		// within that context.
		context = new InterviewInstanceIdentifier(peices[2], peices[3]);
		attr    = RuleSessionUtils.getAttribute(iSession, context, peices[1]);
	}

	public String getId()
	{
		// The piece order here must match the indices the string constructor reads. For attribute
		// "a" on instance "i" of entity "e", this gives "Attribute~a~e~i".
		return TYPE + SEPARATOR + attr.getName() + SEPARATOR + context.getEntityId() + SEPARATOR + context.getInstanceName();
	}

	public String getGoalState()
	{
		// The state is the id itself, so passing it to the string constructor rebuilds a goal for
		// the same attribute and context.
		return getId();
	}

	public Object getValue()
	{
		// The entity instance is resolved from the context on every call, so the value follows the
		// current session.
		return attr.getValue(RuleSessionUtils.getEntityInstance(iSession, context));
	}

	public boolean isKnown()
	{
		return !attr.isUnknown(RuleSessionUtils.getEntityInstance(iSession, context));
	}

	public InterviewProgress getProgress(InterviewScreen screen)
	{
		// Progress items are added only when a screen is given and a default screen order exists.
		// The completion fraction is measured in every case.
		Progress progress = new Progress();
		if (screen != null) {
			// Find default screen order
			ScreenOrder screenOrder = rulebase.getScreenOrderById(locale, "DefaultScreenOrder");
			if (screenOrder != null) {
				// Create progress items from screen order items
				buildProgressItems(screen,
				                   screenOrder,
				                   progress);
			}
		}

		// Measure amount of questions complete
		measureProgress(progress);

		return progress;
	}

	/**
	 * The attribute this attribute goal represents.
	 *
	 * @return the attribute this attribute goal represents
	 */
	public Attribute getAttribute()
	{
		return attr;
	}

	/**
	 * @return the interview entity instance identifier that identifies the context of the attribute
	 */
	public InterviewInstanceIdentifier getContext()
	{
		return context;
	}

	/**
	 * Returns the next screen to be displayed for the active goal represented by this attribute goal.
	 *
	 * @return the next screen to be displayed for the active goal represented by this attribute goal
	 */
	InterviewScreen getNextScreen()
	{
		// The order of steps matters. A known goal ends at the summary screen. Otherwise the
		// screen order is searched first, and the rulebase's next question is only a fallback.
		// When no question is left, NoMoreQuestionsException is thrown. The chosen screen is then
		// checked for looping.
		InterviewScreen               nextScreen = null;
		EntityInstance entInstance = context.findEntityInstance(iSession);
		Session       ruleSession    = entInstance.getSession();


		// If attribute is already known, then return the default summary screen
		if (!attr.isUnknown(entInstance)) {
			return iSession.getScreenService().getDefaultSummaryScreen();
		}

		// Obtain the default screen order
		ScreenOrder screenOrder = rulebase.getScreenOrderById(locale, "DefaultScreenOrder");

		// Get the relevance report from the attribute
		RelevanceReport relData = attr.getRelevanceReport(entInstance);

		// The relevance report is augmented in place, so the relationships marked there also count
		// in the loop check further down.
		if (screenOrder != null) {
			// Augment relevance with entity collection markers
			augmentRelevanceForEntityCollection(relData, ruleSession);

			// Find start point within the screen order for the entity
			ScreenOrderItemContainer start = findStartPoint(screenOrder, entInstance.getEntity());

			// Find first screen with a relevant unknown
			if (start != null) {
				// When there is no start point, as for a non-global entity with no for-each over
				// it, nextScreen stays null and the question fallback is used.
				nextScreen = findNextScreen(iSession, relData, entInstance, start);
			}
		}
		if (nextScreen == null) {
			// Check if there is another question to ask
			Question question = attr.getNextQuestion(entInstance);
			if (question == null) {
				throw new NoMoreQuestionsException(this);
			}

			// Get next screen from question
			nextScreen = getScreenFromNextQuestion(question);
		}

		// A non-automatic question screen without a relevant screen attribute and without
		// any relevant unknown input would be shown again and again (looping)
		boolean isRelevantScreenAttr = false;
		// A relevant screen attribute is enough to rule out looping. Otherwise only non-automatic
		// question screens are checked, and a loop throws ScreenLoopingException.
		if (nextScreen.getScreenAttribute() != null) {
			if (relData.isAttributeRelevant(nextScreen.getContext().getEntityInstance(iSession), nextScreen.getScreenAttribute())) {
				isRelevantScreenAttr = true;
			}
		}
		if (!isRelevantScreenAttr) {
			if (!nextScreen.isAutomatic()) {
				if (nextScreen.getScreenType() == InterviewScreenType.QUESTION) {
					if (isScreenLoop(nextScreen.getControls(), relData)) {
						throw new ScreenLoopingException(nextScreen);
					}
				}
			}
		}

		return nextScreen;
	}

	/**
	 * Returns true only when nothing on the screen can take a relevant answer. That means no
	 * relevant relationship control, no visible group, and no visible input whose attribute is
	 * relevant and unknown. A hidden group prevents a loop only if its own controls pass this same
	 * test. An empty list is never a loop. For example, a screen holding only a hidden group of
	 * known inputs is a loop.
	 */
	private boolean isScreenLoop(List controlList, RelevanceReport relevanceReport)
	{
		if (controlList.size() == 0) {
			return false;
		}
		Iterator objIter = controlList.iterator();
		while (objIter.hasNext()) {
			Object obj = objIter.next();
			// The three instanceof tests are not exclusive. A control matching more than one is
			// checked by each.
			if (obj instanceof RelationshipInterviewControl) {
				RelationshipInterviewControl relationshipControl = (RelationshipInterviewControl) obj;
				Relationship                 relationship        = relationshipControl.getRelationship();
				EntityInstance               entInst             = relationshipControl.getParent().getContext().getEntityInstance(iSession);
				if (relevanceReport.isRelationshipRelevant(entInst, relationship)) {
					return false;
				}
			}
			if (obj instanceof LocalAbstractGroupInterviewControl) {
				LocalAbstractGroupInterviewControl groupControl = (LocalAbstractGroupInterviewControl) obj;
				// go recursive if not visible
				if (!groupControl.isVisible()) {
					// if not all  controls are visible possibility for looping
					if (!isScreenLoop(groupControl.getControls(), relevanceReport)) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			if (obj instanceof InputInterviewControl) {
				InputInterviewControl inputControl = (InputInterviewControl) obj;
				// This local attr is the control's attribute, not the goal attribute.
				Attribute             attr         = inputControl.getAttribute();
				EntityInstance        entInst      = inputControl.getParent().getContext().getEntityInstance(iSession);
				if (relevanceReport.isAttributeRelevant(entInst, attr)) {
					if (attr.isUnknown(entInst) && inputControl.isVisible()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private ScreenOrderItemContainer findStartPoint(ScreenOrderItemContainer container, Entity goalEntity)
	{
		// Only the top-level screen order can be the start for a global entity. Nested containers
		// are searched for a for-each instead.
		if (container instanceof ScreenOrder) {
			// If goal entity is in the global context, then any screen order will do
			if (goalEntity.isGlobal()) {
				return container;
			}
		}

		Iterator objIter = container.getItems().iterator();
		while (objIter.hasNext()) {
			Object obj = objIter.next();
			// Search for for each instruction
			if (obj instanceof ScreenOrderForEach) {
				ScreenOrderForEach forEach = (ScreenOrderForEach) obj;
				// Test if for each instruction points at goal entity
				if (forEach.getRelationship().getTargetEntity() == goalEntity) {
					return forEach;
				}
			}

			// Search for nested folders
			if (obj instanceof ScreenOrderItemContainer) {
				ScreenOrderItemContainer start = findStartPoint((ScreenOrderItemContainer) obj, goalEntity);
				if (start != null) {
					return start;
				}
			}
		}

		return null;
	}

	/**
	 * Marks containing relationships as relevant so that screens collecting the entities a base
	 * relationship needs are found relevant. The report passed in is changed.
	 */
	private void augmentRelevanceForEntityCollection(RelevanceReport report, Session session)
	{
		/*
		   Algorithm for marking collected entities should mark a minimal set of
		   entities that result in the right swath of the rulebase being
		   relevant.  We only need to mark those entities which are entities
		   below a base relationship, and which are below an entity referenced
		   by a relationship that is directly referenced by an attribute or
		   entity.
		*/

		Rulebase rb = session.getRulebase();

		Set markedForCollection = new HashSet();

		// For all relationships
		Iterator relIter = rb.getRelationships().iterator();
		while (relIter.hasNext()) {
			Relationship rel = (Relationship) relIter.next();

			// If relationship is an explicit base level relationship
			boolean isBaseLevel = !rel.isContainmentRelationship() && !rel.isInferred();
			if (isBaseLevel) {
				isBaseLevel = rel.isPrimaryDirection();
			}

			if (isBaseLevel &&
			    !markedForCollection.contains(rel.getTargetEntity())) {
				// If target entity is not marked for collection already, and entity instance has this base relationship require
				// that the the entity be collected, assuming that it does not already exist.

				boolean required = false;
				Iterator entInstIter = rel.getSourceEntity().getEntityInstances(session).iterator();
				while (entInstIter.hasNext()) {
					EntityInstance entInst = (EntityInstance) entInstIter.next();

					if (report.isRelationshipRelevant(entInst, rel)) {
						if (!rel.isKnown(entInst)) {
							// Relevent relationship is not known
							required = true;
							break;
						}
					}
				}
				// When no existing source instance needs the relationship, relevance on the
				// session's hypothetical source instance can still make it required. This also
				// covers a source entity that has no instances yet.
				if (!required) {
					// Test hypothetical instance
					EntityInstance hypotheticalInst = session.getHypotheticalEntityInstance(rel.getSourceEntity());
					required = report.isRelationshipRelevant(hypotheticalInst, rel);
				}

				if (required) {
					// Target entity is required to exist in order for all references to be resolved.
					// Climb the target entity to find all containing entities that might also exist in
					// the collection with the target entity.

					Entity collectEntity = rel.getTargetEntity();
					// Climbs from the target toward the global entity. Each ancestor is marked,
					// and its containing relationship is set relevant on every instance of that
					// relationship's source. The climb stops at an entity that is already marked,
					// because its ancestors were marked on the earlier climb. For example, with
					// target C under B under global G, C and then B are marked, and the
					// relationships containing C and B are set relevant on all B and all G
					// instances.
					while (!collectEntity.isGlobal() && !markedForCollection.contains(collectEntity)) {
						// Mark entity for collection
						markedForCollection.add(collectEntity);

						Relationship containingRel = collectEntity.getContainingRelationship();

						// Mark all parent entity instances to point at the collected entity
						Iterator parentsIter = containingRel.getSourceEntity().getEntityInstances(session).iterator();
						while (parentsIter.hasNext()) {
							EntityInstance parentInst = (EntityInstance) parentsIter.next();
							report.getOrCreateEntity(parentInst.getEntity())
							      .getOrCreateInstance(parentInst)
							      .setRelationshipRelevant(containingRel);
						}

						collectEntity = collectEntity.getParentEntity();
					}
				}
			}
		}
	}

	/**
	 * For a reference relationship whose target entity is not yet collected, the question is
	 * redirected to the nearest containing relationship that is still unknown, so target instances
	 * can exist before the reference is asked.
	 */
	private InterviewScreen getScreenFromNextQuestion(Question question)
	{
		ScreenTemplateRegistry screenReg      = rulebase.getScreenRegistry(locale);
		Relationship           rel            = question.getRelationship();
		ScreenTemplate                rbScreen = null;
		EntityInstance         questionInstance       = null;

		// Find entity with unknown parent entity
		if (rel != null && !rel.isContainmentRelationship()) {
			Session session = question.getEntityInstance().getSession();

			// Climb the containing entities to find a parent instance whose containing relationship is unknown
			Entity targetEnt = rel.getTargetEntity();
			if (!session.isEntityCollected(targetEnt)) {
				// Walks up one level at a time until a screen is found or the global entity is
				// reached. At each level, the first parent instance with an unknown containing
				// relationship is used.
				while (!targetEnt.isGlobal() && (rbScreen == null)) {
					Entity       parentEnt  = targetEnt.getParentEntity();
					Relationship parentRel = targetEnt.getContainingRelationship();

					Iterator parentInstanceIter = parentEnt.getEntityInstances(session).iterator();
					while (parentInstanceIter.hasNext()) {
						EntityInstance entInst = (EntityInstance) parentInstanceIter.next();

						if (!parentRel.isKnown(entInst)) {
							// Create screen that references the parent
							questionInstance = entInst;
							// get(0) takes the first registered screen. The registry must hold at
							// least one screen for the relationship, or the call throws.
							rbScreen   = (ScreenTemplate) screenReg.getScreensForRelationship(parentRel).get(0);
							break;
						}
					}
					targetEnt = parentEnt;
				}
			}
		}

		// If rulebase screen has not been found already, then ask the same question again
		if (rbScreen == null) {
			if (question.getRelationship() != null) {
				rbScreen = (ScreenTemplate) screenReg.getScreensForRelationship(rel).get(0);
			} else {
				rbScreen = (ScreenTemplate) screenReg.getScreensForAttribute(question.getAttribute()).get(0);
			}
			// The fallback asks the original question on its own instance, using the relationship
			// screen when there is a relationship and the attribute screen otherwise.
			questionInstance = question.getEntityInstance();
		}

		InterviewScreen nextScreen = ((LocalSessionScreenService) iSession.getScreenService()).createScreenInstance(rbScreen, new InterviewInstanceIdentifier(questionInstance));

		return nextScreen;
	}

	/**
	 * Searches depth-first in screen order. Returns the first screen whose screen attribute is
	 * unknown and relevant, or which has any relevant unknown control, for the visited instance.
	 * Returns null if there is none. The iSession and context parameters shadow the fields;
	 * context is the instance being visited, not the goal context.
	 */
	private LocalScreen findNextScreen(InterviewSession iSession, RelevanceReport relData,
	                                    EntityInstance  context, ScreenOrderItemContainer items)
	{
		// Search children of current context
		Iterator itemIter = items.getItems().iterator();
		while (itemIter.hasNext()) {
			ScreenOrderItem item = (ScreenOrderItem) itemIter.next();

			if (item instanceof ScreenOrderScreen) {
				// Test if context and screen is relevant and unknown
				ScreenOrderScreen nextScreen = (ScreenOrderScreen) item;
				ScreenTemplate s     = nextScreen.getScreen();

				boolean          screenAttrRequired = (s.getScreenAttribute() != null) &&
						s.getScreenAttribute().isUnknown(context) &&
						relData.isAttributeRelevant(context, s.getScreenAttribute());

				if (screenAttrRequired || anyRelevantUnknown(relData, context, s)) {
					// A screen needs to be displayed
					return ((LocalSessionScreenService) iSession.getScreenService()).createScreenInstance(nextScreen.getScreen(), new InterviewInstanceIdentifier(context));
				}
			} else if (item instanceof ScreenOrderForEach) {
				ScreenOrderForEach forEach         = (ScreenOrderForEach) item;
				// A for-each is searched once per target instance, in the order returned, with
				// that instance as context. A null target list is skipped.
				List                childContexts = forEach.getRelationship().getAllTargets(context);
				if (childContexts != null) {
					Iterator childContextIter = childContexts.iterator();
					while (childContextIter.hasNext()) {
						EntityInstance childContext = (EntityInstance) childContextIter.next();
						LocalScreen            childScreen  = findNextScreen(iSession, relData, childContext, forEach);
						if (childScreen != null) {
							// Return first child screen found
							return childScreen;
						}
					}
				}
			} else if (item instanceof ScreenOrderFolder) {
				// Search nested folders
				LocalScreen nextScreen = findNextScreen(iSession, relData, context, (ScreenOrderFolder) item);
				if (nextScreen != null) {
					return nextScreen;
				}
			} else {
				// Screen order items must be screens, for-eaches or folders. Anything else throws.
				throw new IllegalArgumentException("Unsupported item in screen order");
			}
		}

		return null;
	}

	/**
	 * True when some control is relevant and unknown for the given instance. An entity control
	 * whose relationship is known is searched again for each target instance, with that instance
	 * as context.
	 */
	private boolean anyRelevantUnknown(RelevanceReport relData, EntityInstance context, ControlTemplateContainer container)
	{
		Iterator controlIter = container.getControls().iterator();
		while (controlIter.hasNext()) {
			ControlTemplate control = (ControlTemplate) controlIter.next();
			if (control instanceof AttributeControlTemplate) {
				Attribute attr = ((AttributeControlTemplate) control).getAttribute();
				if (attr.isUnknown(context)) {
					// Return if attribute is relevant and unknown
					if (relData.isAttributeRelevant(context, attr)) {
						return true;
					}
				}
			} else if (control.getControlType() == ControlType.REFERENCE_RELATIONSHIP) {
				Relationship rel = ((RelationshipControlTemplate) control).getRelationship();
				if (!rel.isKnown(context)) {
					// Return if relationship is relevant and unknown
					if (relData.isRelationshipRelevant(context, rel)) {
						return true;
					}
				}
			} else if (control.getControlType() == ControlType.ENTITY) {
				ContainerControlTemplate entControl = (ContainerControlTemplate) control;
				Relationship                  rel        = entControl.getRelationship();
				if (!rel.isKnown(context)) {
					// Return if relationship is relevant and unknown
					if (relData.isRelationshipRelevant(context, rel)) {
						return true;
					}
				} else {
					// Monitor targets of relationship for relevancy
					List targets = rel.getAllTargets(context);
					Iterator targetIter = targets.iterator();
					while (targetIter.hasNext()) {
						EntityInstance childContext = (EntityInstance) targetIter.next();
						if (anyRelevantUnknown(relData, childContext, entControl)) {
							// Screen should be displayed
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void buildProgressItems(InterviewScreen            screen,
	                                ScreenOrderItemContainer   items,
	                                Progress progress)
	{
		Iterator itemIter = items.getItems().iterator();

		while (itemIter.hasNext()) {
			ScreenOrderItem item = (ScreenOrderItem) itemIter.next();
			// Adds one item per screen and one per folder. A folder's inner screens get no items
			// of their own, but they make the folder active. Other containers are flattened into
			// their items. When the current screen is not a LocalScreen, no item is ever active.
			if (item instanceof ScreenOrderScreen) {
				ScreenOrderScreen screenItem = (ScreenOrderScreen) item;
				ProgressItem              progressItem = new ProgressItem(screenItem.getScreen().getTitle());
				progressItem.setActive(screen instanceof LocalScreen ?
				                         isScreenPresent((LocalScreen) screen, item) : false);
				progress.addItem(progressItem);
			} else if (item instanceof ScreenOrderFolder) {
				ScreenOrderFolder folder = (ScreenOrderFolder) item;
				ProgressItem             progressItem = new ProgressItem(folder.getStaticCaption());
				progressItem.setActive(screen instanceof LocalScreen ?
				                         isScreenPresent((LocalScreen) screen, item) : false);
				progress.addItem(progressItem);
			} else if (item instanceof ScreenOrderItemContainer) {
				buildProgressItems(screen,
				                   (ScreenOrderItemContainer) item,
				                   progress);
			}
		}
	}

	private boolean isScreenPresent(LocalScreen screen, ScreenOrderItem item)
	{
		if (item instanceof ScreenOrderScreen) {
			// Screens match by template id. A container matches if any nested item matches.
			return screen.getTemplateId().equals(((ScreenOrderScreen) item).getScreen().getId());
		} else if (item instanceof ScreenOrderItemContainer) {
			Iterator itemIter = ((ScreenOrderItemContainer) item).getItems().iterator();
			while (itemIter.hasNext()) {
				if (isScreenPresent(screen, (ScreenOrderItem) itemIter.next())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each base dependency weighs 1. An entity with no instances scores 1 if it has been
	 * collected, otherwise 0. When instances exist, the score is the share of instances where the
	 * dependency is known or not relevant. For example, four dependencies scoring 1, 2 of 4
	 * instances (0.5), 0 and 1 give 2.5 / 4 = 0.625.
	 */
	private void measureProgress(Progress progress)
	{
		// Obtain entity instance the goal is in context of
		EntityInstance goalEntityInstance = context.findEntityInstance(iSession);

		// Obtain the relevance report from the goal attribute
		RelevanceReport relevance = attr.getRelevanceReport(goalEntityInstance);

		// Obtain dependencies from attribute
		DependenciesReport dependencies = attr.getDependenciesReport();

		// Count the amount of dependencies that are complete vs. full list of dependencies
		double maxProgress    = 0;
		// Doubles keep the fractional shares. With no base dependencies, the final division is 0.0
		// / 0.0, which yields NaN rather than throwing.
		double actualProgress = 0;
		Iterator depIter = dependencies.getBaseDependencies().iterator();
		while (depIter.hasNext()) {
			// For each attribute or relationship part of dependencies
			Object nextDep = depIter.next();

			// Increase max progress count
			maxProgress++;

			// These locals shadow the goal attribute, but relevance below still comes from the
			// goal's report. Every base dependency must be an Attribute or a Relationship, or the
			// cast fails.
			Attribute     attr = null;
			Relationship rel  = null;
			if (nextDep instanceof Attribute) {
				attr = (Attribute) nextDep;
			} else {
				rel = (Relationship) nextDep;
			}

			// Obtain entity for attribute or entity holding relationship
			Entity entity = attr != null ? attr.getEntity() : rel.getSourceEntity();

			// Extract collection to see if entity is in a collection or not
			Collection entInstances = entity.getEntityInstances(iSession.getRuleSession());
			if (entInstances.size() == 0) {
				// No instances found, count as complete if the entity has been collected
				if (iSession.getRuleSession().isEntityCollected(entity)) {
					actualProgress += 1.0;
				}
			} else {
				// At least one instance found
				int completionCount = 0;
				Iterator entInstIter    = entInstances.iterator();
				while (entInstIter.hasNext()) {
					// Iterate over each entity instance count the number of entities completed
					EntityInstance entInst = (EntityInstance) entInstIter.next();
					if ((attr != null && (!attr.isUnknown(entInst) || !relevance.isAttributeRelevant(entInst, attr))) ||
					    (rel != null && (rel.isKnown(entInst) || !relevance.isRelationshipRelevant(entInst, rel)))) {
						completionCount++;
					}
				}

				// Add fraction of instances completed for entity
				actualProgress += ((double) completionCount / entInstances.size());
			}
		}

		// Set completed progress percentage
		progress.setFractionComplete(actualProgress / maxProgress);
	}

	public String toString()
	{
		return "AttributeGoal{" +
				"attr=" + attr +
				", context=" + context +
				'}';
	}

	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		AttributeGoal that = (AttributeGoal) o;

		// Attributes are compared by name and the context by equals. hashCode uses the same two
		// parts, so equal goals hash alike.
		if ((attr != null ? !attr.getName().equals(that.attr.getName()) : that.attr != null)) {
			return false;
		}
		if (context != null ? !context.equals(that.context) : that.context != null) {
			return false;
		}

		return true;
	}

	public int hashCode()
	{
		int result;
		result = (attr != null ? attr.getName().hashCode() : 0);
		result = 31 * result + (context != null ? context.hashCode() : 0);
		return result;
	}

	public InterviewInstanceIdentifier getEntityInstanceIdentifier()
	{
		return context;
	}

	public String getText()
	{
		// Uses the question form of the attribute text, with substitutions taken from the context
		// instance.
		return getAttribute().getSubstitutedText(context.findEntityInstance(iSession), SentenceForm.QUESTION);
	}
}
