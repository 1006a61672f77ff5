package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A service class that is mainly used to create and retrieve interview screens.
 */
public final class ScreenService {

	/**
	 * Separator used for generating screen Ids
	 */
	public static final String ID_SEPERATOR = "$"; //$NON-NLS-1$

	/**
	 * Qualifier name for question screen Ids
	 */
	public static final String QUESTION_SCREEN_QUALIFIER = "qs"; //$NON-NLS-1$

	/**
	 * The used interview session
	 */
	private final InterviewSession session;

	/**
	 * The current rulebase
	 */
	private final InterviewRulebase rulebase;

	/**
	 * Registry to access the screen declarations
	 */
	private final ScreenTemplateRegistry templateRegistry;

	/**
	 * Registry to access the screen orders
	 */
	private final ScreenOrderRegistry screenOrderRegistry;

	/**
	 * Creates an instance of the screen service
	 *
	 * @param session
	 *            the interview session to work with
	 * @throws InterviewSessionException - If the session has been destroyed
	 */
	public ScreenService(InterviewSession session) {
		// A destroyed session has no rule session or rulebase. The check must come before the
		// registries are read below, which would otherwise fail with a less useful error.
		if(session.getRuleSession() == null || session.getRuleSession().getRulebase() == null) {
			throw new InterviewSessionException("Session has been destroyed", new TransactionResult());
		}
		this.session = session;
		this.rulebase = session.getRulebase();
		this.templateRegistry = rulebase.getScreenRegistry(session.getLocale());
		this.screenOrderRegistry = this.rulebase.getScreenOrderRegistry(session.getLocale());
	}


	/**
	 * Depth-first search through nested containers that returns the first match in control order.
	 * Attributes are matched by attribute name and entity name, not by object identity. Returns
	 * null if no control is found.
	 */
	public static AttributeControlTemplate findControlForAttribute(ControlTemplateContainer container, Attribute attribute) {
		for (ControlTemplate obj : container.getControls()) { 
			if (obj instanceof AttributeControlTemplate) {
				AttributeControlTemplate aCtrl = (AttributeControlTemplate) obj;
				if(aCtrl.getAttribute().getName().equals(attribute.getName()) &&
                        aCtrl.getAttribute().getEntity().getName().equals(attribute.getEntity().getName())) {
					return aCtrl;
				}
			} else if (obj instanceof ControlTemplateContainer) {
				AttributeControlTemplate aCtrl = findControlForAttribute((ControlTemplateContainer) obj, attribute);
				if(aCtrl != null) {
					return aCtrl;
				}
			}
		}
		return null;
	}

	public static ControlTemplate findControlForRelationship(ControlTemplateContainer container, Relationship rel) {
		for (ControlTemplate ctrl : container.getControls()) {
			// The casts rely on ENTITY_COLLECT controls always being ContainerControlTemplate and
			// REFERENCE_RELATIONSHIP controls always being RelationshipControlTemplate.
			if (ctrl.getControlType() == ControlType.ENTITY_COLLECT &&
				((ContainerControlTemplate)ctrl).getRelationship().equals(rel)) {
				return ctrl;
			}

			if (ctrl.getControlType() == ControlType.REFERENCE_RELATIONSHIP &&
				((RelationshipControlTemplate)ctrl).getRelationship().equals(rel)) {
				return ctrl;
			}

			// A container is searched after its own type check, so a matching container wins over
			// matches nested inside it.
			if (ctrl instanceof ControlTemplateContainer) {
				ControlTemplate relCtrl = findControlForRelationship((ControlTemplateContainer) ctrl, rel);
				if (relCtrl != null) {
					return relCtrl;
				}
			}
		}

		return null;
	}

	public static InterviewInstanceIdentifier determineScreenContext(InterviewSession iSession, ControlTemplate ctrl, InterviewInstanceIdentifier context) {
		EntityInstance currentInst = context.findEntityInstance(iSession);

        // Walks outward from the control through its enclosing container controls, stopping at the
        // first enclosing object that is not a container control.
        for (ControlTemplateContainer container = ctrl.getContainer();
                container instanceof ContainerControlTemplate;
                container = ((ContainerControlTemplate)container).getContainer()) {

            ContainerControlTemplate containerCtrl = (ContainerControlTemplate) container;

			Relationship rel = containerCtrl.getRelationship();
			// Containers without a relationship leave the instance unchanged. Each relationship
			// moves from its target instance to its source instance, so the result is the instance
			// the screen itself is based on.
			if (rel != null) {
				// The relationship's target entity must be the entity of the current instance,
				// otherwise no source instance can be derived.
				if(!rel.getTargetEntity().getName().equals(currentInst.getEntity().getName())) {
                    throw new InterviewEngineException("Can not determine screen context due to a relationship mismatch. Expected target entity '" + currentInst.getEntity().getName()+ "'" +
							" + but was '" + rel.getTargetEntity().getName() + "'");
				}
				currentInst = rel.getSource(currentInst);
        }
        }

        return new InterviewInstanceIdentifier(currentInst);
	}
	
