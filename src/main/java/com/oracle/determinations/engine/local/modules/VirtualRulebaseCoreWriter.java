/*
 * Builds the rulebase core XML for a virtual rulebase by copying each piece of XML from its master
 * module element and rewriting every name to the model names the virtual model has allocated.
 * createRulebaseXmlFile writes entities, then relationships, then rule sections, all as direct
 * children of one rulebase element. It reads entities and relationships from the
 * VirtualRulebaseModel, so that model must already be finalised or its collections are not yet
 * built. Rules are copied from the root module and then, recursively, from its dependencies.
 * resolveRuleRefs walks each copied rule tree, swapping module-local entity, attribute and
 * relationship ids for model names while tracking which entity each nested rule applies to.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * VirtualRulebaseCoreWriter creates the Rulebase Core XML file for a
 * virtual rulebase.
*/
final class VirtualRulebaseCoreWriter
{

   /**
    * Only static methods are used; the private constructor blocks instantiation from outside the
    * class.
    */
   private VirtualRulebaseCoreWriter() {}

   /**
    * Creates the Rulebase Core XML representation of the given model.
    * 
    * @param vRulebase
    *           The virtual rulebase model to create an XML representation of.
    *
    * @return the created rulebase core XML.
   */
   static XmlDocument createRulebaseXmlFile( VirtualRulebaseModel vRulebase )
   {
      // The root module supplies the document-level settings: its compile version, and the region
      // attribute of its own core root element, are copied onto the new root.
      Module rootModule = vRulebase.getRootModule();
      XmlElement moduleCoreXmlrootEl =  rootModule.getRulebaseCoreRootElement();
      String region = moduleCoreXmlrootEl.getAttribute("region");

      XmlDocument xd = new XmlDocument();
      XmlElement rootEl = xd.appendChild( xd.createElement( "rulebase" ) );
      rootEl.setAttribute("product-version", rootModule.getCompileVersion());
      rootEl.setAttribute("region", region);

      Iterator entityIter = vRulebase.getEntities().iterator();
      while( entityIter.hasNext() )
      {
         VirtualModelEntity ent = ( VirtualModelEntity )entityIter.next();
         VirtualRulebaseCoreWriter.writeEntity( rootEl, ent );
      }

      Iterator relnIter = vRulebase.getRelationships().iterator();
      while( relnIter.hasNext() )
      {
         VirtualModelRelationship vRel = ( VirtualModelRelationship )relnIter.next();
         VirtualRulebaseCoreWriter.writeRelationship( rootEl, vRel );
      }
      // Only the root module is passed here; other modules are reached through dependency lists,
      // recursively.
      VirtualRulebaseCoreWriter.writeRules( rootEl, rootModule );

      return xd;
   }

   /**
    * The master's core element is imported with the deep flag false, so its child elements are not
    * copied; attribute children are written from the virtual entity's own attribute list instead.
    */
   private static void writeEntity( XmlElement entsEl, VirtualModelEntity ent )
   {
      ModuleEntity masterEnt = ent.getMaster();
      XmlElement entEl = ( XmlElement )entsEl.getOwnerDocument().importNode( masterEnt.getCoreXml(), false);
      entsEl.appendChildElement( entEl );
      entEl.setAttribute( "name", ent.getModelName() );

      // A non-empty identifying attribute is a local id in the master entity; it is looked up
      // there and replaced by that attribute's model name.
      if( masterEnt.getIdentifyingAttr().length() > 0 )
      {
         VirtualModelAttribute idAttr =
            masterEnt.getAttribute( masterEnt.getIdentifyingAttr() ).getModelAttribute();
         entEl.setAttribute( "identifying-attribute-name", idAttr.getModelName() );
      }

      Iterator attrIter = ent.getAttributes().iterator();
      while( attrIter.hasNext() )
      {
         VirtualRulebaseCoreWriter.writeAttribute( entEl,
            ( VirtualModelAttribute )attrIter.next() );
      }
   }

   private static void writeAttribute( XmlElement entEl, VirtualModelAttribute attr )
   {
      ModuleAttribute masterAttr = attr.getMaster();
      XmlElement attrEl
         = ( XmlElement )entEl.getOwnerDocument().importNode( masterAttr.getCoreXml(), true );
      entEl.appendChildElement( attrEl );

      attrEl.setAttribute( "name", attr.getModelName() );

      // A gender reference is a local attribute id in the master attribute's own entity; it is
      // resolved there and rewritten to that attribute's model name.
      if( masterAttr.getGenderAttr().length() > 0 )
      {
         ModuleAttribute moduleGenderAttr =
            masterAttr.getEntity().getAttribute(masterAttr.getGenderAttr());
         attrEl.setAttribute( "gender-ref",
            moduleGenderAttr.getModelAttribute().getModelName() );
      }
   }

