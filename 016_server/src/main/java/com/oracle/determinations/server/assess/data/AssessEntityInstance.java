package com.oracle.determinations.server.assess.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  An Assess instance of an Entity.
 *  <p>
 *  An entity instance is a node in the Assess data tree.  This tree
 *  contains entity-relationship information.  Each node may contain
 *  attributes (data), child instances and relationships.
 * 
 *  @see AssessEntityInstanceIdentifier
 */
public final class AssessEntityInstance
{
  // The identifier
  private AssessEntityInstanceIdentifier ident;

  // Content
  private HashMap attrs         = new HashMap();
  /**
   * Keyed by child entity id; each value is an ArrayList of child instances in insertion order.
   */
  private HashMap children      = new HashMap();
  /**
   * Relationship and attribute outcomes are kept apart, so one id may appear in both maps.
   */
  private HashMap relOutcomes  = new HashMap();
  private HashMap attrOutcomes = new HashMap();
  private HashMap relationships = new HashMap();

  // Parents
  private AssessData owner   = null;
  private AssessEntityInstance parent = null;


  /**
   *  Constructor.
   *
   *  @param[in] entId    the Entity identifier.
   *  @param[in] instName the instance name.
   */
  public AssessEntityInstance( String entId, String instName )
  {
    ident = new AssessEntityInstanceIdentifier( entId, instName );
  }

  /**
   *  Constructor.
   *
   *  @param[in] identifier
   */
  public AssessEntityInstance( AssessEntityInstanceIdentifier identifier )
  {
    ident = identifier;
  }


  /**
   *  Returns the entity instance identifier.
   *
   *  @return the entity instance identifier 
   */
  public AssessEntityInstanceIdentifier getIdentifier()
  {
    return ident;
  }

  /**
   *  Returns the map of all attributes.
   *
   *  @return the map of all attributes
   */
  public Map getAttributes()
  {
    // A read-only view; later addAttribute calls show through it.
    return Collections.unmodifiableMap( attrs );
  }

  /**
   *  Returns a map containing all direct descendant instances of this instance.
   *
   *  @return a map containing all direct descendant instances of this instance
   */
  public Map getChildren()
  {
    return Collections.unmodifiableMap( children );
  }

  /*
   *  Places a zero-length list at the child's entity id.
   */
  public void setNoKnownChildren( String entId )
  {
    // Replaces any list already stored, dropping children added earlier for that entity; later
    // addChildInstance calls append to this empty list.
    children.put( entId, new ArrayList( 0 ));
  }

  public Map getRelationOutcomes()
  {
    return Collections.unmodifiableMap( relOutcomes );
  }

  public Map getAttributeOutcomes()
  {
    return Collections.unmodifiableMap( attrOutcomes );
  }

  public Map getRelationships()
  {
    return Collections.unmodifiableMap( relationships );
  }

  /**
   *  Returns the container of this entity instance.
   *
   *  @return AssessData
   *
   *  @see AssessData
   */
  public AssessData getOwner()
  {
    return owner;
  }

  /**
   *  Returns the parent of this entity instance.
   *
   *  @return the parent of this entity instance
   */
  public AssessEntityInstance getParent()
  {
    return parent;
  }

  
  /**
   *  Add an attribute to the list of known attributes for this entity instance.
   *  
   *  @param[in] attributeId
   *  @param[in] value
   */
  public void addAttribute( String attributeId, Object value )
  {
    attrs.put( attributeId, value );
  }
  
  
  /**
   *  Add an AssessOutcome to the list of known AssessOutcomes for this entity instance, and
   *  to the root AssessData.
   *  
   *  @param[in] outcome
   */
  public void addOutcome( AssessOutcome outcome )
  {
    // A second outcome with the same id replaces the first here, but the replaced outcome keeps
    // this instance as its parent.
    if (outcome instanceof RelationshipOutcome )
      relOutcomes.put( outcome.getId(), outcome );
    else
      attrOutcomes.put( outcome.getId(), outcome );

    outcome.setParent( this );
    
    // Forwarded only when an owner is set; setOwner does not forward outcomes added before it.
    if( this.owner != null )
      this.owner.addOutcome( outcome );
        
  }
  
  /**
   *  Remove an AssessOutcome from the list of known AssessOutcomes for this entity instance, and
   *  from the root AssessData.
   *  
   *  @param[in] outcome
   */
  public void removeOutcome( AssessOutcome outcome )
  {
    // Removes whatever is stored under this id, even a different outcome object.
    if (outcome instanceof RelationshipOutcome )
      relOutcomes.remove( outcome.getId() );
    else
      attrOutcomes.remove( outcome.getId() );

    outcome.setParent( null );
    if( this.owner != null )
      this.owner.removeOutcome( outcome );
  }
  

  public void setRelationships( String id, List targets )
  {
    // Replaces the list held for id. The list is stored as given, so later changes by the caller
    // show through.
    relationships.put( id, targets );
  }

  void setParent( AssessEntityInstance parent )
  {
    this.parent = parent;
  }

  void setOwner( AssessData owner )
  {
    this.owner = owner;
  }

  /**
   * Sets the child's parent but not its owner. The same child can be added twice.
   */
  void addChildInstance( AssessEntityInstance child )
  {
    child.setParent( this );
    ArrayList insts = (ArrayList) children.get( child.getIdentifier().getEntityId() );
    if( insts == null )
    {
      insts = new ArrayList();
      children.put( child.getIdentifier().getEntityId(), insts );
    }
    insts.add( child );
  }

}
