package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * VirtualRulebaseModel models a virtual rulebase.
 */
final class VirtualRulebaseModel
{
   private Map modules = new HashMap();
   private Module rootModule;
   /**
    * These four maps are built by finaliseModel. The getters and replaceRef must not be used
    * before it.
    */
   private Map entsByVirtualId;
   private Map entIdsByVirtualEnt;
   private Map relsByVirtualId;
   private Map relIdsByVirtualRel;
   /**
    * These are used as sets: each entry maps an object to itself.
    */
   private final Map ents   = new HashMap();
   private final Map rels   = new HashMap();
   private final String      name;

   /**
    * Creates a virtual rulebase model based on the given root module.
    *
    * @param rootModule  The root module of the virtual rulebase.
    */
   VirtualRulebaseModel( Module rootModule )
   {
      name = rootModule.getName();
      this.rootModule = rootModule;
   }

   /**
    * Gets the VirtualModelRelationship with the given name.
    *
    * @param relId The model name of the relationship to retrieve.
    *
    * @return The VirtualModelRelationship with the given model name, or
    *         <code>null</code> if this rulebase has no relationship with the
    *         given name.
    */
   public VirtualModelRelationship getRelationship( String relId )
   {
      return ( VirtualModelRelationship )relsByVirtualId.get( relId );
   }

   /**
    * Gets the collection of VirtualModelRelationship instances in this
    * rulebase.
    *
    * @return The rulebase's VirtualModelRelationship instances.
    */
   public Collection getRelationships()
   {
      // This returns a live key view of the map, not a copy.
      return relIdsByVirtualRel.keySet();
   }

   /**
    * Gets the VirtualModelEntity with the given name.
    *
    * @param entId The model name of the entity to retrieve.
    *
    * @return The VirtualModelEntity with the given model name, or <code>null</code>
    *         if this rulebase has no entity with the given name.
    */
   public VirtualModelEntity getEntity( String entId )
   {
      return ( VirtualModelEntity )entsByVirtualId.get( entId );
   }

   /**
    * Gets the collection of VirtualModelEntity instances in this
    * rulebase.
    * @return The rulebase's VirtualModelEntity instances.
    */
   public Collection getEntities()
   {
      return entIdsByVirtualEnt.keySet();
   }

   /**
    * Gets the name of this Rulebase, taken from its root module.
    *
    * @return The Rulebase's name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Gets the Rulebase's root module.
    *
    * @return The Rulebase's root module.
    */
   public Module getRootModule()
   {
      return rootModule;
   }

   /**
    * Adds an entity to this Rulebase.
    *
    * @param ent   The module entity to be added.
    *
    * @return The Virtual Rulebase Model entity representing the module entity.
    */
   VirtualModelEntity addEntity( ModuleEntity ent )
   {
      VirtualModelEntity vEnt = new VirtualModelEntity( ent );
      ents.put( vEnt, vEnt );
      // Attaching lets a later merge tell this model to swap references.
      vEnt.attach( this );

      return vEnt;
   }

   /**
    * Adds a relationship to this Rulebase.
    *
    * @param rel   The module relationship to be added.
    *
    * @return The Virtual Rulebase Model relationship representing the module relationship.
    */
   VirtualModelRelationship addRelationship( ModuleRelationship rel )
   {
      // The relationship registers this model the same way an entity does.
      VirtualModelRelationship vRel = new VirtualModelRelationship( rel );
      rels.put( vRel, vRel );
      vRel.attach( this );

      return vRel;
   }

   /**
    * Merges the entities and relationships from one virtual rulebase model
    * into this one.
    *
    * @param fromModel  The model from which to import entities and relationships.
    */
   void addAll( VirtualRulebaseModel fromModel )
   {
      // The same instances are added, not copies, so both models share them.
      Iterator iter = fromModel.ents.keySet().iterator();
      while( iter.hasNext() )
      {
         VirtualModelEntity fromEnt = ( VirtualModelEntity )iter.next();
         ents.put( fromEnt, fromEnt );
      }

      Iterator iter1 = fromModel.rels.keySet().iterator();
      while( iter1.hasNext() )
      {
         VirtualModelRelationship fromRel = ( VirtualModelRelationship )iter1.next();
         rels.put( fromRel, fromRel );
      }
   }