   /**
    * Relationship elements are deep-copied from the master and given four model-level references:
    * the forward and reverse names, plus source and target entity names as resolved by
    * VirtualModelRelationship.finaliseModel.
    */
   private static void writeRelationship( XmlElement relsEl, VirtualModelRelationship rel )
   {
      ModuleRelationship masterRel = rel.getMaster();
      XmlElement relEl
         = ( XmlElement )relsEl.getOwnerDocument().importNode(masterRel.getCoreXml(), true );
      relsEl.appendChildElement( relEl );

      relEl.setAttribute( "relationship-id", rel.getModelName() );
      relEl.setAttribute( "reverse-relationship-id", rel.getModelReverseName() );
      relEl.setAttribute( "source", rel.getModelSource().getModelName() );
      relEl.setAttribute( "target", rel.getModelTarget().getModelName() );
   }

   /**
    * Emits one rules element per module, tagged with the module's unique name, holding a deep copy
    * of each rule. It then recurses depth-first into each dependency, so a dependency's section
    * follows its parent's section.
    */
   private static void writeRules( XmlElement rootEl, Module module )
   {
      XmlElement rulesEl = rootEl.createChildElement( "rules" );
      rulesEl.setAttribute( "module", module.getUniqueName() );

      Iterator ruleIter = module.getRules().getChildElements().iterator();
      while( ruleIter.hasNext() )
      {
         XmlElement ruleEl = ( XmlElement )ruleIter.next();
         // Deep clone of element
         XmlElement cloneRuleEl
            = ( XmlElement )rulesEl.getOwnerDocument().importNode( ruleEl, true );
         // Need to resolve references to point to correct model entities
         rulesEl.appendChildElement( cloneRuleEl );
         // Each top-level rule is resolved as a one-element sibling list starting in the global
         // context, so a context set inside one rule never carries into the next.
         List ruleElList = new ArrayList( 1 );
         ruleElList.add( cloneRuleEl );
         VirtualRulebaseCoreWriter.resolveRuleRefs( ruleElList, module, "global" );
      }

      // recurse on dependencies
      Iterator depIter = module.getDependencies().iterator();
      while( depIter.hasNext() )
         VirtualRulebaseCoreWriter.writeRules( rootEl, ( Module )depIter.next() );
   }

