/*
 * Builds interview screen objects for one interview session, either from a string screen id or
 * from attributes, relationships, goals and entities. Generated ids are fields joined by "$" whose
 * first field selects the kind: "report" for decision reports, "dr" for data review screens, and
 * any other value is parsed as a question screen. The reserved ids "summary" and
 * "DefaultScreenOrder" bypass parsing. getScreen reads ids by field position, so the order in
 * which the builder methods write fields must match the indices it reads. The template and
 * screen-order registries are fetched once for the session locale at construction and shared by
 * every lookup, while the static helpers locate a control inside a template and walk its enclosing
 * containers to map a context instance to the instance the screen belongs to.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.InvalidDecisionReportScreenContext;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates and manages {@link InterviewScreen}s for a {@link InterviewSession} based on interview data and screen templates.
 * 
 */
final public class LocalSessionScreenService
  implements ScreenService
{
  /**
   * Joins the fields of every generated screen id and is the delimiter getScreen splits on.
   */
  public static final String ID_SEPERATOR = "$";
  /**
   * First field of decision report ids, which have exactly eight fields: qualifier, attr or rel,
   * name, entity id, instance name, flag name, ignoreSilent, ignoreInvisible.
   */
  public static final String DECISION_REPORT_SCREEN_QUALIFIER = "report";
  /**
   * First field of question screen ids, laid out as qs$templateId$entityId$instanceName; getScreen
   * does not check this value, it only counts fields.
   */
  public static final String QUESTION_SCREEN_QUALIFIER = "qs";

  /**
   * First field of data review ids, laid out as dr$screenOrderId$entityId$instanceName.
   */
  public static final String DATA_REVIEW_SCREEN_QUALIFIER = "dr";

  /**
   * Second field of report ids; getScreen resolves an attribute only for this value and treats any
   * other value as a relationship name.
   */
  public static final String ATTRIBUTE_QUALIFIER = "attr";
  public static final String RELATIONSHIP_QUALIFIER = "rel";


  /** The enclosing session */
  private final InterviewSession session;

  /** The rulebase associated with the session */
  private final InterviewRulebase rulebase;

  /**
   * Template registry for the session locale, used for question screens, for the per-attribute and
   * per-relationship searches and for listing.
   */
  private final ScreenTemplateRegistry templateRegistry;
  
  /**
   * Screen-order registry for the session locale, used for the default data review screen and for
   * listing; the "dr" branch of getScreen instead asks the rulebase directly.
   */
  private final ScreenOrderRegistry screenOrderRegistry;


  /**
   * Creates a new Screen Manager instance.
   * 
   * @param session the interview session to which this manager will be associated. Must not be <code>null</code> and must be a valid session.
   * @throws InterviewSessionException if <code>session</code> does not represent a valid interview session
   *           which has been correctly initialized. This can occur if the session has already been {@link InterviewSession#destroy()}ed.
   */
  public LocalSessionScreenService( InterviewSession session )
  {
    // Check an invalid session hasn't been passed in
    if ( ( session.getRuleSession() == null )
      || ( session.getRuleSession().getRulebase() == null ) )
    {
      // Fails before any field is set, so no service is built for a session whose rule session or
      // engine rulebase is gone.
      throw new InterviewSessionException( "Session has been destroyed" );
    }

    this.session = session;
    rulebase = session.getRulebase();
    // The service keeps the registries for the locale the session has at this point, because these
    // fields are final.
    templateRegistry = rulebase.getScreenRegistry(session.getLocale());
    screenOrderRegistry = rulebase.getScreenOrderRegistry(session.getLocale());
  }


  /**
   * Turns an id back into a new screen object, so each call builds a fresh instance. Throws
   * ScreenNotFoundException when the field count is wrong or the template or screen order is
   * unknown. A null id fails on the first equals call with a NullPointerException.
   */
  public InterviewScreen getScreen( String screenId )
  {
    if ( screenId.equals( "summary" ) )
    {
      return getDefaultSummaryScreen();
    }
    else if ( screenId.equals( "DefaultScreenOrder" ) )
    {
      return getDefaultDataReviewScreen();
    }
    else
    {
      // what kind of screen are we dealing with?
      String[] idParams = StringUtils.split( screenId, ID_SEPERATOR );

      // idParams[0] alone decides the branch; the field count is checked inside each branch.
      if ( DECISION_REPORT_SCREEN_QUALIFIER.equals( idParams[0] ) )
      {
        // Exactly eight fields, matching the order written by both report builders.
        if (idParams.length != 8)
        {
          throw new ScreenNotFoundException("Invalid screen Id: " + screenId );
        }
        InterviewInstanceIdentifier context = new InterviewInstanceIdentifier( idParams[3],
                                                                                           idParams[4]);
        // A flag field equal to ALL's name yields ALL; any other text, including an unexpected
        // one, yields RELEVANT.
        DecisionReportFlag flags = idParams[5].equals(DecisionReportFlag.ALL.getName()) ?
            DecisionReportFlag.ALL : DecisionReportFlag.RELEVANT;
        // Only the exact text "true" enables an option. The builders write "true" or "false", so
        // ids they produce round-trip.
        boolean ignoreSilent = idParams [6].equals("true");
        boolean ignoreInvisible = idParams [7].equals("true");
        if (idParams[1].equals(ATTRIBUTE_QUALIFIER))
        {
          // The attribute is resolved through the session using the context built from fields 3
          // and 4.
          Attribute attr = RuleSessionUtils.getAttribute( session,
                               context,
                               idParams[2] );
          return getDecisionReportScreen(attr, context, flags, ignoreSilent, ignoreInvisible);
        }
        else
        {
          // The relationship is looked up on the engine rulebase by its name and the context's
          // entity id; no session instance data is consulted for this lookup.
          Relationship rel = session.getRulebase().getRulebase().getRelationship(idParams[2], context.getEntityId());
          return getDecisionReportScreen(rel, context, flags, ignoreSilent, ignoreInvisible);
        }
      }
      
      // Data review screen
      else if (DATA_REVIEW_SCREEN_QUALIFIER.equals(idParams[0]))
      {
        // Four fields: qualifier, screen order id, entity id, instance name.
        if (idParams.length != 4)
        {
          throw new ScreenNotFoundException("Invalid screen Id: " + screenId );
        }

        // Resolved through the rulebase for the session locale rather than through the cached
        // screenOrderRegistry.
        ScreenOrder i = rulebase.getScreenOrderById( session.getLocale(), idParams[1] );
        if (i == null)
        {
          throw new ScreenNotFoundException("Rulebase does not contain data review screen: " + idParams[1] );
        }

        // The id passed in is reused unchanged as the new screen's id.
        return new LocalDataReviewScreen(session,
                                         new InterviewInstanceIdentifier(idParams[2], idParams[3]),
                                         i,
                                         screenId);
      }
      else // Must be a question screen
      {
        // Example: "qs$s1$person$person1" splits into four fields: template s1, entity person,
        // instance person1.
        if ( idParams.length != 4 )
        {
          throw new ScreenNotFoundException("Invalid screen Id: " + screenId );
        }

        // The second field is the template id; an unknown id throws rather than returning null.
        ScreenTemplate s = templateRegistry.getScreenById(idParams[1]);

        if ( s == null )
        {
          throw new ScreenNotFoundException("Rulebase does not contain screen: " + idParams[1] );
        }

        InterviewInstanceIdentifier context = new InterviewInstanceIdentifier( idParams[2], idParams[3]);
        // createScreenInstance rebuilds the id with "qs" as the first field, so the returned
        // screen's id starts with qs even when the parsed first field held some other value.
        return createScreenInstance( s, context);
      }
    }
  }


  /**
   * All screens going over this attribute in the context described by the passed object.
   * @param attribute the attribute collected by the screens
   * @param context the context the screens are requested for
   * @return the screen instances
   */
  public InterviewScreen[] getAllScreens(Attribute attribute, InterviewInstanceIdentifier context)
  {
    // Builds one screen per template that collects the attribute, in the order the registry
    // returns them; an empty list yields an empty array.
    List abstractScreens = templateRegistry.getScreensForAttribute( attribute );
    InterviewScreen[] screenInstances = new InterviewScreen[abstractScreens.size()];
    for (int i=0;i<abstractScreens.size();i++)
    {
      ScreenTemplate absScr = (ScreenTemplate)abstractScreens.get( i );
      InterviewInstanceIdentifier screenContext;
      // When the template is defined on the same entity as the given context, that context is used
      // directly; otherwise the context must be mapped through the control's enclosing
      // relationships.
      if (absScr.getContext().getName().equals(context.getEntityId()))
      {
        screenContext = context;
      }
      else
      {
        // The control is matched by attribute name and entity name, and nested containers are
        // searched depth-first.
        AttributeControlTemplate aCtrl = findControlForAttribute(absScr, attribute);
        // Example: a screen on a parent entity shows the attribute inside a container over a
        // relationship whose target is the child entity. Walking up from the child instance
        // follows that relationship back to its parent source, which becomes the screen's context.
        screenContext = determineScreenContext(session, aCtrl, context);
      }
      screenInstances[i] = createScreenInstance(absScr, screenContext);
    }
    return screenInstances;
  }


  /**
   * Relationship counterpart of the attribute version, using the same context rule.
   */
  public InterviewScreen[] getAllScreens(Relationship relationship, InterviewInstanceIdentifier context)
  {
    List abstractScreens = templateRegistry.getScreensForRelationship( relationship );
    InterviewScreen[] screenInstances = new InterviewScreen[abstractScreens.size()];
    for (int i=0;i<abstractScreens.size();i++)
    {
      ScreenTemplate screenTemplate = (ScreenTemplate)abstractScreens.get( i );
      InterviewInstanceIdentifier screenContext;
      if (screenTemplate.getContext().getName().equals(context.getEntityId()))
      {
        screenContext = context;
      }
      else
      {
        ControlTemplate ctrlTemplate = findControlForRelationship(screenTemplate, relationship);
        screenContext = determineScreenContext(session, ctrlTemplate, context);
      }
      screenInstances[i] = createScreenInstance((ScreenTemplate)abstractScreens.get( i ), screenContext);
    }

    return screenInstances;
  }


  /**
   * {@inheritDoc}.
   * 
   * @param goal the goal for the decision report screen. If this {@link InterviewGoal} cannot be mapped to an existing
   *        {@link InterviewScreen}, <code>null</code> is returned.
   */
  public InterviewScreen getDecisionReportScreen(InterviewGoal goal, DecisionReportFlag flags)
  {
    // The ignoreSilent and ignoreInvisible options both default to false here.
    return getDecisionReportScreen(goal, flags, false, false);
  }

  /**
   *
   * @param goal
   * @param flags
   * @param ignoreSilent
   * @param ignoreInvisible
   * @return ScreenInstance screen object
   */
  public InterviewScreen getDecisionReportScreen(InterviewGoal goal, DecisionReportFlag flags, boolean ignoreSilent, boolean ignoreInvisible)
  {
    // Only AttributeGoal can be mapped; any other goal type, including null, returns null rather
    // than throwing.
    if ( goal instanceof AttributeGoal )
    {
      AttributeGoal attrGoal = (AttributeGoal)goal;

      return getDecisionReportScreen( attrGoal.getAttribute(), attrGoal.getContext(), flags, ignoreSilent, ignoreInvisible );
    }

    return null;
  }


  public InterviewScreen getDecisionReportScreen( Attribute attr, InterviewInstanceIdentifier context, DecisionReportFlag flag)
  {
    return getDecisionReportScreen(attr, context, flag, false, false);
  }

  /**
   * Builds a report screen whose id getScreen can parse back to an equivalent screen.
   */
  public InterviewScreen getDecisionReportScreen( Attribute attr, InterviewInstanceIdentifier context, DecisionReportFlag flags, boolean ignoreSilent, boolean ignoreInvisible)
  {
    // Check that context represents a valid object
    if (context.findEntityInstance( session ) == null)
    {
      // The context must name an instance that exists in this session before any id is built.
      throw new InvalidDecisionReportScreenContext( context );
    }

    // Field order must match getScreen: index 2 is the name, 3 the entity id, 4 the instance name,
    // 5 the flag name, 6 and 7 the booleans.
    String screenId = DECISION_REPORT_SCREEN_QUALIFIER + ID_SEPERATOR + ATTRIBUTE_QUALIFIER + ID_SEPERATOR +
      attr.getName() + ID_SEPERATOR + context.getEntityId() + ID_SEPERATOR + context.getInstanceName()+  ID_SEPERATOR +
      flags.getName() + ID_SEPERATOR + (ignoreSilent ? "true" : "false" )+ ID_SEPERATOR + (ignoreInvisible ? "true" : "false" );

    // Attribute reports receive YearMonthDay.EARLIEST and YearMonthDay.LATEST as their last two
    // arguments; the relationship constructor takes no such pair.
    return new LocalDecisionReportScreen(session, screenId, attr, context, flags, ignoreSilent, ignoreInvisible,
                                         YearMonthDay.EARLIEST, YearMonthDay.LATEST);
  }


  public InterviewScreen getDecisionReportScreen(Relationship rel, InterviewInstanceIdentifier context, DecisionReportFlag flags )
  {
    // By default silent and invisible controls are not ignored.
    return getDecisionReportScreen(rel, context, flags, false, false);
  }
    
    
    /**
     * Relationship counterpart of the attribute report, with the same context check.
     */
    public InterviewScreen getDecisionReportScreen(Relationship rel,
                                                   InterviewInstanceIdentifier context, 
                                                   DecisionReportFlag flags,
                                                   boolean ignoreSilent,
                                                   boolean ignoreInvisible)
    {
        // Check that context represents a valid object

        if (context.findEntityInstance( session ) == null)
        {
            throw new InvalidDecisionReportScreenContext( context );
        }
        
        // Same eight-field layout as the attribute id, with "rel" in the second field so that
        // getScreen takes the relationship path.
        StringBuffer screenIdBuffer = new StringBuffer();
        screenIdBuffer.append( DECISION_REPORT_SCREEN_QUALIFIER );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( RELATIONSHIP_QUALIFIER );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( rel.getName() );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( context.getEntityId() );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( context.getInstanceName() );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( flags.getName() );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( (ignoreSilent ? "true" : "false" ) );
        screenIdBuffer.append( ID_SEPERATOR );
        screenIdBuffer.append( (ignoreInvisible ? "true" : "false" ) );
        
        String screenId = screenIdBuffer.toString();

        return new LocalDecisionReportScreen(session, screenId, rel, context, flags, ignoreSilent, ignoreInvisible);
    }


  /**
   * Prefers a "summary" template that has at least one control. Otherwise it returns an automatic
   * summary screen; either way the id is "summary", which getScreen routes back here.
   */
  public InterviewScreen getDefaultSummaryScreen()
  {
    ScreenTemplate summary = null;
    try
    {
      // Any exception from this lookup is logged at debug level and handled the same way as a
      // missing template.
      summary = rulebase.getScreenById(session.getLocale(), "summary");
    }
    catch (Exception ex)
    {
      // there is no default summary screen
      Logger.getLogger(LocalSessionScreenService.class).debug("rulebase has no default summary screen");
    }
    // A template with zero controls is treated as absent, so the automatic summary is used.
    if (summary != null && summary.getControls().size() > 0)
    {
      return new LocalScreen( session, summary, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, "summary");
    }
    return new LocalAutomaticSummaryScreen(session, "summary");
  }


  public InterviewScreen getDefaultDataReviewScreen()
  {
    // When no "DefaultScreenOrder" exists, an automatic review screen with that id is returned
    // instead, bound to the global context like the template-based one.
    ScreenOrder review = screenOrderRegistry.getScreenOrderById( "DefaultScreenOrder" );
    if (review != null)
    {
      return new LocalDataReviewScreen( session, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, review, review.getId() );
    }
    return new LocalAutomaticDataReviewScreen( session, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, "DefaultScreenOrder" );
  }



  /**
   * Collects question and data review screens for every instance of every engine entity, then
   * appends the default data review and summary screens only when they report themselves as
   * automatic.
   */
  public InterviewScreen[] listScreens()
  {
    ArrayList screenInstances = new ArrayList();

    Session engineSession = session.getRuleSession();
    Rulebase engineRulebase = engineSession.getRulebase();

    Iterator oEntityIter = engineRulebase.getEntities().iterator();
    while (oEntityIter.hasNext())
    {
      Object oEntity = oEntityIter.next();
      Entity ent = (Entity) oEntity;
      
      findScreenInstances(ent, engineSession, screenInstances);
    }
    // Appended after the entity loop, so the automatic data review screen comes before the
    // automatic summary at the end of the array.
    InterviewScreen dataReview = getDefaultDataReviewScreen();
    if (dataReview.isAutomatic())
    {
      screenInstances.add( dataReview );
    }
    InterviewScreen summary = getDefaultSummaryScreen();
    if (summary.isAutomatic())
    {
      screenInstances.add( summary );
    }
    return createArray( screenInstances );
  }


  /**
   * Lists screens for the context's entity, covering every instance of that entity rather than
   * only the given one, and appends no default screens.
   */
  public InterviewScreen[] listScreens( InterviewInstanceIdentifier context)
  {
    // The identifier is resolved to an engine instance only to obtain its entity.
    EntityInstance inst = RuleSessionUtils.getEntityInstance( session, context);

    ArrayList screens = new ArrayList();
    findScreenInstances(inst.getEntity(), session.getRuleSession(), screens);

    return createArray(screens);
  }


  /**
   * Creates a screen interview control from the specified template.
   *
   * @param template {@link ScreenTemplate interview screen template}. Cannot be <code>null</code>.
   * @param context context {@link EntityInstance instance} identifier associated with the screen. It must be valid within the scope of this session.
   *        Cannot be <code>null</code>.
   * @return the screen instance. This will never be <code>null</code>.
   */
  public LocalScreen createScreenInstance( ScreenTemplate template, InterviewInstanceIdentifier context)
  {
    // Example: template s1 with context person/person1 gives "qs$s1$person$person1", the form
    // getScreen parses back.
    String id = QUESTION_SCREEN_QUALIFIER + ID_SEPERATOR + template.getId() + ID_SEPERATOR + context.getEntityId() +
                ID_SEPERATOR + context.getInstanceName();

    return new LocalScreen( session, template, context, id);
  }

  public LocalDataReviewScreen createDataReviewScreen( ScreenOrder screenOrder, InterviewInstanceIdentifier context)
  {
    // Example: screen order o1 with context person/person1 gives "dr$o1$person$person1".
    String id = DATA_REVIEW_SCREEN_QUALIFIER + ID_SEPERATOR + screenOrder.getId() + ID_SEPERATOR + context.getEntityId() +
                ID_SEPERATOR + context.getInstanceName();

    return new LocalDataReviewScreen( session, context, screenOrder, id);
  }


  /**
   * Copies the raw list into a typed array; the cast would fail if the list held anything other
   * than screens.
   */
  private InterviewScreen[] createArray( ArrayList screenInstances )
  {
    InterviewScreen[] interviewScreenArray = new InterviewScreen[screenInstances.size()];

    for (int index = 0; index < interviewScreenArray.length; index++)
    {
      interviewScreenArray[index] = (InterviewScreen)screenInstances.get( index );
    }

    return interviewScreenArray;
  }


  /**
   * Appends question screens first (one per matching template per instance), then data review
   * screens (one per matching screen order per instance), with instances in collection order. The
   * session parameter is the engine session and shadows the field, while createScreenInstance
   * still uses the interview session field.
   */
  private void findScreenInstances(Entity entity, Session session, ArrayList screenInstances)
  {
    // Fetched once and iterated again for each matching template and screen order.
    Collection instances = entity.getEntityInstances( session );

    // Loop over the list of screens, create instances for ones that are
    // on the entity in question.
    Iterator oScreenIter = templateRegistry.getAllScreens().iterator();
    while (oScreenIter.hasNext())
    {
      Object oScreen = oScreenIter.next();
      ScreenTemplate screen = (ScreenTemplate)oScreen;
      // Templates are matched by Entity equality, while screen orders below are matched by entity
      // name.
      if (screen.getContext().equals( entity ))
      {
        // screen with source entity
        Iterator instanceIter = instances.iterator();
        while (instanceIter.hasNext())
        {
          Object instance = instanceIter.next();
          screenInstances.add( createScreenInstance(screen, new InterviewInstanceIdentifier( entity.getName(), ((EntityInstance)instance).getName() ) ) );
        }
      }
    }
    Iterator oScreenOrderIter = screenOrderRegistry.getAllScreenOrders().iterator();
    while (oScreenOrderIter.hasNext())
    {
      Object oScreenOrder = oScreenOrderIter.next();
      ScreenOrder screenOrder = (ScreenOrder)oScreenOrder;
      // Matched by entity name, so an equal name is enough even when the Entity objects differ.
      if (screenOrder.getEntity().getName().equals(entity.getName()))
      {
        // data review with source entity
        Iterator oInstIter = instances.iterator();
        while (oInstIter.hasNext())
        {
          Object oInst = oInstIter.next();
          screenInstances.add( createDataReviewScreen(screenOrder,
              new InterviewInstanceIdentifier( (EntityInstance)oInst ) ) );
        }
      }
    }
  }




  /**
   * Depth-first search in control order that returns the first control whose attribute has the
   * same name and the same entity name, or null when none matches.
   */
  public static AttributeControlTemplate findControlForAttribute(ControlTemplateContainer container, Attribute attribute)
  {
    Iterator objIter = container.getControls().iterator();

    Object obj;
    while (objIter.hasNext())
    {
      obj = objIter.next();

      if (obj instanceof AttributeControlTemplate)
      {
        AttributeControlTemplate aCtrl = (AttributeControlTemplate)obj;
        if (aCtrl.getAttribute().getName().equals(attribute.getName()) && aCtrl.getAttribute().getEntity().getName().equals(attribute.getEntity().getName()))
        {
          return aCtrl;
        }
      }
      else if (obj instanceof ControlTemplateContainer)
      {
        // Nested containers are searched recursively, and only a non-null result stops the outer
        // loop.
        AttributeControlTemplate aCtrl = findControlForAttribute((ControlTemplateContainer)obj, attribute);
        if (aCtrl != null)
        {
          return aCtrl;
        }
      }
    }
    return null;
  }


  /**
   * Depth-first search returning the first entity container or reference-relationship control
   * whose relationship equals rel, or null when none matches.
   */
  public static ControlTemplate findControlForRelationship(ControlTemplateContainer container, Relationship rel)
  {
    Iterator objIter = container.getControls().iterator();

    Object obj;
    while (objIter.hasNext())
    {
      obj = objIter.next();

      // Every child is cast to ControlTemplate, and the control type decides which subclass its
      // relationship is read from.
      ControlTemplate ctrl = (ControlTemplate)obj;
      if (ctrl.getControlType() == ControlType.ENTITY
          && ((ContainerControlTemplate)ctrl).getRelationship().equals(rel))
      {
        return ctrl;
      }
      if (ctrl.getControlType() == ControlType.REFERENCE_RELATIONSHIP
          && ((RelationshipControlTemplate)ctrl).getRelationship().equals(rel))
      {
        return ctrl;
      }
      // nested containers are searched as well
      if (ctrl instanceof ControlTemplateContainer)
      {
        ControlTemplate relCtrl = findControlForRelationship((ControlTemplateContainer)ctrl, rel);
        if (relCtrl != null)
        {
          return relCtrl;
        }
      }
    }
    return null;
  }


  /**
   * Starts at the context instance and walks outward through each enclosing
   * ContainerControlTemplate. Every relationship it meets maps the current instance to that
   * relationship's source, and the walk stops at the first container of any other type.
   */
  public static InterviewInstanceIdentifier determineScreenContext(InterviewSession iSession, ControlTemplate ctrl, InterviewInstanceIdentifier context)
  {
    EntityInstance currentInst = context.findEntityInstance( iSession );
    ControlTemplateContainer container = ctrl.getContainer();
    // walk up the enclosing containers, following each relationship back to its source
    while (container instanceof ContainerControlTemplate)
    {
      ContainerControlTemplate containerCtrl = (ContainerControlTemplate) container;
      Relationship rel = containerCtrl.getRelationship();
      // Containers without a relationship are passed through without changing the current
      // instance.
      if (rel != null)
      {
        // Each relationship met must target the entity of the current instance; any other target
        // throws.
        if (rel.getTargetEntity().getName().equals(currentInst.getEntity().getName()))
        {
          // Moves from a target instance back to the instance it belongs to, so the next enclosing
          // level sees the source entity.
          currentInst = rel.getSource(currentInst);
        }
        else
        {
          throw new InterviewEngineException("Can not determine screen context due to a relationship mismatch. Expected target entity '"+currentInst.getEntity().getName()+"' + but was '" + rel.getTargetEntity().getName()+"'");
        }
      }
      container = containerCtrl.getContainer();
    }
    // When no relationship is met, this identifies the same instance as the context passed in.
    return new InterviewInstanceIdentifier(currentInst);
  }

    /**
     * Delegates to getDecisionReportScreen, so both ignore options are false and non-attribute
     * goals give null.
     */
    @Override
    public InterviewScreen getDecisonReportScreen(InterviewGoal goal, DecisionReportFlag flags)
    {
         return getDecisionReportScreen(goal, flags);
    }

  /**
   * Returns the associated screen template registry.
   * 
   * @return the screen template registry.
   */
  public ScreenTemplateRegistry getTemplateRegistry()
  {
    // Returns the registry that was fixed for the session locale at construction.
    return templateRegistry;
  }
  
  /**
   * Returns the screen-order registry that was fixed for the session locale at construction.
   */
  public ScreenOrderRegistry getScreenOrderRegistry()
  {
    return screenOrderRegistry;
  }
}