	/**
	 * Returns the screen identified by the given Id
	 *
	 * @param screenId
	 *            the Id to find the screen for
	 * @return the found screen
	 * @throws ScreenNotFoundException
	 *             - If the screen can not be found
	 */
	public InterviewScreen getScreen(String screenId) {
		if(screenId == null) {
			throw new ScreenNotFoundException("Invalid screen Id: " + screenId);
		}

		// The id must have the form built by createScreenInstance: qualifier, template id, entity
		// id and instance name, e.g. "qs$s1$person$p2" gives template "s1" in the context of
		// entity "person", instance "p2". The qualifier part is not checked.
		String[] idParams = StringUtils.split(screenId,ID_SEPERATOR);
		if(idParams.length != 4) {
			throw new ScreenNotFoundException("Invalid screen Id: " + screenId);				
		}

		ScreenTemplate s = this.templateRegistry.getScreenById(idParams[1]);
		if (s == null) {
            throw new ScreenNotFoundException("Rulebase does not contain screen: " + idParams[1]);
        }

        InterviewInstanceIdentifier context = new InterviewInstanceIdentifier(idParams[2], idParams[3]);
		return createScreenInstance(s, context);
	}

	
	public boolean screenExists(String screenId) {
		if(screenId == null) {
			return false;
		}

		String[] idParams = StringUtils.split(screenId,ID_SEPERATOR);
		if(idParams.length != 4) {
			return false;
		}

		ScreenTemplate s = this.templateRegistry.getScreenById(idParams[1]);
		if (s == null) {
            return false;
		}

		// Unlike getScreen, a missing entity instance yields false here instead of an exception.
		InterviewInstanceIdentifier context = new InterviewInstanceIdentifier(idParams[2], idParams[3]);
        if (context.findEntityInstance(this.session) == null) {
            return false;
		}

		return true;
	}

	/**
	 * Returns an array of interview screens that relate to the provided
	 * attribute
	 * @param attribute The attribute that should be related to
	 * @param context - the context for the screen
	 * @return An array of screens or null if no screens could be found relating
	 *         to the given attribute
	 */
	public InterviewScreen[] getAllScreens(Attribute attribute, InterviewInstanceIdentifier context) {
		if (attribute == null || context == null) {
            throw new IllegalArgumentException("Attribute or context can't be null.");
        }

		List<ScreenTemplate> abstractScreens = this.templateRegistry.getScreensForAttribute(attribute);

		// Returns null when the registry has no list for the attribute, and an empty array when
		// the list is empty.
		if (abstractScreens == null) {
			return null;
		}

        InterviewScreen[] screenInstances = new InterviewScreen[abstractScreens.size()];

		for(int i=0; i<abstractScreens.size(); i++) {
			ScreenTemplate absScr = abstractScreens.get(i);
			InterviewInstanceIdentifier screenContext;
            // A screen whose context entity is the entity of the given context uses it directly.
            // Otherwise the context is derived from the controls that enclose the attribute's
            // control.
            if (absScr.getContext().getName().equals(context.getEntityId())) {
				screenContext = context;
            } else {

            	AttributeControlTemplate aCtrl = findControlForAttribute(absScr, attribute);
				screenContext = determineScreenContext(this.session, aCtrl, context);

            }

			screenInstances[i] = createScreenInstance(absScr, screenContext);
		}

		return screenInstances;
	}

	/**
	 * Returns an array of interview screens that relate to the provided
	 * relationship
	 * @param relationship
	 *            the relationship to provide the screens for
	 * @return An array of the screens or null if the screens can not be
	 *         retrieved
	 */
	public InterviewScreen[] getAllScreens(Relationship relationship, InterviewInstanceIdentifier context) {
		List<ScreenTemplate> abstractScreens = this.templateRegistry.getScreensForRelationship(relationship);

		if (abstractScreens == null) {
			return null;
		}
		
        InterviewScreen[] screenInstances = new InterviewScreen[abstractScreens.size()];
		
        for(int i=0; i<abstractScreens.size(); i++) {
			ScreenTemplate screenTemplate = abstractScreens.get(i);
            InterviewInstanceIdentifier screenContext = context;

            // Same context derivation as for attributes, using the control that collects or
            // references the relationship.
            if (!screenTemplate.getContext().getName().equals(context.getEntityId())) {

                ControlTemplate ctrlTemplate = findControlForRelationship(screenTemplate, relationship);
                screenContext = determineScreenContext(this.session, ctrlTemplate, context);

            }

            screenInstances[i] = createScreenInstance(abstractScreens.get(i), screenContext);            
		}

		return screenInstances;
	}
	