   /**
    * Walks sibling rule elements in order, rewriting ids in place and recursing into each
    * element's children. currentContext is the entity used by later siblings that carry no
    * entity-id; childContext is passed down to children. Both stay module-local ids so
    * module.getEntity can resolve them, while the XML receives model names. An unknown entity,
    * attribute or relationship id throws RulebaseLoadException.
    */
   @SuppressWarnings("nls")
   private static void resolveRuleRefs( List siblingElements, Module module, String context )
   {
      // Example: siblings attribute(entity-id=p, attr-id=a1) and attribute(attr-id=a2) under
      // context global; the first sets both contexts to p, so a2 is looked up in entity p.
      String currentContext = context;
      String childContext = context;

      Iterator siblingIter = siblingElements.iterator();
      while( siblingIter.hasNext() )
      {
         XmlElement ruleXml = ( XmlElement )siblingIter.next();
         String rootType = ruleXml.getLocalName();
         ModuleEntity ent = null;

         // entity comes from the rule itself, or else from the current context
         if( rootType.equals( "attribute" ) ||
             rootType.equals( "conclude" ) || rootType.equals( "table-conclude" ) )
         {
            String entityId;
            entityId = ruleXml.getAttribute( "entity-id" );

            if( entityId.length() > 0 )
            {
               ent = module.getEntity( entityId );
               if( ent == null )
               {
                  throw new RulebaseLoadException( "entity '" + entityId + "' does not " +
                     "exist in module '" + module.getName() + "'" );
               }

               ruleXml.setAttribute( "entity-id",
                  ent.getModelEntity().getModelName() );
               childContext = entityId;
               currentContext = entityId;

            }
            else
            {
               // With no entity-id, the attribute belongs to the current context entity: global,
               // unless an ancestor or an earlier sibling set it.
               ent = module.getEntity( currentContext );
               if( ent == null  )
               {
                  throw new RulebaseLoadException( "entity '" + currentContext + "' does not " +
                     "exist in module '" + module.getName() + "'" );
               }
            }

            String attrId = ruleXml.getAttribute( "attr-id" );
            ModuleAttribute attr = ent.getAttribute( attrId );
            if( attr == null )
            {
               throw new RulebaseLoadException( "attribute '" + attrId + "' does not " +
                  "exist in entity '" + ent.getName() + "' in module '" +
                  module.getName() + "'" );
            }
            ruleXml.setAttribute( "attr-id", attr.getModelAttribute().getModelName() );
         }
         else if( rootType.equals( "conclude-rel" ) ||
            rootType.equals( "conclude-instance" ) || rootType.equals( "table-conclude-instance" ) )
         {
            String entityId;
            String relId = ruleXml.getAttribute( "relationship-id" );
            entityId = ruleXml.getAttribute( "source" );

            if( entityId.length() > 0 )
            {
               ent = module.getEntity( entityId );
               if( ent == null )
               {
                  throw new RulebaseLoadException( "entity '" + entityId + "' does not exist in module '" + module.getName() + "'" );
               }
               ruleXml.setAttribute( "source", ent.getModelEntity().getModelName() );
            }

            // The source is optional and is rewritten only when present; the relationship id is
            // always required.
            ModuleRelationship rel = module.getRelationship( relId, false );
            if( rel == null )
            {
               throw new RulebaseLoadException( "relationship '" + relId + "' does not exist in module '" + module.getName() + "'" );
            }

            ruleXml.setAttribute( "relationship-id", rel.getModelRelationship().getModelName() );

            // conclude-rel moves the context to the relationship's target entity; the two instance
            // kinds move it to the source entity. Module entity names are used, so later getEntity
            // lookups still work.
            if( rootType.equals( "conclude-rel" ) )
            {
               // Context changes to relationship entity on target side
               childContext = rel.getTarget().getName();
               currentContext = childContext;
            }
            else
            {
               // Context changes to relationship entity on source side
               childContext = rel.getSource().getName();
               currentContext = childContext;
            }
         }
         else if( rootType.equals( "exists-in" ) )
         {
            // exists-in only rewrites its optional scope entity and leaves both contexts
            // unchanged.
            String entityId = ruleXml.getAttribute( "scope-entity-id" );
            if( entityId.length() > 0 )
            {
               ent = module.getEntity( entityId );
               if( ent == null )
               {
                  throw new RulebaseLoadException( "entity '" + entityId + "' does not exist in module '" + module.getName() + "'" );
               }
               ruleXml.setAttribute( "scope-entity-id", ent.getModelEntity().getModelName() );
            }
         }
         else if( rootType.equals( "scope-for" ) )
         {
            // scope-for changes only childContext, and its target-entity-id is not rewritten.
            // childContext is not reset afterwards, so children of later siblings also inherit it
            // unless another element changes it.
            String entityId = ruleXml.getAttribute( "target-entity-id" );
            // This value becomes the context of all child rules
            childContext = entityId;
         }
         else if( rootType.equals( "relationship" ) || rootType.equals( "select" ) )
         {
            String entityId;
            entityId = ruleXml.getAttribute( "target-entity-id" );
            String relId = ruleXml.getAttribute( "relationship-id" );

            ModuleRelationship rel = module.getRelationship( relId, true );
            if( rel == null )
            {
               throw new RulebaseLoadException( "relationship '" + relId + "' does not exist in module '" + module.getName() + "'" );
            }

            // A rule may name the relationship by its reverse name. If relId equals this module
            // relationship's reverse name, the virtual reverse name is written; otherwise the
            // forward model name is written.
            boolean isReverse = rel.getReverseName().equals( relId );
            if( isReverse )
               ruleXml.setAttribute( "relationship-id", rel.getModelRelationship().getModelReverseName() );
            else ruleXml.setAttribute( "relationship-id", rel.getModelRelationship().getModelName() );

            if( entityId.length() > 0 )
            {
               ent = module.getEntity( entityId );
               if( ent == null )
               {
                  throw new RulebaseLoadException( "entity '" + entityId + "' does not exist in module '" + module.getName() + "'" );
               }
               ruleXml.setAttribute( "target-entity-id", ent.getModelEntity().getModelName() );
               childContext = entityId;
               currentContext = entityId;

            }
         }
         else if( rootType.equals( "event" ) )
         {
            // Unlike the attribute kinds, event has no fallback to the current context; an
            // entity-id that getEntity cannot find throws.
            String entityId = ruleXml.getAttribute( "entity-id" );
            ent = module.getEntity( entityId );
            if( ent == null )
            {
               throw new RulebaseLoadException( "entity '" + entityId + "' does not exist in module '" + module.getName() + "'" );
            }

            ruleXml.setAttribute( "entity-id", ent.getModelEntity().getModelName() );
            childContext = entityId;
            currentContext = entityId;
         }

         // Children are resolved for every element kind, using the childContext accumulated so far
         // in this sibling list.
         VirtualRulebaseCoreWriter.resolveRuleRefs( ruleXml.getChildElements(), module, childContext );
      }
   }
}
