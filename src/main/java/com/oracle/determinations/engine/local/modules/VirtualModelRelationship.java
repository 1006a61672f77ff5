package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.local.EngineLoggingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * VirtualModelRelationship models a relationship construct from one or more
 * module relationships.
 *
 */
final class VirtualModelRelationship
{
   /**
    * Every contributing relationship, imported or not, in the order added. Relationships merged in
    * later are appended here too.
    */
   private final List         contribModuleRels = new ArrayList();
   /**
    * The lowest-rank non-imported contributor. It stays null while only imported relationships
    * have been added, and it supplies the XML, source, target and alias key.
    */
   private ModuleRelationship master            = null;
   /**
    * The lowest-rank non-imported contributor, preferring an exported one at equal rank. It
    * supplies the model name, so it can differ from master.
    */
   private ModuleRelationship lowestRank        = null;
   private String             name;
   private String             reverseName;
   private VirtualModelEntity source;
   private VirtualModelEntity target;

   private final HashMap models = new HashMap();

   /**
    * Creates a model relationship, based on the given ModuleRelationship, to
    * include in the virtual rulebase.
    * 
    * @param ent
    *            The ModuleRelationship to use as a basis for this model.
    */
   VirtualModelRelationship( ModuleRelationship ent )
   {
      // The first relationship goes through the same selection as later ones.
      addContributingRel( ent );
   }

   /**
    * Gets the fully qualified model name for the model relationship, including
    * the module scope ID for relationships that are neither exported nor in
    * the root module.
    * 
    * @return The relationship's model name.
    */
   public String getModelName()
   {
      return name;
   }

   /**
    * Gets the fully qualified model reverse name for the model relationship,
    * including the module scope ID for relationships that are neither exported
    * nor in the root module.
    * 
    * @return The relationship's model reverse name.
    */
   public String getModelReverseName()
   {
      return reverseName;
   }

   /**
    * Gets the master Relationship for this model relationship. The master
    * relationship provides most of the metadata and structure content for the
    * model relationship.
    * 
    * @return The relationship's master.
    */
   public ModuleRelationship getMaster()
   {
      return master;
   }

   /**
    * Gets the collection of ModuleRelationship instances that contribute to
    * this model relationship.
    * 
    * @return The relationship's contributing ModuleRelationships.
    */
   public List getContributingModuleRelationships()
   {
      return contribModuleRels;
   }

   /**
    * Gets the source entity for the model relationship.
    * 
    * @return The relationship's source.
    */
   public VirtualModelEntity getModelSource()
   {
      return source;
   }

   /**
    * Gets the target entity for the model relationship.
    * 
    * @return The relationship's target.
    */
   public VirtualModelEntity getModelTarget()
   {
      return target;
   }

   /**
    * Adds another module relationship to this virtual relationship.
    * 
    * @param moduleRel
    *            The ModuleRelationship to be added to this relationship.
    */
   void addContributingRel( ModuleRelationship moduleRel )
   {
      contribModuleRels.add( moduleRel );
      moduleRel.setModelRelationship( this );
      if( !moduleRel.isImported() )
      {
         if( master == null )
         {
            master = moduleRel;
         }
         else
         {
            ModuleRelationship oldMaster = master;

            // A strictly lower rank wins, so on equal rank the earlier master stays. oldMaster is
            // kept so the log names the displaced one.
            if( moduleRel.getModule().getRank() < master.getModule().getRank() )
            {
               master = moduleRel;
            }
            // This is logged for every further non-imported contributor, even when the master does
            // not change.
            EngineLoggingManager.INSTANCE.logConflictingModuleRelationships
            (
               moduleRel.getModule().getName(),
               oldMaster.getModule().getName(),
               master.getName(),
               master.getModule().getName()
            );

         }

         // Unlike the master rule, an exported relationship replaces a non-exported one of the
         // same rank. Otherwise the first of equal rank stays.
         if
         (
            lowestRank == null ||
            moduleRel.getModule().getRank() < lowestRank.getModule().getRank() ||
            (
               moduleRel.getModule().getRank() ==
                  lowestRank.getModule().getRank() &&
               !lowestRank.isExported() &&
               moduleRel.isExported()
            )
         )
         {
            lowestRank = moduleRel;
         }
      }
   }

   /**
    * Finalises this virtual relationship, allocating its model names and
    * resolving its source and target entities.
    */
   void finaliseModel()
   {
      // This needs at least one non-imported contributor, or lowestRank is null. Root-module or
      // exported names stay bare and others get the scope prefix; for example, scope id m2 and
      // name owns give m2.owns.
      if( lowestRank.getModule().isRoot() || lowestRank.isExported() )
      {
         name = lowestRank.getName();
         reverseName = lowestRank.getReverseName();
      }
      else
      {
         name = lowestRank.getModule().getScopeId() + "." +
            lowestRank.getName();
         reverseName = lowestRank.getModule().getScopeId() +
            "." + lowestRank.getReverseName();
      }

      // Source and target come from the master, not from lowestRank, through each module entity's
      // model entity at this point.
      source = master.getSource().getModelEntity();
      target = master.getTarget().getModelEntity();
   }

   /**
    * Attaches a VirtualRulebaseModel to this relationship.
    * 
    * @param model
    *            The model to be attached.
    */
   void attach( VirtualRulebaseModel model )
   {
      // Models are keyed by name, so a second model with the same name replaces the first.
      models.put( model.getName(), model );
   }

   /**
    * Merge another virtual relationship into this one. The merged relationship
    * is aliased to this one.
    * 
    * @param relToMerge
    *            The relationship to merge.
    */
   void merge( VirtualModelRelationship relToMerge )
   {
      //add all relToMerge's rels into this
      for( int i = 0; i < relToMerge.contribModuleRels.size(); i++ )
      {
         // Each contributor goes through the full selection again, so master and lowestRank may
         // move to a merged relationship. relToMerge keeps its own list.
         addContributingRel( ( ModuleRelationship ) relToMerge.contribModuleRels.get( i ) );
      }

      //update links
      Iterator itr = relToMerge.models.values().iterator();
      // Every model holding relToMerge also attaches this one and is told to swap references.
      while( itr.hasNext() )
      {
         VirtualRulebaseModel vModel = ( VirtualRulebaseModel ) itr.next();
         attach( vModel );
         vModel.replaceRef( relToMerge, this );
      }
   }

   /**
    * Returns whether or not this relationship can be aliased to another
    * relationship.
    * 
    * @param vRel2
    *            The potential alias.
    * 
    * @return <code>true</code> if this relationship can be aliased to the
    *         given virtual relationship; otherwise <code>false</code>.
    */
   boolean isAlias( VirtualModelRelationship vRel2 )
   {
      // Only the masters are compared, so both relationships need a non-imported contributor.
      // Name, reverse name and relationship type must all match.
      ModuleRelationship mr2 = vRel2.getMaster();

      return( master.getName().equals( mr2.getName() ) &&
         master.getReverseName().equals( mr2.getReverseName() ) && master.getRelationshipType().equals( mr2.getRelationshipType() ) );
   }
}