   /**
    * Finalises the model, causing the model names to be allocated and
    * checked for uniqueness.
    */
   @SuppressWarnings("nls")
   void finaliseModel()
   {
      // Entities are finalised and merged first, so relationships resolve their source and target
      // only after entity merging.
      entsByVirtualId = new HashMap( ents.size() );
      entIdsByVirtualEnt = new HashMap( ents.size() );

      Iterator iter = ents.keySet().iterator();
      while( iter.hasNext() )
      {
         VirtualModelEntity vEnt = ( VirtualModelEntity )iter.next();
         vEnt.finaliseModel();
         String modelName = vEnt.getModelName();
         // A repeated model name is allowed only for aliases, which merge into the one registered
         // first. Which one comes first follows HashMap iteration order. Any other duplicate fails
         // the load, and the message names the root module.
         if( entsByVirtualId.containsKey( modelName ) )
         {
            VirtualModelEntity existingVEnt =
               ( VirtualModelEntity )entsByVirtualId.get( vEnt.getModelName() );
            // The merged entity is never registered under its own name.
            if( existingVEnt.isAlias( vEnt ) )
               // merge and alias entity to old key
               existingVEnt.merge( vEnt );
            else
               throw new RulebaseLoadException( "Module '" + name + "' contains " +
                  "duplicate entities with name '" + vEnt.getModelName() + "'." );
         }
         else
         {
            entsByVirtualId.put( vEnt.getModelName(), vEnt );
            entIdsByVirtualEnt.put( vEnt, vEnt.getModelName() );
         }
      }

      relsByVirtualId = new HashMap( rels.size() );
      relIdsByVirtualRel = new HashMap( rels.size() );

      Iterator iter1 = rels.keySet().iterator();
      while( iter1.hasNext() )
      {
         VirtualModelRelationship vRel = ( VirtualModelRelationship )iter1.next();
         vRel.finaliseModel();
         String modelName = vRel.getModelName();
         // Relationships alias only when their masters' name, reverse name and type match. Any
         // other duplicate name fails the load.
         if( relsByVirtualId.containsKey( modelName ) )
         {
            VirtualModelRelationship existingVRel =
               ( VirtualModelRelationship )relsByVirtualId.get( vRel.getModelName() );
            if( existingVRel.isAlias( vRel ) )
               // merge and alias relationship to old key
               existingVRel.merge( vRel );
            else
               throw new RulebaseLoadException( "Module '" + name + "' contains " +
                  "duplicate relationships with name '" + vRel.getModelName() + "'." );
         }
         else
         {
            // Each model name maps to exactly one virtual relationship, and the reverse map holds
            // the same pairing.
            relsByVirtualId.put( vRel.getModelName(), vRel );
            relIdsByVirtualRel.put( vRel, vRel.getModelName() );
         }
      }
   }

   /**
    * Called by merge to swap entity references within this model.
    */
   void replaceRef( VirtualModelEntity oldEnt, VirtualModelEntity newEnt )
   {
      String localId = ( String )entIdsByVirtualEnt.get( oldEnt );
      entIdsByVirtualEnt.remove( oldEnt );
      entIdsByVirtualEnt.put( newEnt, localId );
      entsByVirtualId.put( localId, newEnt );
      ents.remove( oldEnt );
      ents.put( newEnt, newEnt );
   }

   /**
    * Called by merge to swap relationship references within this model.
    */
   void replaceRef( VirtualModelRelationship oldRel, VirtualModelRelationship newRel )
   {
      String localId = ( String )relIdsByVirtualRel.get( oldRel );
      relIdsByVirtualRel.remove( oldRel );
      relIdsByVirtualRel.put( newRel, localId );
      relsByVirtualId.put( localId, newRel );
      rels.remove( oldRel );
      rels.put( newRel, newRel );
   }

}
