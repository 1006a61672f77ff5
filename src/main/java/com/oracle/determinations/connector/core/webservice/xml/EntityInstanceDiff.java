/*
 * Sorts entity instances into three groups by comparing a session with the instances an entity
 * instance mapping already knows. Session instances the mapping knows are existing, the other
 * session instances are added, and known instances missing from the session are deleted. diff
 * fills the three lists in two passes: one over every rulebase entity's session instances, then
 * one over the known instances. getAction then finds a single instance in those lists and returns
 * the matching create, update or delete constant.
 */
package com.oracle.determinations.connector.core.webservice.xml;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;

import java.util.ArrayList;
import java.util.HashSet;

public class EntityInstanceDiff
{
  /**
   * Only diff fills these lists, and the getters return the lists themselves, so a caller that
   * changes one changes this result.
   */
  final ArrayList<InterviewInstanceIdentifier> added = new ArrayList<InterviewInstanceIdentifier>();
  final ArrayList<InterviewInstanceIdentifier> existing = new ArrayList<InterviewInstanceIdentifier>();
  final ArrayList<InterviewInstanceIdentifier> deleted = new ArrayList<InterviewInstanceIdentifier>();

  private EntityInstanceDiff()
  {
  }
  
  /**
   * Compares the entity instances in the session with the instances known to the mapping.
   * @param instMappings An entity instance mapping context
   * @param session A session
   * @return An {@link EntityInstanceDiff} holding the added, existing and deleted instance identifiers.
   */
  public static EntityInstanceDiff diff(EntityInstanceMapping instMappings, Session session)
  {
    EntityInstanceDiff actions = new EntityInstanceDiff();
    // Holds every session identifier, so the deleted pass can test membership without rescanning
    // the added and existing lists.
    HashSet<InterviewInstanceIdentifier> inSession = new HashSet<InterviewInstanceIdentifier>();
    
    // Sort session instances into added and existing
    for (Entity ent : session.getRulebase().getEntities())
    {
      for (EntityInstance inst : ent.getEntityInstances(session))
      {
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
        inSession.add(ident);
        if (instMappings.isKnownInstance(ident))
        {
          actions.existing.add(ident);
        }
        else
        {
          actions.added.add(ident);
        }
      }
    }
    
    // Look for deleted instances
    for (InterviewInstanceIdentifier existing : instMappings.getAllKnownInstances())
    {
      if (!inSession.contains(existing))
      {
        actions.deleted.add(existing);
      }
    }
    
    return actions;
  }
  
  public ArrayList<InterviewInstanceIdentifier> getAdded()
  {
    return added;
  }
  
  public ArrayList<InterviewInstanceIdentifier> getExisting()
  {
    return existing;
  }
  
  public ArrayList<InterviewInstanceIdentifier> getDeleted()
  {
    return deleted;
  }
  
  public String getAction(EntityInstance inst)
  {
    InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
    // The lists are checked in the order added, existing, deleted, each with a linear scan; an
    // instance found in none of them raises IllegalArgumentException.
    if (added.contains(ident))
    {
      return XmlConstants.CREATE;
    }
    
    if (existing.contains(ident))
    {
      return XmlConstants.UPDATE;
    }
    
    if (deleted.contains(ident))
    {
      return XmlConstants.DELETE;
    }
    
    throw new IllegalArgumentException("Entity instance doesn't exist: " + ident.toString());  
  }
}
