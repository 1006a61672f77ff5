package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.exceptions.UnknownEntityException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;

/**
 *  Uniquely identifies a single instance of an entity.
 *
 */
public final class AssessEntityInstanceIdentifier
{

  private String id;
  private String name;


  public static final AssessEntityInstanceIdentifier GLOBAL_IDENTIFIER =
    new AssessEntityInstanceIdentifier( "global", "global" );

  public AssessEntityInstanceIdentifier(EntityInstance inst )
  {
    
    // The global entity always maps to "global"/"global" whatever its engine names, so the result
    // equals GLOBAL_IDENTIFIER.
    if( inst.getEntity() == inst.getEntity().getRulebase().getGlobalEntity() )
    {
      this.id   = "global";
      this.name = "global";
    }
    else
    {
      this.id   = inst.getEntity().getName();
      this.name = inst.getName();
    }
  }
  
  
  /**
   * Constructor.
   * 
   * @param id
   * @param name
   */
  public AssessEntityInstanceIdentifier( String id, String name )
  {
    this.id   = id;
    this.name = name;
  }

  /**
   * Returns the Entity identifier.
   * 
   * @return the Entity identifier.
   */
  public String getEntityId()
  {
    return this.id;
  }

  /**
   * Returns the instance identifier.
   * 
   * @return the instance identifier
   */
  public String getInstanceName()
  {
    return this.name;
  }

  /*
   * Returns the entity instance corresponding to this identifier.
   */
  public EntityInstance getEntityInstance( Session session )
  {
    // Throws UnknownEntityException when the rulebase has no entity with this id, and
    // UnknownEntityInstanceException, carrying the toString form, when no instance has this name.
    Entity ent = session.getRulebase().getEntity(this.id);
    
    if( ent == null )
      throw new UnknownEntityException(this.id);
    
    EntityInstance inst = ent.getEntityInstance( session, name );
    
    if( inst == null )
      throw new UnknownEntityInstanceException(this.toString());

    return inst;
  }

  /**
   * Overridden for consistency with equals().
   */
  public int hashCode()
  {
    // Equal id and name give equal strings, keeping this consistent with equals. Example: id
    // "person", name "p1" hashes "person[p1]".
    return this.toString().hashCode();
  }
  
  /**
   * Overridden equals(), for use with HashMaps/HashSets
   *
   * @param obj
   * @return boolean
   */
  public boolean equals( Object obj )
  {
    // id and name must be non-null here, or this throws NullPointerException.
    return obj instanceof AssessEntityInstanceIdentifier &&
           this.id.equals( ((AssessEntityInstanceIdentifier)obj).getEntityId() ) &&
           this.name.equals( ((AssessEntityInstanceIdentifier)obj).getInstanceName() );
  }

  /**
   * String representation of this identifier.
   * 
   * @return string representation of this identifier
   */
  public String toString()
  {
    return this.id + "["+this.name+"]";
  }

  /**
   * Utility method returns whether or not the passed engine EntityInstance matches this
   * AssessEntityInstanceIdentifier.
   * 
   * @param instance the entity instance
   * 
   * @return boolean whether or not the instance matches this identifier
   */
  public boolean isIdentifier( EntityInstance instance )
  {
    // Compares engine names directly; unlike the EntityInstance constructor, the global entity is
    // not mapped to "global".
    return isEntity( instance.getEntity() ) && instance.getName().equals( this.name );
  }

  /**
   * Utility method returns whether or not the passed engine Entity matches this
   * AssessEntityInstanceIdentifier.
   * 
   * @param entity the entity
   * @return boolean whether or not the entity matches this identifier
   */
  public boolean isEntity( Entity entity )
  {
    return entity.getName().equals( this.id );
  }
}
