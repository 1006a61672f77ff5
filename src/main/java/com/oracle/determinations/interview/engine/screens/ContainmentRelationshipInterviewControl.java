package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Interview Control for a containment relationship i.e. a collection of entity
 * instances associated via a relationship. Put another way, a RelationshipInterviewControl where the underlying
 * sentence is a containment sentence.
 */
public final class ContainmentRelationshipInterviewControl
  extends LocalAbstractGroupInterviewControl
  implements RelationshipInterviewControl, EntityCollectInterviewControl
{
  /**
   * Property name for instance naming prefix - this is the prefix given to the name of entities
   * added to the screen by the user, if specified. Only relevant if adding new
   * entity instances to a containment relationship.
   */
  static final String ENTITY_NAME_PREFIX = "defining-attr-prefix";

  
  /**
   * Property name for whether a blank instance should be added in the first instance
   */
  static final String WANT_DEFAULT_ENTITY = "want-default-entity";

  
  /**
   * Property name for the display style. An empty string is used when it is not set.
   */
  static final String ENTITY_DISPLAY_STYLE = "display-style";
  
  /**
   * Property names for the add and remove button labels. Both are substituted against the source
   * instance during initialisation.
   */
  static final String ADD_INSTANCE_TEXT = "add-instance-text";
  
  static final String REMOVE_INSTANCE_TEXT= "remove-instance-text";
  
  /**
   * relationship is the containment relationship whose target instances are
   * collected by this control.
   */
  private Relationship relationship;

  /**
   * deletedInstances contains the list of entity instance controls that have
   * been deleted during the course of this interview.
   */
  private List deletedInstances = new ArrayList();

  /**
   * addDefaultInstance indicates whether a new entity instance is added by
   * default to the interview screen i.e. without the user having to click "Add
   * instance" button
   */
  private boolean addDefaultInstance = false;

  /**
   * instanceNamePrefix is the prefix to be applied to new entity instances
   * created by default or through user interaction. Only used when collect
   * supports creation of multiple instances of defining entity.
   */
  private String instanceNamePrefix = "";

  
  private String displayStyle;
  
  private String addInstanceButtonText = "";
  
  private String removeInstanceButtonText = "";
  /**
   * entIdx represents the sequential order in which entity instances have been
   * added to the collection. This value is used to modify the instanceNamePrefix
   * when automatically naming new entity instances.
   */
  int entIdx = 0;

  /**
   * doAdditionalInitialisation helper method for instantiating this control
   */
  void doAdditionalInitialisation()
  {
    super.doAdditionalInitialisation();
    // The context must come from the parent before the source instance is resolved further down.
    this.context = parent.getContext();

    // The relationship must be set before the prefix is read, because the prefix defaults to the
    // target entity's name.
    this.relationship = ((ContainerControlTemplate)controlTemplate)
      .getRelationship();

    // retrieve the entity name prefix for collect.
    instanceNamePrefix = controlTemplate.getControlProperty(
      ENTITY_NAME_PREFIX, this.relationship.getTargetEntity().getName())
      .toString();

    // The cast requires the property to be stored as a Boolean. It defaults to false.
    addDefaultInstance = ((Boolean)controlTemplate.getControlProperty(
      WANT_DEFAULT_ENTITY, Boolean.FALSE)).booleanValue();

    this.displayStyle = controlTemplate.getControlProperty(ENTITY_DISPLAY_STYLE, "").toString();
    // initialise instance index value
    Collection entInsts = this.relationship.getTargetEntity().getEntityInstances(screen
      .getInterviewSession().getRuleSession());

    // Scans every instance of the target entity in the rule session, not only this source's
    // targets. This keeps generated names from colliding. With prefix "person" and names
    // "person1", "person3" and "child2", entIdx becomes 3, and then 4 after the increment.
    for(Iterator objIter = entInsts.iterator(); objIter.hasNext();)
    {
      Object obj = objIter.next();
      String name = ((EntityInstance)obj).getName();

      if(!name.startsWith(instanceNamePrefix))
        continue;

      try
      {
        int idx = Integer.parseInt(name.substring(instanceNamePrefix.length(),
          name.length()));
        if(idx > entIdx)
          entIdx = idx;
      }
      catch(Exception ex)
      {
        // A name that has the prefix but a non-numeric suffix, such as "personX", is logged at
        // debug level and skipped.
        Logger.getLogger(getClass()).debug(
          "entity instance name doesn't follow the naming convention "
          + "for this entity collect.", ex);
      }
    }
    // entIdx now holds the next free index, which is 1 when no name matched.
    entIdx++;

    // grab the instances of the target entities that exist for the parent
    // entity instance.
    EntityInstance srcInst = RuleSessionUtils.getEntityInstance(getScreen().getInterviewSession(), context);
    List targets = this.relationship.getKnownTargets(srcInst);

    // A blank default instance is added only when the relationship is unknown and has no known
    // targets. A relationship known to be empty gets none.
    if(addDefaultInstance && !this.relationship.isKnown(srcInst) && (targets == null || targets.size() == 0))
    {
      // create a default instance
      addNewInstance();
    }
    else if(targets != null)
    {
      for(Iterator objIter = targets.iterator(); objIter.hasNext();)
      {
        Object obj = objIter.next();
        // Existing targets get status EXISTING, which separates them from instances added during the
        // interview (ADD) and deleted ones (DELETE).
        this.controls.add(createInstance(
            ((EntityInstance)obj).getName(),
            InstanceStatus.EXISTING));
      }
    }
    // Labels are substituted once, at initialisation, so later changes to the source instance do
    // not alter them.
    this.addInstanceButtonText = SubstitutionUtils.getSubstitutedText(
        (String)this.controlTemplate.getControlProperty(
            ADD_INSTANCE_TEXT, ""), srcInst);
    
    this.removeInstanceButtonText = SubstitutionUtils.getSubstitutedText(
        (String)this.controlTemplate.getControlProperty(
                REMOVE_INSTANCE_TEXT, ""), srcInst); 
  }

  /**
   * Deletes the entity instance control with the given instance name.
   */
  public void deleteInstance(String name)
  {
    EntityInstanceInterviewControl inst = findInstance(name);
    if(inst == null)
    {
      // An unknown name throws rather than being ignored.
      throw new IllegalArgumentException(
        "Instance does not exist: " + name);
    }

    deleteControl(inst);
    // instances added during this interview (status 1) are not tracked as deleted
    if(inst.getStatus() != InstanceStatus.ADD)
    {
      // Only instances that existed before the interview are marked DELETE and reported through
      // getDeletedInstances.
      inst.setStatus(InstanceStatus.DELETE);
      this.deletedInstances.add(inst);
    }
  }

  /**
   * Deletes the given entity instance control.
   */
  public void deleteInstance(EntityInstanceInterviewControl instance)
  {
    deleteInstance(instance.getContext().getInstanceName());
  }

  /**
   * @return the entity instance controls deleted so far
   */
  public List getDeletedInstances()
  {
    // Read-only view; callers cannot alter the deleted list.
    return Collections.unmodifiableList(this.deletedInstances);
  }

  /**
   * Adds a new entity instance named from the prefix and the next index.
   */
  public EntityInstanceInterviewControl addNewInstance()
  {
    return addNewInstance(instanceNamePrefix + entIdx);
  }

  /**
   * Adds a new entity instance with the given name.
   */
  public EntityInstanceInterviewControl addNewInstance(String name)
  {
    EntityInstanceInterviewControl inst = createInstance(name,
      InstanceStatus.ADD);

    addControl(inst);

    // Keeps entIdx ahead of explicitly named instances. With entIdx 4, adding "person7" moves it
    // to 8, and adding "person2" moves it to 5.
    if(name.startsWith(instanceNamePrefix))
    {
      try
      {
        int idx = Integer.parseInt(name.substring(instanceNamePrefix.length(),
          name.length()));
      
        if(idx >= entIdx)
          entIdx = idx;
      
        entIdx++;
      }
      catch(NumberFormatException ex)
      {
        Logger.getLogger(getClass()).debug(
          "entity instance name doesn't follow the naming convention "
          + "for this entity collect.", ex);
      }
    }
   
    return inst;
  }

  /**
   * @return the entity instance controls of this collection
   */
  public List getInstances()
  {
    return getControls();
  }

  /**
   * @return the entity instance control with the given instance name
   */
  public EntityInstanceInterviewControl getInstance(String name)
  {
    EntityInstanceInterviewControl inst = findInstance(name);
    if(inst == null)
    {
      throw new IllegalArgumentException(
        "Instance does not exist: " + name);
    }
    return inst;
  }



  /**
   * @return Returns the relationship.
   */
  public Relationship getRelationship()
  {
    return relationship;
  }


  /**
   * @return boolean whether a new entity instance is added by default to the
   * interview screen i.e. without the user having to click "Add instance" button
   */
  public boolean isAddDefaultInstance()
  {
    return addDefaultInstance;
  }

  /**
   * @return Returns the instanceNamePrefix.
   */
  public String getInstanceNamePrefix()
  {
    return instanceNamePrefix;
  }

  public String getDisplayStyle()
  {
    return displayStyle;
  }
  
  
  /**
   * @return the context of the source entity instance
   */
  public InterviewInstanceIdentifier getSource()
  {
    return getContext();
  }

  private EntityInstanceInterviewControl createInstance(String name, byte status)
  {
    InterviewInstanceIdentifier containerContext
      = new InterviewInstanceIdentifier(this.relationship
          .getTargetEntity().getName(), name);

    EntityInstanceInterviewControl ctrl = new EntityInstanceInterviewControl(
      status, containerContext, this, getScreen(),
      getControlTemplate(), getScreen().generateUniqueID());

    // The child takes this collection's visibility at creation time, before its own initialisation
    // runs.
    ctrl.setVisible(visible);

    ctrl.doAdditionalInitialisation();
    return ctrl;
  }
  
  /**
   * Linear search by instance name. It returns null when nothing matches, and the public callers
   * turn that into IllegalArgumentException.
   */
  public EntityInstanceInterviewControl findInstance(String name)
  {
    for(Iterator objIter = this.controls.iterator(); objIter.hasNext();)
    {
      Object obj = objIter.next();
      
      EntityInstanceInterviewControl ctrl = (EntityInstanceInterviewControl)obj;
      if(name.equals(ctrl.getContext().getInstanceName()))
        return ctrl;
    }
    return null;
  }

  public String getAddInstanceButtonText()
  {
      return addInstanceButtonText;
  }

  public String getRemoveInstanceButtonText()
  {
      return removeInstanceButtonText;
  }

  public void generateDefaultBlankInstances()
  {
    EntityInstance srcInst = getContext().findEntityInstance(getInterviewSession());
    if (addDefaultInstance && controls.isEmpty() && (srcInst == null || !relationship.isKnown(srcInst)))
    {
      addNewInstance();
    }
  }

  public boolean showAddRemoveButtons()
  {
    return !Boolean.FALSE.equals(controlTemplate.getControlProperty("show-add-remove", Boolean.TRUE));
  }
}