	/**
	 * Returns an array of interview screens available in the current interview session
	 * @return An array of screens, empty if no screens could be found 
	 */
	public InterviewScreen[] listScreens() {
		ArrayList<InterviewScreen> screenInstances = new ArrayList<InterviewScreen>();
		Session engineSession = this.session.getRuleSession();
		Rulebase engineRulebase = engineSession.getRulebase();
		// Order of the result: by rulebase entity, then declared screens before automatic screens,
		// then by entity instance.
		for(Entity ent: engineRulebase.getEntities()) {
			findScreenInstances(ent, engineSession, screenInstances);
		}
		return createArray(screenInstances);
	}

	/**
	 * Returns an array of interview screens available in the current interview
	 * session for the given context
	 * 
	 * @param context
	 *            The context to retrieve interview screens for
	 * @return An array of screens, empty if no screens could be found
	 * @throws IllegalArgumentException
	 *             - If the given context is null.
	 */
	public InterviewScreen[] listScreens(InterviewInstanceIdentifier context) {
		if (context == null) {
            throw new IllegalArgumentException("Context can't be null.");
        }
		EntityInstance inst = context.getEntityInstance(this.session);
		ArrayList<InterviewScreen> screens = new ArrayList<InterviewScreen>();
		findScreenInstances(inst.getEntity(), this.session.getRuleSession(), screens);		
		return createArray(screens);
	}
	
	/**
	 * Creates an interview screen by wrapping it's declaration and a target
	 * context
	 *
	 * @param template
	 *            the screen declaration
	 * @param context
	 *            the context in which the screen should operate
	 * @return the created screen
	 * @throws ScreenNotFoundException - If the context does not exist
	 */
	public InterviewScreen createScreenInstance(ScreenTemplate template, InterviewInstanceIdentifier context) {
        // The id is built before the instance check so the format stays in step with the parsing
        // in getScreen and screenExists.
        String id = QUESTION_SCREEN_QUALIFIER + ID_SEPERATOR + template.getId() + ID_SEPERATOR + context.getEntityId() + ID_SEPERATOR + context.getInstanceName();
        // Throws rather than returning a screen bound to a missing instance.
        if (context.findEntityInstance(this.session) == null) {
			throw new ScreenNotFoundException("Entity instance does not exist: " + context.toString());
		}
		return new InterviewScreen(this.session, template, context, id);
	}
	
	private InterviewScreen[] createArray(ArrayList<InterviewScreen> screenInstances) {
		InterviewScreen[] interviewScreenArray = new InterviewScreen[screenInstances.size()];
		for(int index=0; index<interviewScreenArray.length; index++) {
			interviewScreenArray[index] = screenInstances.get(index);
		}
		return interviewScreenArray;
	}

	private void findScreenInstances(Entity entity, Session session, ArrayList<InterviewScreen> screenInstances) {
		List<EntityInstance> instances = entity.getEntityInstances(session);
		
		Iterator<ScreenTemplate> oScreenIter = this.templateRegistry.getDeclaredScreens().iterator();
		findScreenInstances(entity, instances, oScreenIter, session, screenInstances);

		oScreenIter = this.templateRegistry.getAutomaticScreens().iterator();
		findScreenInstances(entity, instances, oScreenIter, session, screenInstances);
	}

	private void findScreenInstances(Entity entity, Collection<EntityInstance> instances, Iterator<ScreenTemplate> oScreenIter, Session session, ArrayList<InterviewScreen> screenInstances) {
		while (oScreenIter.hasNext()) {
			Object oScreen = oScreenIter.next();
			ScreenTemplate screen = (ScreenTemplate)oScreen;
			// Templates are matched to the entity by equality. One screen is created for each
			// instance of the entity, so an entity with no instances contributes no screens.
			if (screen.getContext().equals(entity)) {
				for(EntityInstance instance : instances) {
					screenInstances.add(createScreenInstance(screen,  new InterviewInstanceIdentifier(entity.getName(), instance.getName())));
				}
			}
		}
	}

	/**
	 * @return the templateRegistry
	 */
	public ScreenTemplateRegistry getTemplateRegistry() {
		return templateRegistry;
	}

	/**
	 * @return the screenOrderRegistry
	 */
	public ScreenOrderRegistry getScreenOrderRegistry() {
		return screenOrderRegistry;
	}
}
